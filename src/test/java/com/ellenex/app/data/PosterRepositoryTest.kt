/*
 * Tests PosterRepository built on real Retrofit services aimed at the TMDB, config and
 * OpenWeatherMap base URLs, all sharing one LocalStorageManager. The expected titles and values
 * therefore come from whatever answers for those hosts. It covers rating-filtered discovery in the
 * saved sort, failure when TMDB can't be reached, IMDb lookup, the choice between cached and
 * default config, the weather flow and its cache, and how MainViewModel shows a failed fetch.
 */
package com.ellenex.app.data

import com.ellenex.app.data.api.ConfigApiService
import com.ellenex.app.data.api.TmdbApiService
import com.ellenex.app.data.api.WeatherApiService
import com.ellenex.app.data.local.LocalStorageManager
import com.ellenex.app.data.model.DeviceConfig
import com.ellenex.app.data.model.TopMessage
import com.ellenex.app.data.repository.PosterRepository
import com.ellenex.app.data.repository.Result
import com.google.gson.Gson
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import com.ellenex.app.runClock
import com.ellenex.app.ui.main.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Runs against the stand-ins of stubs/ (see README). */
@RunWith(RobolectricTestRunner::class)
class PosterRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val storage = LocalStorageManager(context, Gson())

    /**
     * Retrofit needs each base URL to end in a slash, and the reified type picks the service
     * interface to create.
     */
    private inline fun <reified T> service(baseUrl: String): T = Retrofit.Builder().baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create()).build().create(T::class.java)

    /**
     * Each call builds a new repository, so only what sits in the shared storage carries over from
     * one call to the next.
     */
    private fun repository(tmdb: String = "https://api.themoviedb.org/3/") = PosterRepository(
        context, service<TmdbApiService>(tmdb), service<ConfigApiService>("https://your-config-server.com/"),
        service<WeatherApiService>("https://api.openweathermap.org/data/2.5/"), storage
    )

    @Test
    fun fetchesTheAllowedRatingsUpToTheMaxRatingInTheSavedSort() = runBlocking {
        storage.saveSortBy("release_date.desc")
        storage.saveMaxRating("PG-13")
        val movies = (repository().fetchMovies(listOf("G", "PG-13", "R", "NC-17")) as Result.Success).data
        // The expected order is newest release first, per the saved release_date.desc, and only
        // ratings both asked for and within the saved maximum appear.
        assertEquals(listOf("Static Bloom", "Paper Comets", "Harbor of Glass", "Little Lighthouse", "Velvet Frontier"), movies.map { it.title })
        storage.saveMaxRating("G")
        assertEquals(listOf("Paper Comets", "Little Lighthouse"),
            (repository().fetchMovies(listOf("G", "PG")) as Result.Success).data.map { it.title })
    }

    @Test
    fun aFailedFetchIsAnErrorAndLeavesNoPoster() = runBlocking {
        val repository = repository(tmdb = "https://localhost:9/")
        // With nothing answering, the failure comes back as Result.Error rather than as an
        // exception, and no poster is left to pick.
        assertTrue(repository.fetchMovies(listOf("G")) is Result.Error)
        assertNull(repository.getRandomPoster())
    }

    @Test
    fun displayShowsTheErrorWhenMoviesCantBeFetched() {
        val viewModel = MainViewModel(repository(tmdb = "https://localhost:9/"))
        viewModel.initialize()
        // runClock steps the main looper for up to 10 seconds until the view model reports an
        // error.
        assertTrue(runClock(10) { viewModel.displayState.value.error != null })
        val state = viewModel.displayState.value
        assertFalse(state.isLoading)
        assertNull(state.currentPoster)
        assertEquals("COMING SOON", state.topMessage.text)
        assertTrue(state.bottomContent.time.isNotEmpty())
    }

    @Test
    fun findsAMovieByImdbId() = runBlocking {
        assertEquals("/midnight-freight.png", repository().findByImdbId("tt9000004")!!.poster_path)
        assertNull(repository().findByImdbId("tt0000000"))
    }

    @Test
    fun currentConfigIsTheValidCacheElseTheDefault() {
        assertEquals("COMING SOON", repository().getCurrentConfig().topMessage.text)
        storage.saveConfigCache(DeviceConfig(deviceId = "d", flipRotation = false, topMessage = TopMessage(text = "TONIGHT")))
        assertEquals("TONIGHT", repository().getCurrentConfig().topMessage.text)
        // A timestamp of 0 makes the stored config far older than its lifetime, so the default
        // wins even though the cache is still there.
        context.getSharedPreferences("ellenex_prefs", 0).edit().putLong("cached_config_timestamp", 0L).commit()
        assertEquals("COMING SOON", repository().getCurrentConfig().topMessage.text)
    }

    @Test
    fun weatherIsFetchedInTheAskedUnitsThenServedFromTheCache() = runBlocking {
        val fetched = (repository().weatherRefreshFlow("London", useCelsius = false, updateIntervalMinutes = 30).first() as Result.Success).data
        assertEquals(52.52, fetched.main.temp, 0.01)
        assertEquals("Clouds", fetched.weather[0].main)
        // Asking for Celsius still gives the 52.52 °F fetched above, so within the 30 minutes the
        // cache is served whatever the units.
        val cached = (repository().weatherRefreshFlow("London", useCelsius = true, updateIntervalMinutes = 30).first() as Result.Success).data
        assertEquals(52.52, cached.main.temp, 0.01)
        storage.clearCache()
        assertTrue(repository().weatherRefreshFlow("Atlantis", useCelsius = true, updateIntervalMinutes = 30).first() is Result.Error)
    }
}
