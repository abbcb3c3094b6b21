/*
 * Gathers the board's data behind one class: three Retrofit services for movies, weather and the
 * update offer, and LocalStorageManager for caches and settings. fetchMovies keeps the discovered
 * list in memory, so getRandomPoster can pick from it without another call. Weather comes as an
 * endless flow that prefers a valid cache and fetches again on a fixed interval. Service failures
 * in fetchMovies, findByImdbId, the weather flow and getUpdateInfo are logged or caught and
 * returned as Result.Error or null. Most of the class passes settings straight through to local
 * storage.
 */
package com.ellenex.app.data.repository

import android.content.Context
import coil.imageLoader
import coil.request.ImageRequest
import com.ellenex.app.UpdateInfo
import com.ellenex.app.data.api.ConfigApiService
import com.ellenex.app.data.api.TmdbApiService
import com.ellenex.app.data.api.WeatherApiService
import com.ellenex.app.data.local.LocalStorageManager
import com.ellenex.app.data.model.DeviceConfig
import com.ellenex.app.data.model.Movie
import com.ellenex.app.data.model.TmdbMovie
import com.ellenex.app.data.model.WeatherResponse
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import timber.log.Timber

/**
 * Movies, weather, the update offer and the settings, from the web services and local storage.
 */
class PosterRepository(
    private val context: Context,
    private val tmdbApiService: TmdbApiService,
    private val configApiService: ConfigApiService,
    private val weatherApiService: WeatherApiService,
    private val localStorage: LocalStorageManager
) {
    /**
     * Replaced only by a successful fetch. It is empty before the first fetch, so getRandomPoster
     * gives null, and a failed fetch keeps the old list.
     */
    private var movies = listOf<Movie>()

    /**
     * The order of RATINGS is the ladder for the max-rating cutoff, which compares ratings by
     * index.
     */
    companion object {
        /** US certifications from the mildest up. */
        val RATINGS = listOf("G", "PG", "PG-13", "R", "NC-17")
    }

    fun getCurrentConfig(): DeviceConfig {
        // An invalid or missing cache falls back to the default config.
        val cached = if (localStorage.isConfigCacheValid()) localStorage.loadConfigCache() else null
        return cached ?: localStorage.getDefaultConfig()
    }

    /**
     * Discovers movies with the saved sort, keeping only the allowed ratings up to the saved max
     * rating. The list is kept for getRandomPoster.
     */
    suspend fun fetchMovies(allowedRatings: List<String>): Result<List<Movie>> {
        // E.g. a max of PG-13 gives 2, and allowed [PG, R, X] keeps only PG, because R is index 3
        // and X is -1. A saved max outside the list gives -1, an empty range, so no rating passes.
        val maxIndex = RATINGS.indexOf(getMaxRating())
        val ratings = allowedRatings.filter { RATINGS.indexOf(it) in 0..maxIndex }
        return try {
            // The certification country is fixed to US, matching RATINGS.
            movies = tmdbApiService.discoverMovies(getSortBy(), "US", ratings.joinToString("|")).results
            Result.Success(movies)
        } catch (e: Exception) {
            Timber.e(e, "Movie fetch failed")
            // Falls back to the exception's class name when it has no message.
            Result.Error(e.message ?: e.javaClass.simpleName)
        }
    }

    fun getRandomPoster(): Movie? = movies.randomOrNull()

    /** Loads the poster into Coil's caches and returns when that is done. */
    suspend fun preloadPoster(movie: Movie, size: String) {
        // A movie without a poster path is skipped without loading anything.
        val url = movie.getPosterUrl(size) ?: return
        // The load result is not checked, so a failed download still returns normally.
        context.imageLoader.execute(ImageRequest.Builder(context).data(url).build())
    }

    suspend fun findByImdbId(imdbId: String): TmdbMovie? = try {
        // Only the first movie match is used; any failure is logged and gives null, the same as no
        // match.
        tmdbApiService.findByImdbId(imdbId, "imdb_id").movieResults.firstOrNull()
    } catch (e: Exception) {
        Timber.e(e, "Find by IMDb id failed")
        null
    }

    /** The cached weather while it is valid, else fetched and cached; again every interval. */
    fun weatherRefreshFlow(location: String, useCelsius: Boolean, updateIntervalMinutes: Int): Flow<Result<WeatherResponse>> = flow {
        // Never ends by itself; it stops when the collector cancels during emit or delay.
        while (true) {
            val cached = if (localStorage.isWeatherCacheValid()) localStorage.loadWeatherCache() else null
            val result = if (cached != null) {
                Result.Success(cached)
            } else {
                try {
                    val weather = weatherApiService.getCurrentWeather(location, if (useCelsius) "metric" else "imperial")
                    // Only a successful fetch is cached; an error is emitted, and the fetch is
                    // tried again after the next interval.
                    localStorage.saveWeatherCache(weather)
                    Result.Success(weather)
                } catch (e: Exception) {
                    Result.Error(e.message ?: e.javaClass.simpleName)
                }
            }
            emit(result)
            // E.g. 15 minutes waits 900,000 ms; the Long literal keeps the product out of Int
            // range.
            delay(updateIntervalMinutes * 60_000L)
        }
    }

    /** The config server's update offer, or null when it can't be had. */
    suspend fun getUpdateInfo(): UpdateInfo? = try {
        // Any failure, such as an unreachable server or bad JSON, is logged as a warning and gives
        // null.
        configApiService.getUpdateInfo()
    } catch (e: Exception) {
        Timber.w(e, "Update check failed")
        null
    }

    /**
     * These accessors pass straight through to LocalStorageManager, with no caching here.
     */
    fun getDeviceUuid(): String = localStorage.getDeviceUuid()
    fun getVersion(): String = localStorage.getVersion()
    fun updateVersion(version: String) = localStorage.updateVersion(version)
    fun isFlipRotationEnabled(): Boolean = localStorage.isFlipRotationEnabled()
    fun saveFlipRotationEnabled(enabled: Boolean) = localStorage.saveFlipRotationEnabled(enabled)
    fun isSpecialThemeEnabled(): Boolean = localStorage.isSpecialThemeEnabled()
    fun saveSpecialThemeEnabled(enabled: Boolean) = localStorage.saveSpecialThemeEnabled(enabled)
    fun getSelectedTheme(): String = localStorage.getSelectedTheme()
    fun saveSelectedTheme(theme: String) = localStorage.saveSelectedTheme(theme)
    fun getSelectedUITheme(): String = localStorage.getSelectedUITheme()
    fun saveSelectedUITheme(theme: String) = localStorage.saveSelectedUITheme(theme)
    fun isPlexIntegrationEnabled(): Boolean = localStorage.isPlexIntegrationEnabled()
    fun savePlexIntegrationEnabled(enabled: Boolean) = localStorage.savePlexIntegrationEnabled(enabled)
    fun getPlexUsername(): String = localStorage.getPlexUsername()
    fun savePlexUsername(username: String) = localStorage.savePlexUsername(username)
    fun getPatronGUID(): String = localStorage.getPatronGUID()
    fun savePatronGUID(guid: String) = localStorage.savePatronGUID(guid)
    fun getDisplayDuration(): Int = localStorage.getDisplayDuration()
    fun saveDisplayDuration(duration: Int) = localStorage.saveDisplayDuration(duration)
    fun getSortBy(): String = localStorage.getSortBy()
    fun saveSortBy(sortBy: String) = localStorage.saveSortBy(sortBy)
    fun getMaxRating(): String = localStorage.getMaxRating()
    fun saveMaxRating(maxRating: String) = localStorage.saveMaxRating(maxRating)
    fun getCustomTopText(): String? = localStorage.getCustomTopText()
    fun saveCustomTopText(text: String) = localStorage.saveCustomTopText(text)
}
