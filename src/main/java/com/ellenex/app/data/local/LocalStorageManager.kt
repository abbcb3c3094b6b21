/*
 * Keeps the app's persisted state in two SharedPreferences stores: an encrypted one for the device
 * UUID and a plain one for everything else, including JSON caches of the device configuration and
 * the weather. Each cache write stores the Gson-serialized object and the current time in one
 * edit. The validity checks compare that time against a fixed window. Loading and validity are
 * separate calls, so a loaded cache may be stale unless its validity is also checked. The other
 * methods are typed getters and setters over fixed keys, returning a default when a key is absent,
 * and all writes use apply(), which commits to disk asynchronously.
 */
package com.ellenex.app.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import com.ellenex.app.data.model.BottomMessage
import com.ellenex.app.data.model.DeviceConfig
import com.ellenex.app.data.model.TopMessage
import com.ellenex.app.data.model.WeatherResponse
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import timber.log.Timber

/**
 * Hilt shares one instance, so each lazily opened store below is created at most once for the app.
 */
@Singleton
class LocalStorageManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val gson: Gson
) {
    
    companion object {
        private const val PREFS_NAME = "ellenex_prefs"
        private const val SECURE_PREFS_NAME = "ellenex_secure_prefs"
        private const val KEY_DEVICE_UUID = "device_uuid"
        private const val KEY_FIRST_LAUNCH = "first_launch"
        private const val KEY_CACHED_CONFIG = "cached_config"
        private const val KEY_CACHED_CONFIG_TIMESTAMP = "cached_config_timestamp"
        private const val KEY_CACHED_WEATHER = "cached_weather"
        private const val KEY_CACHED_WEATHER_TIMESTAMP = "cached_weather_timestamp"
        
        private const val CONFIG_CACHE_VALIDITY_MS = 24 * 60 * 60 * 1000L // 24 hours
        private const val WEATHER_CACHE_VALIDITY_MS = 30 * 60 * 1000L // 30 minutes
    }
    
    /**
     * Opened on first use rather than at construction.
     */
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
    
    /**
     * Built on first use. If creating the master key or the encrypted file throws, the plain store
     * is returned instead, and the device UUID is then kept in the same unencrypted file as the
     * other settings.
     */
    private val securePrefs: SharedPreferences by lazy {
        try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            
            EncryptedSharedPreferences.create(
                context,
                SECURE_PREFS_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            // Fallback to regular SharedPreferences if encryption fails
            Timber.w(e, "Failed to create encrypted prefs, falling back to regular prefs")
            prefs
        }
    }
    
    // Device UUID (encrypted)
    fun getDeviceUuid(): String {
        // A null result means no UUID has been stored yet. A random one is then generated and
        // saved, so later calls return that same value.
        var uuid = securePrefs.getString(KEY_DEVICE_UUID, null)
        if (uuid == null) {
            uuid = UUID.randomUUID().toString()
            securePrefs.edit().putString(KEY_DEVICE_UUID, uuid).apply()
            Timber.i("Generated new device UUID")
        }
        return uuid
    }
    
    // Version
    fun getVersion(): String {
        return prefs.getString("version", "") ?: ""
    }
    
    fun updateVersion(version: String) {
        prefs.edit().putString("version", version).apply()
    }
    
    // First Launch
    fun isFirstLaunch(): Boolean {
        // Reading the flag also clears it. The first call on a fresh install returns true and
        // stores false, so every later call returns false, and a caller that needs the answer more
        // than once has to keep the first result.
        val isFirst = prefs.getBoolean(KEY_FIRST_LAUNCH, true)
        if (isFirst) {
            prefs.edit().putBoolean(KEY_FIRST_LAUNCH, false).apply()
        }
        return isFirst
    }
    
    // Configuration Caching
    fun saveConfigCache(config: DeviceConfig) {
        try {
            // Serialization errors are caught below and logged, and the previously cached config
            // is left in place.
            val configJson = gson.toJson(config)
            // The JSON and its timestamp go through one editor, so they are written together.
            prefs.edit()
                .putString(KEY_CACHED_CONFIG, configJson)
                .putLong(KEY_CACHED_CONFIG_TIMESTAMP, System.currentTimeMillis())
                .apply()
            Timber.d("Configuration cached successfully")
        } catch (e: Exception) {
            Timber.e(e, "Failed to cache configuration")
        }
    }
    
    fun loadConfigCache(): DeviceConfig? {
        return try {
            val configJson = prefs.getString(KEY_CACHED_CONFIG, null)
            // A missing key yields null. Malformed JSON makes Gson throw, which is caught and also
            // yields null.
            configJson?.let { gson.fromJson(it, DeviceConfig::class.java) }
        } catch (e: Exception) {
            Timber.e(e, "Failed to load cached configuration")
            null
        }
    }
    
    fun isConfigCacheValid(): Boolean {
        // With no saved timestamp, the default of 0 makes the elapsed time equal the current epoch
        // time, far beyond the window, so the result is false. For example, a cache saved 23 hours
        // ago gives 82,800,000 ms, under 86,400,000, so it is valid; at 25 hours it is not.
        val timestamp = prefs.getLong(KEY_CACHED_CONFIG_TIMESTAMP, 0L)
        return (System.currentTimeMillis() - timestamp) < CONFIG_CACHE_VALIDITY_MS
    }
    
    // Weather Caching
    fun saveWeatherCache(weather: WeatherResponse) {
        try {
            val weatherJson = gson.toJson(weather)
            prefs.edit()
                .putString(KEY_CACHED_WEATHER, weatherJson)
                .putLong(KEY_CACHED_WEATHER_TIMESTAMP, System.currentTimeMillis())
                .apply()
            Timber.d("Weather cached successfully")
        } catch (e: Exception) {
            Timber.e(e, "Failed to cache weather")
        }
    }
    
    fun loadWeatherCache(): WeatherResponse? {
        return try {
            val weatherJson = prefs.getString(KEY_CACHED_WEATHER, null)
            weatherJson?.let { gson.fromJson(it, WeatherResponse::class.java) }
        } catch (e: Exception) {
            Timber.e(e, "Failed to load cached weather")
            null
        }
    }
    
    fun isWeatherCacheValid(): Boolean {
        // This uses the same scheme with a 1,800,000 ms window: a cache saved 29 minutes ago is
        // valid, and one saved 31 minutes ago is not.
        val timestamp = prefs.getLong(KEY_CACHED_WEATHER_TIMESTAMP, 0L)
        return (System.currentTimeMillis() - timestamp) < WEATHER_CACHE_VALIDITY_MS
    }
    
    fun getWeatherCacheAgeMinutes(): Long {
        val timestamp = prefs.getLong(KEY_CACHED_WEATHER_TIMESTAMP, 0L)
        // Integer division truncates, so 119,999 ms elapsed gives 1. With no timestamp stored, the
        // result is the number of minutes since the epoch.
        return (System.currentTimeMillis() - timestamp) / (60 * 1000)
    }
    
    // Clear all cached data
    fun clearCache() {
        // Only the two caches and their timestamps are removed. The UUID, version, first-launch
        // flag and all settings stay.
        prefs.edit()
            .remove(KEY_CACHED_CONFIG)
            .remove(KEY_CACHED_CONFIG_TIMESTAMP)
            .remove(KEY_CACHED_WEATHER)
            .remove(KEY_CACHED_WEATHER_TIMESTAMP)
            .apply()
        Timber.i("Cache cleared")
    }
    
    // Default configuration
    fun getDefaultConfig(): DeviceConfig {
        // A new config is built on each call. The device id, flip rotation and top text come from
        // storage, and the rest is fixed. Calling getDeviceUuid here may create and persist a
        // UUID. The displayDuration of 180 does not read the stored display_duration, whose own
        // default is 300.
        return DeviceConfig(
            deviceId = getDeviceUuid(),
            flipRotation = isFlipRotationEnabled(),
            allowedRatings = listOf("G", "PG", "PG-13", "R"),
            displayDuration = 180,
            transitionEffect = "fade",
            topMessage = TopMessage(
                text = getCustomTopText() ?: "COMING SOON",
                size = "large",
                color = "#FFFFFF",
                backgroundColor = "#000000"
            ),
            bottomMessage = BottomMessage(
                type = "clock",
                clockFormat = "12h",
                temperatureUnit = "F",
                color = "#FFFFFF",
                backgroundColor = "#000000"
            ),
            refreshInterval = 60
        )
    }
    
    // Flip rotation setting
    fun isFlipRotationEnabled(): Boolean {
        return prefs.getBoolean("flip_rotation", false)
    }
    
    fun saveFlipRotationEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("flip_rotation", enabled).apply()
    }
    
    // Theme settings
    fun isSpecialThemeEnabled(): Boolean {
        return prefs.getBoolean("special_theme_enabled", false)
    }
    
    fun saveSpecialThemeEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("special_theme_enabled", enabled).apply()
    }
    
    fun getSelectedTheme(): String {
        return prefs.getString("selected_theme", "") ?: ""
    }
    
    fun saveSelectedTheme(theme: String) {
        prefs.edit().putString("selected_theme", theme).apply()
    }
    
    fun getSelectedUITheme(): String {
        return prefs.getString("selected_ui_theme", "") ?: ""
    }
    
    fun saveSelectedUITheme(theme: String) {
        prefs.edit().putString("selected_ui_theme", theme).apply()
    }
    
    // Plex settings
    fun isPlexIntegrationEnabled(): Boolean {
        return prefs.getBoolean("plex_integration", false)
    }
    
    fun savePlexIntegrationEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("plex_integration", enabled).apply()
    }
    
    fun getPlexUsername(): String {
        return prefs.getString("plex_username", "") ?: ""
    }
    
    fun savePlexUsername(username: String) {
        prefs.edit().putString("plex_username", username).apply()
    }
    
    fun getPatronGUID(): String {
        return prefs.getString("patron_guid", "") ?: ""
    }
    
    fun savePatronGUID(guid: String) {
        prefs.edit().putString("patron_guid", guid).apply()
    }
    
    // Display settings
    fun getDisplayDuration(): Int {
        // Returns 300 until a duration has been saved.
        return prefs.getInt("display_duration", 300)
    }
    
    fun saveDisplayDuration(duration: Int) {
        prefs.edit().putInt("display_duration", duration).apply()
    }
    
    fun getSortBy(): String {
        return prefs.getString("sort_by", "vote_count.desc") ?: "vote_count.desc"
    }
    
    fun saveSortBy(sortBy: String) {
        prefs.edit().putString("sort_by", sortBy).apply()
    }
    
    fun getMaxRating(): String {
        return prefs.getString("max_rating", "R") ?: "R"
    }
    
    fun saveMaxRating(maxRating: String) {
        prefs.edit().putString("max_rating", maxRating).apply()
    }

    // Custom top text
    fun getCustomTopText(): String? {
        // Returns COMING SOON when no text has been saved.
        return prefs.getString("custom_top_text", "COMING SOON")
    }
    
    fun saveCustomTopText(text: String) {
        prefs.edit().putString("custom_top_text", text).apply()
    }
}
