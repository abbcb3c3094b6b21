/*
 * Drives a poster display screen by combining device configuration, a movie list and weather from
 * one PosterRepository into a single DisplayState flow for the UI to observe. initialize runs the
 * startup steps in order inside one coroutine: load the config, fetch movies and show the first
 * preloaded poster, then start the poster, clock and weather loops as separate jobs. Those loops
 * and the manual refresh, skip and save methods all change shared state only through atomic update
 * calls on the flow. Each loop's Job is kept so that restarting a loop cancels the old one first
 * and onCleared can stop them all.
 */
package com.ellenex.app.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.ellenex.app.data.model.BottomMessage
import com.ellenex.app.data.model.CachedPoster
import com.ellenex.app.data.model.DeviceConfig
import com.ellenex.app.data.model.DisplayState
import com.ellenex.app.data.model.Movie
import com.ellenex.app.data.model.MovieInfoDisplay
import com.ellenex.app.data.model.TmdbMovie
import com.ellenex.app.data.model.WeatherDisplay
import com.ellenex.app.data.model.WeatherResponse
import com.ellenex.app.data.repository.PosterRepository
import com.ellenex.app.data.repository.Result
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Main display mode ViewModel
 */
class MainViewModel(
    private val repository: PosterRepository
) : ViewModel() {
    
    // Display state
    private val _displayState = MutableStateFlow(DisplayState())
    /**
     * Read-only view for the UI; every change goes through _displayState.update, so concurrent
     * loops never overwrite each other's fields.
     */
    val displayState: StateFlow<DisplayState> = _displayState.asStateFlow()
    
    // Current configuration
    private val _config = MutableStateFlow<DeviceConfig?>(null)
    /**
     * Null until loadConfiguration runs; readers elsewhere fall back to
     * repository.getCurrentConfig() while it is null.
     */
    val config: StateFlow<DeviceConfig?> = _config.asStateFlow()
    
    // Connection status
    private val _connectionStatus = MutableStateFlow(ConnectionStatus.UNKNOWN)
    val connectionStatus: StateFlow<ConnectionStatus> = _connectionStatus.asStateFlow()
    
    // Movie list
    private var currentMovies = listOf<Movie>()
    /**
     * Filled by preloadNextPoster on an IO coroutine and read by cycleToNextPoster; stays null
     * until the first preload finishes.
     */
    private var nextPoster: Movie? = null
    
    // Timer jobs
    private var posterCycleJob: Job? = null
    private var clockUpdateJob: Job? = null
    private var weatherUpdateJob: Job? = null
    private var configRefreshJob: Job? = null
    
    /**
     * Exposed through connectionStatus; loadConfiguration sets DISCONNECTED before reading the
     * config.
     */
    enum class ConnectionStatus {
        UNKNOWN, CONNECTED, DISCONNECTED
    }
    
    /**
     * Initialize the main display
     */
    fun initialize() {
        // The steps run one after another in this coroutine, so isLoading stays true until
        // fetchMovies returns, including the wait for the first poster's preload. The start* calls
        // only launch their own jobs and return at once.
        viewModelScope.launch {
            Timber.i("Initializing ElleNex display")
            
            // Set initial loading state
            _displayState.update { it.copy(isLoading = true) }
            
            // Load configuration
            loadConfiguration()
            
            // Fetch movies
            fetchMovies()
            
            // Start display cycle
            startDisplayCycle()
            
            // Start clock updates
            startClockUpdates()
            
            // Start weather updates if needed
            startWeatherUpdates()
            
            // Reached even when fetchMovies hit an error, so the loading flag is cleared and any
            // error message stays in the state.
            _displayState.update { it.copy(isLoading = false) }
        }
    }
    
    /**
     * Load device configuration from repository
     */
    private suspend fun loadConfiguration() {
        _connectionStatus.value = ConnectionStatus.DISCONNECTED
        // The config is read before _config is set, so applyConfiguration and later readers see
        // the same snapshot.
        val currentConfig = repository.getCurrentConfig()
        _config.value = currentConfig
        
        applyConfiguration(currentConfig)
    }
    
    /**
     * Apply configuration to display state
     */
    private fun applyConfiguration(config: DeviceConfig) {
        // Only the top message and transition effect are copied into the display state;
        // bottom-area settings are read from the config each time they are used.
        _displayState.update {
            it.copy(
                topMessage = config.topMessage,
                transitionEffect = config.transitionEffect
            )
        }
    }
    
    /**
     * Find movie by IMDB ID
     */
    suspend fun findMovieByImdbId(imdbId: String): TmdbMovie? {
        // Passes the call straight to the repository; it is not tied to the current movie list or
        // display state.
        return repository.findByImdbId(imdbId)
    }
    
    /**
     * Fetch movies from repository
     */
    private suspend fun fetchMovies() {
        // Falls back to the repository when called before loadConfiguration has filled _config.
        val cfg = _config.value ?: repository.getCurrentConfig()
        // The allowed ratings from the config filter what the repository returns. A Loading result
        // changes nothing, and on Error the previous currentMovies list is kept.
        when (val result = repository.fetchMovies(cfg.allowedRatings)) {
            is Result.Success -> {
                currentMovies = result.data
                Timber.i("Loaded ${currentMovies.size} movies")
                
                // Get first poster
                repository.getRandomPoster()?.let { firstMovie ->
                    // Preload the first image and wait for it
                    repository.preloadPoster(firstMovie, "original")
                    // Show the poster once it's preloaded
                    showPoster(firstMovie)
                    // Queue next poster
                    preloadNextPoster()
                }
            }
            is Result.Error -> {
                _displayState.update {
                    it.copy(error = result.message)
                }
                Timber.e("Failed to load movies: ${result.message}")
            }
            is Result.Loading -> {}
        }
    }
    
    /**
     * Show the poster
     */
    private fun showPoster(movie: Movie) {
        // When the movie has no poster URL, localPath becomes an empty string, not null.
        val poster = CachedPoster(
            movie = movie,
            localPath = movie.getPosterUrl("original") ?: ""
        )
        
        // Update bottom content based on bottom message type
        val cfg = _config.value ?: repository.getCurrentConfig()
        // Movie info is written only when the bottom message type is movie_info or its elements
        // include it. Otherwise the existing bottomContent is reused unchanged, so time, date and
        // weather set by the other loops survive the poster change.
        _displayState.update { state ->
            val bottomContent = if (cfg.bottomMessage.type == "movie_info" || cfg.bottomMessage.elements.contains("movie_info")) {
                state.bottomContent.copy(
                    movieInfo = MovieInfoDisplay(
                        title = movie.title,
                        year = movie.releaseYear,
                        rating = poster.rating
                    )
                )
            } else {
                state.bottomContent
            }
            
            state.copy(
                currentPoster = poster,
                bottomContent = bottomContent
            )
        }
    }
    
    /**
     * Preload the next poster
     */
    private fun preloadNextPoster() {
        // Runs on IO so the image preload does not block the caller; each call replaces nextPoster
        // with a new random pick.
        viewModelScope.launch(Dispatchers.IO) {
            nextPoster = repository.getRandomPoster()
            nextPoster?.let { repository.preloadPoster(it, "original") }
        }
    }
    
    /**
     * Start the display cycle timer using the repository display duration
     */
    private fun startDisplayCycle() {
        posterCycleJob?.cancel()
        // The stored duration is in seconds. For example, 30 becomes 30000 ms.
        val displayDurationMs = repository.getDisplayDuration() * 1000L
        
        // Waits before each switch, so the first poster shown by fetchMovies also stays up for a
        // full interval. The loop ends when the job is cancelled.
        posterCycleJob = viewModelScope.launch {
            while (isActive) {
                delay(displayDurationMs)
                cycleToNextPoster()
            }
        }
    }
    
    /**
     * Cycle to next poster
     */
    internal suspend fun cycleToNextPoster() {
        // Prefers the preloaded movie. If none is ready yet, it takes a random one directly, and
        // if the repository has none either, the current poster stays on screen.
        nextPoster?.let { movie ->
            showPoster(movie)
            preloadNextPoster()
        } ?: run {
            repository.getRandomPoster()?.let { fallback ->
                showPoster(fallback)
                preloadNextPoster()
            }
        }
    }
    
    /**
     * Start clock updates
     */
    private fun startClockUpdates() {
        // Cancelling first keeps a single clock loop running if this is called more than once.
        clockUpdateJob?.cancel()
        
        clockUpdateJob = viewModelScope.launch {
            while (isActive) {
                // Updates before the first delay, so the time and date show at once rather than
                // after one second.
                updateTimeAndDate()
                delay(1000) // Update every second
            }
        }
    }
    
    /**
     * Update time and date display
     */
    private fun updateTimeAndDate() {
        // Formatters are rebuilt on every tick, so a changed clock or date format appears within a
        // second.
        val cfg = _config.value ?: repository.getCurrentConfig()
        val now = Date()
        // For 14:05, "24h" gives "14:05"; any other value gives the 12-hour form, such as "2:05
        // PM".
        val timeFormat = if (cfg.bottomMessage.clockFormat == "24h") {
            SimpleDateFormat("HH:mm", Locale.getDefault())
        } else {
            SimpleDateFormat("h:mm a", Locale.getDefault())
        }
        // The date pattern comes straight from config. A malformed one, which SimpleDateFormat
        // rejects with IllegalArgumentException, gives way to the default pattern.
        val dateFormat = try {
            SimpleDateFormat(cfg.bottomMessage.dateFormat, Locale.getDefault())
        } catch (e: IllegalArgumentException) {
            // The fallback is the date pattern of a default-constructed BottomMessage.
            SimpleDateFormat(BottomMessage().dateFormat, Locale.getDefault())
        }
        
        _displayState.update {
            it.copy(
                bottomContent = it.bottomContent.copy(
                    time = timeFormat.format(now),
                    date = dateFormat.format(now)
                )
            )
        }
    }
    
    /**
     * Start weather updates if configured
     */
    private fun startWeatherUpdates() {
        // The config is captured once here. A later config change does not alter the location or
        // unit until this method runs again.
        val cfg = _config.value ?: repository.getCurrentConfig()
        // A blank location disables weather, whatever the message type. Types weather and
        // combined, or a weather element, turn it on.
        if (cfg.weatherLocation.isNotBlank() &&
            (cfg.bottomMessage.type == "weather" || cfg.bottomMessage.type == "combined" || cfg.bottomMessage.elements.contains("weather"))
        ) {
            weatherUpdateJob?.cancel()
            weatherUpdateJob = viewModelScope.launch {
                // Any unit other than "C" requests non-Celsius values, while the same unit string
                // still labels the displayed temperature.
                repository.weatherRefreshFlow(
                    location = cfg.weatherLocation,
                    useCelsius = cfg.bottomMessage.temperatureUnit == "C",
                    updateIntervalMinutes = 30
                ).collect { result ->
                    when (result) {
                        is Result.Success -> {
                            val weather = result.data
                            // Errors only log a warning, so the last successful weather stays on
                            // screen.
                            updateWeatherDisplay(weather, cfg.bottomMessage.temperatureUnit)
                        }
                        is Result.Error -> {
                            // Handle weather errors gracefully
                            Timber.w("Weather update failed: ${result.message}")
                        }
                        is Result.Loading -> {}
                    }
                }
            }
        }
    }
    
    /**
     * Update weather display
     */
    internal fun updateWeatherDisplay(weather: WeatherResponse, tempUnit: String) {
        // toInt truncates toward zero. For example, 21.8 gives "21°C" and -3.7 gives "-3°C".
        val temperature = "${weather.main.temp.toInt()}°$tempUnit"
        // An empty weather list yields an empty condition and icon URL, not an error.
        val condition = weather.weather.firstOrNull()?.main ?: ""
        val iconUrl = weather.weather.firstOrNull()?.iconUrl ?: ""
        
        _displayState.update {
            it.copy(
                bottomContent = it.bottomContent.copy(
                    weather = WeatherDisplay(
                        temperature = temperature,
                        condition = condition,
                        iconUrl = iconUrl
                    )
                )
            )
        }
    }
    
    /** Expose device UUID */
    fun getDeviceUuid(): String = repository.getDeviceUuid()

    /**
     * Check if flip rotation is enabled
     */
    fun isFlipRotationEnabled(): Boolean {
        return repository.isFlipRotationEnabled()
    }
    
    /**
     * Get stored version
     */
    fun getVersion(): String {
        return repository.getVersion()
    }
    
    /**
     * Update stored version
     */
    fun updateVersion(version: String) {
        repository.updateVersion(version)
    }
    
    /**
     * Save flip rotation setting
     */
    fun saveFlipRotationEnabled(enabled: Boolean) {
        repository.saveFlipRotationEnabled(enabled)
    }

    /** Special theme toggle */
    fun isSpecialThemeEnabled(): Boolean = repository.isSpecialThemeEnabled()
    fun saveSpecialThemeEnabled(enabled: Boolean) { repository.saveSpecialThemeEnabled(enabled) }

    /** Selected theme */
    fun saveSelectedTheme(theme: String) { repository.saveSelectedTheme(theme) }
    
    /** UI Theme */
    fun saveSelectedUITheme(theme: String) { repository.saveSelectedUITheme(theme) }
    fun getSelectedUITheme(): String = repository.getSelectedUITheme()

    fun getSelectedTheme(): String = repository.getSelectedTheme()

    /** Plex integration toggle */
    fun isPlexIntegrationEnabled(): Boolean = repository.isPlexIntegrationEnabled()
    fun savePlexIntegrationEnabled(enabled: Boolean) { repository.savePlexIntegrationEnabled(enabled) }

    /** Patron GUID */
    fun getPatronGUID(): String? = repository.getPatronGUID()
    fun savePatronGUID(guid: String) { repository.savePatronGUID(guid) }

    /** Plex username */
    fun getPlexUsername(): String? = repository.getPlexUsername()
    fun savePlexUsername(username: String) { repository.savePlexUsername(username) }

    // Preference helpers
    fun getDisplayDuration(): Int = repository.getDisplayDuration()
    /**
     * Restarting the cycle makes the new duration apply at once; the current poster's timer starts
     * over from zero.
     */
    fun saveDisplayDuration(duration: Int) { repository.saveDisplayDuration(duration); viewModelScope.launch { startDisplayCycle() } }

    // Sorting mode
    fun getSortBy(): String = repository.getSortBy()
    fun saveSortBy(sortBy: String) {
        repository.saveSortBy(sortBy)
    }

    fun getCustomTopText(): String? = repository.getCustomTopText()
    fun saveCustomTopText(text: String) {
        repository.saveCustomTopText(text)
        // Update display immediately
        val currentConfig = repository.getCurrentConfig()
        applyConfiguration(currentConfig)
    }
    
    fun getMaxRating(): String = repository.getMaxRating()
    fun saveMaxRating(maxRating: String) { repository.saveMaxRating(maxRating) }

    /**
     * Refresh configuration manually
     */
    fun refreshConfiguration() {
        // Also sets connectionStatus back to DISCONNECTED and rewrites the top message and
        // transition. It does not restart the weather loop.
        viewModelScope.launch { loadConfiguration() }
    }

    /**
     * Refresh movies manually
     */
    fun refreshMovies() {
        // Replaces the movie list and shows a new first poster right away, without resetting the
        // cycle timer.
        viewModelScope.launch { fetchMovies() }
    }
    
    /**
     * Skip to next poster (for testing or manual control)
     */
    fun skipToNextPoster() {
        // Uses the same path as the timer, but the timer keeps its own schedule, so the next
        // automatic switch may come sooner than a full interval.
        viewModelScope.launch { cycleToNextPoster() }
    }
    
    /**
     * Clean up jobs when viewModel is destroyed
     */
    override fun onCleared() {
        // Cancels each stored job; viewModelScope also cancels on clear, and explicit cancel makes
        // the intent clear here.
        super.onCleared()
        posterCycleJob?.cancel()
        clockUpdateJob?.cancel()
        weatherUpdateJob?.cancel()
        configRefreshJob?.cancel()
    }
    
    /**
     * Factory for creating MainViewModel
     */
    class Factory(private val repository: PosterRepository) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked but guarded by the isAssignableFrom test; any other class gets
         * IllegalArgumentException.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(MainViewModel::class.java)) {
                return MainViewModel(repository) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
