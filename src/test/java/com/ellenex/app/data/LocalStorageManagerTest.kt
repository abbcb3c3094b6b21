/*
 * Exercises LocalStorageManager on Robolectric's SharedPreferences. It covers the device UUID and
 * first-launch flag, saved settings folded into the default DeviceConfig, and the timestamped
 * config and weather caches. The tests also write the ellenex_prefs file directly, backdating
 * cache timestamps to cross the cache lifetimes without waiting.
 */
package com.ellenex.app.data

import android.content.Context
import com.ellenex.app.data.local.LocalStorageManager
import com.ellenex.app.data.local.LocalStorageManager_Factory
import com.ellenex.app.data.model.DeviceConfig
import com.ellenex.app.data.model.MainWeatherData
import com.ellenex.app.data.model.WeatherCondition
import com.ellenex.app.data.model.WeatherResponse
import com.google.gson.Gson
import javax.inject.Provider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalStorageManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val storage: LocalStorageManager =
        LocalStorageManager_Factory.create(Provider<Context> { context }, Provider { Gson() }).get()
    private val prefs = context.getSharedPreferences("ellenex_prefs", Context.MODE_PRIVATE)
    private val weather = WeatherResponse(MainWeatherData(21.7, 20.0, 18.0, 23.0, 40), listOf(WeatherCondition("Clear", "01d")))

    @Test
    fun deviceUuidIsStableAndFirstLaunchIsTrueOnce() {
        val uuid = storage.getDeviceUuid()
        // A second, separately built instance returns the same UUID, so the UUID is kept in prefs
        // rather than made per object.
        assertEquals(uuid, LocalStorageManager_Factory.newInstance(context, Gson()).getDeviceUuid())
        // isFirstLaunch clears its own flag: it gives true on the first call and false on the
        // next.
        assertTrue(storage.isFirstLaunch())
        assertFalse(storage.isFirstLaunch())
    }

    @Test
    fun defaultConfigCarriesTheSavedSettings() {
        storage.saveFlipRotationEnabled(true)
        storage.saveCustomTopText("NOW SHOWING")
        val config = storage.getDefaultConfig()
        assertEquals(storage.getDeviceUuid(), config.deviceId)
        assertTrue(config.flipRotation)
        assertEquals("NOW SHOWING", config.topMessage.text)
        // No ratings were saved, so the four defaults come back, in this order.
        assertEquals(listOf("G", "PG", "PG-13", "R"), config.allowedRatings)
    }

    @Test
    fun cachesAreValidForTheirLifetimeAndClearedTogether() {
        assertFalse(storage.isConfigCacheValid())
        storage.saveConfigCache(DeviceConfig(deviceId = "d", flipRotation = false, weatherLocation = "Oslo"))
        storage.saveWeatherCache(weather)
        assertTrue(storage.isConfigCacheValid())
        assertEquals("Oslo", storage.loadConfigCache()!!.weatherLocation)
        assertEquals(21.7, storage.loadWeatherCache()!!.main.temp, 0.0)
        assertEquals(0L, storage.getWeatherCacheAgeMinutes())

        val now = System.currentTimeMillis()
        // Backdated by 30 minutes, the weather cache is already invalid, while a config cache 23
        // hours old is still valid. So the config lifetime exceeds 23 hours and the weather
        // lifetime is at most 30 minutes.
        prefs.edit().putLong("cached_weather_timestamp", now - 30 * 60 * 1000L)
            .putLong("cached_config_timestamp", now - 23 * 60 * 60 * 1000L).commit()
        assertFalse(storage.isWeatherCacheValid())
        assertEquals(30L, storage.getWeatherCacheAgeMinutes())
        assertTrue(storage.isConfigCacheValid())

        storage.saveSortBy("revenue.desc")
        // clearCache drops both caches and their validity but keeps settings such as the sort
        // order, and keeps the device UUID.
        storage.clearCache()
        assertNull(storage.loadConfigCache())
        assertNull(storage.loadWeatherCache())
        assertFalse(storage.isConfigCacheValid())
        assertEquals("revenue.desc", storage.getSortBy())
        assertNotNull(storage.getDeviceUuid())
    }
}
