/*
 * Drives the landscape poster board on a portrait-mounted screen. onCreate builds the repository,
 * gets MainViewModel through a factory that holds it, and applies settings. It then starts the
 * subscription gate, the patron check, Plex updates and the update check. updateDisplay draws each
 * DisplayState and loads a new poster into whichever of two image views is hidden, handing both
 * views to a transition. Plex events take over the poster through package-level flags until
 * playback ends. Remote keys open settings or an exit dialog, and dialogs are squares whose
 * content is turned to match the mounting.
 */
package com.ellenex.app.ui.main

import SubscriptionManager
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import coil.load
import coil.size.Size
import coil.transform.Transformation
import com.ellenex.app.R
import com.ellenex.app.UpdateDialogFragment
import com.ellenex.app.data.api.ConfigApiService
import com.ellenex.app.data.api.TmdbApiService
import com.ellenex.app.data.api.WeatherApiService
import com.ellenex.app.data.local.LocalStorageManager_Factory
import com.ellenex.app.data.model.CachedPoster
import com.ellenex.app.data.model.DisplayState
import com.ellenex.app.data.repository.PosterRepository
import com.ellenex.app.databinding.ActivityMainBinding
import com.ellenex.app.databinding.CustomDialogLayoutBinding
import com.ellenex.app.databinding.SubscriptionDialogLayoutBinding
import com.ellenex.app.ui.settings.SettingsActivity
import com.google.gson.Gson
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

/**
 * The poster board, laid out in landscape for a portrait-mounted screen.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /** The backend that FetchGuidCheck asks, also the host of the Plex hub. */
        const val BACKEND_URL = "https://api.reelstand.example"
        /** Plex webhook events after which the board returns to its rotation. */
        val PLAYBACK_ENDED = setOf("media.stop")
    }

    /**
     * Set in onCreate; updateDisplay and the dialogs need it, so nothing may touch it earlier.
     */
    lateinit var binding: ActivityMainBinding
    /**
     * Built on first use, which comes when the view model's factory is read; it takes the
     * application context, not the activity.
     */
    private val repository: PosterRepository by lazy {
        PosterRepository(
            context = applicationContext,
            tmdbApiService = service("https://api.themoviedb.org/3/"),
            configApiService = service<ConfigApiService>("https://your-config-server.com/"),
            weatherApiService = service<WeatherApiService>("https://api.openweathermap.org/data/2.5/"),
            localStorage = LocalStorageManager_Factory.newInstance(applicationContext, Gson())
        )
    }
    val viewModel: MainViewModel by ViewModelLazy(
        MainViewModel::class,
        ViewModelStoreProducer(this),
        DefaultViewModelFactoryProducer(this),
        CreationExtrasProducer(null, this)
    )
    /**
     * Which of the two poster views is in front; updateDisplay loads the next poster into the
     * other one, and a Plex poster sets this back to primary.
     */
    var showingPrimaryPoster = true
    /**
     * Compared by identity, so a state that repeats the same poster object does not reload it.
     */
    private var shownPoster: CachedPoster? = null
    /**
     * The weather icon is loaded only when its address changes, not on every clock update.
     */
    private var shownIconUrl: String? = null
    private var subscriptionManager: SubscriptionManager? = null
    /**
     * Kept so that a later subscription or patron check can dismiss it and a second dialog is not
     * opened.
     */
    private var subscriptionDialog: Dialog? = null
    /**
     * Null unless Plex is enabled with a username; stopped in onDestroy.
     */
    private var signalRService: SignalRService? = null

    /** Turns posters to stand upright on the portrait-mounted screen. */
    private val portraitPoster = object : Transformation {
        // A fixed key lets Coil cache the turned bitmaps apart from unturned ones.
        override val cacheKey = "rotate270"
        // Turning by 270° swaps the sides, e.g. a 500×750 poster becomes 750×500; the true
        // argument smooths the result.
        override suspend fun transform(input: Bitmap, size: Size): Bitmap =
            Bitmap.createBitmap(input, 0, 0, input.width, input.height, Matrix().apply { postRotate(270f) }, true)
    }

    /**
     * Gives MainViewModel the repository; reading this property is what builds the lazy
     * repository.
     */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = MainViewModel.Factory(repository)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Frame sizes are known only after layout, so the turn waits for a posted task.
        binding.root.post {
            turnToPortrait(binding.leftFrame)
            turnToPortrait(binding.rightFrame)
        }
        // applySettings reads the view model, so the view model is created here, before
        // initialize.
        applySettings()

        viewModel.initialize()
        lifecycleScope.observeViewModel(this)

        // The gate can open its dialog before checkPatron answers; a confirmed patron then
        // dismisses it.
        startSubscriptionGate()
        checkPatron()
        startPlex()
        checkForUpdate()
    }

    /** Back from settings: what was changed there shows, and movies are fetched with it. */
    override fun onRestart() {
        super.onRestart()
        applySettings()
        viewModel.initialize()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the Plex connection; there is nothing to stop when Plex was off.
        signalRService?.stop()
    }

    /**
     * One Retrofit per base address, with Gson; Retrofit rejects a base address that does not end
     * in '/'.
     */
    private inline fun <reified T> service(baseUrl: String): T = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(T::class.java)

    /** Sizes the frame's content to the frame turned on its side and turns it by 270°. */
    private fun turnToPortrait(frame: FrameLayout) {
        // Expects the frame's first child to be its content.
        val content = frame.getChildAt(0)
        // E.g. a 300×1000 px frame gets 1000×300 px content, which fills the frame once turned.
        content.layoutParams = FrameLayout.LayoutParams(frame.height, frame.width, Gravity.CENTER)
        content.rotation = 270f
    }

    /** Flip rotation, the UI theme and the special theme from settings. */
    private fun applySettings() {
        // For a screen mounted the other way up, the whole board turns 180°.
        binding.root.rotation = if (viewModel.isFlipRotationEnabled()) 180f else 0f

        // The marquee pins and stripes show only with the marquee UI theme.
        val marquee = viewModel.getSelectedUITheme() == getString(R.string.ui_theme_marquee)
        listOf(binding.mmPinLeft, binding.mmPinRight, binding.mmStripeLeft, binding.mmStripeRight)
            .forEach { it.visibility = if (marquee) View.VISIBLE else View.GONE }

        isSpecialTheme = viewModel.isSpecialThemeEnabled()
        // Any theme not matched falls back to the Halloween color.
        val color = getColor(
            when (viewModel.getSelectedTheme()) {
                getString(R.string.theme_christmas) -> R.color.theme_christmas
                getString(R.string.theme_valentine) -> R.color.theme_valentine
                getString(R.string.theme_independence) -> R.color.theme_independence
                else -> R.color.theme_halloween
            }
        )
        // The glows and vignettes always get the theme color, but they show only with the special
        // theme.
        listOf(binding.edgeGlow1, binding.edgeGlow2, binding.vignette1, binding.vignette2, binding.vignette3, binding.vignette4)
            .forEach {
                it.setBackgroundColor(color)
                it.visibility = if (isSpecialTheme) View.VISIBLE else View.GONE
            }
    }

    fun updateDisplay(state: DisplayState) {
        binding.loadingProgress.visibility = if (state.isLoading) View.VISIBLE else View.GONE
        binding.errorText.visibility = if (state.error != null) View.VISIBLE else View.GONE
        binding.errorText.text = state.error ?: ""

        binding.topMessageText.text = state.topMessage.text
        // Color strings must parse with Color.parseColor, e.g. #FFFFFF; others throw.
        binding.topMessageText.setTextColor(Color.parseColor(state.topMessage.color))
        // The message's background color fills the left frame.
        binding.leftFrame.setBackgroundColor(Color.parseColor(state.topMessage.backgroundColor))

        val bottom = state.bottomContent
        binding.timeText.text = bottom.time
        binding.dateText.text = bottom.date
        binding.staticText.text = bottom.staticText
        val weather = bottom.weather
        // Without weather the block is hidden, and its texts stay as they were.
        binding.weatherContainer.visibility = if (weather != null) View.VISIBLE else View.GONE
        if (weather != null) {
            binding.weatherText.text = "${weather.temperature} ${weather.condition}"
            if (weather.iconUrl != shownIconUrl) {
                shownIconUrl = weather.iconUrl
                binding.weatherIcon.load(weather.iconUrl)
            }
        }
        val movieInfo = bottom.movieInfo
        binding.movieInfoText.visibility = if (movieInfo != null) View.VISIBLE else View.GONE
        // trim drops the gap that an empty rating leaves, e.g. Alien, 1979 and no rating give
        // "Alien (1979)".
        movieInfo?.let { binding.movieInfoText.text = "${it.title} (${it.year}) ${it.rating}".trim() }

        // A Plex poster stays until its playback ends.
        val poster = state.currentPoster
        // A new poster object loads only when no Plex poster holds the board.
        if (poster != null && poster !== shownPoster && !plexPosterLoaded) {
            shownPoster = poster
            val current = if (showingPrimaryPoster) binding.posterImagePrimary else binding.posterImageSecondary
            val next = if (showingPrimaryPoster) binding.posterImageSecondary else binding.posterImagePrimary
            // The next poster loads into the hidden view, turned upright; the listener gets the
            // state's transition effect and both views.
            next.load(poster.localPath) {
                transformations(portraitPoster)
                listener(TransitionListener(state.transitionEffect, this@MainActivity, current, next))
            }
        }
    }

    fun fadeTransition(current: ImageView, next: ImageView) {
        // A one-second cross-fade: next goes from clear to solid while current fades out.
        next.alpha = 0f
        next.visibility = View.VISIBLE
        next.animate().alpha(1f).setDuration(1000).setListener(null)
        current.animate().alpha(0f).setDuration(1000).setListener(FadeTransitionListener(current))
    }

    fun slideTransition(current: ImageView, next: ImageView) {
        // E.g. with a 1000 px container, next slides from 1000 to 0 while current moves from 0 to
        // -1000, over one second.
        val width = binding.posterContainer.width.toFloat()
        next.translationX = width
        next.visibility = View.VISIBLE
        next.animate().translationX(0f).setDuration(1000).setListener(null)
        current.animate().translationX(-width).setDuration(1000).setListener(SlideTransitionListener(current))
    }

    fun instantTransition(current: ImageView, next: ImageView) {
        next.visibility = View.VISIBLE
        // INVISIBLE keeps the old view's place in the layout.
        current.visibility = View.INVISIBLE
    }

    /** E.g. ("2024-03-01", "yyyy-MM-dd") gives "March 2024"; a date that does not parse gives "". */
    fun reformatDateToLongMonthYear(date: String, pattern: String): String = try {
        // Both formatters use the default locale, so month names follow the device language; a bad
        // pattern also gives empty text.
        LocalDate.parse(date, DateTimeFormatter.ofPattern(pattern, Locale.getDefault()))
            .format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault()))
    } catch (e: Exception) {
        ""
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean = when (keyCode) {
        // Returning true consumes the key, so the platform does not act on it as well.
        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_MENU -> {
            startActivity(Intent(this, SettingsActivity::class.java))
            true
        }
        // Back asks in a dialog instead of closing the board.
        KeyEvent.KEYCODE_BACK -> {
            showExitDialog()
            true
        }
        else -> super.onKeyDown(keyCode, event)
    }

    /** The dialog layouts are squares that turn their content for the portrait-mounted screen. */
    private fun portraitDialog(content: View): Dialog = Dialog(this).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The dialog window does not share the board's 180° flip, so its content turns 90° in
        // place of 270° when flipped: 270 + 180 = 450, which is 90.
        setContentView(content)
        (content as ViewGroup).getChildAt(0).rotation = if (viewModel.isFlipRotationEnabled()) 90f else 270f
        // 360 dp in pixels, e.g. 720 px at density 2.
        val size = (360 * resources.displayMetrics.density).toInt()
        window?.setLayout(size, size)
        // Not cancelable: Back and outside touches leave it open, so only its buttons close it.
        setCancelable(false)
    }

    private fun showExitDialog() {
        val dialogBinding = CustomDialogLayoutBinding.inflate(layoutInflater)
        val dialog = portraitDialog(dialogBinding.root)
        // Yes closes this activity and any below it in the task.
        dialogBinding.btnYes.setOnClickListener { finishAffinity() }
        dialogBinding.btnNo.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /** Amazon Appstore subscription: unless subscribed or a patron, the subscription dialog shows. */
    private fun startSubscriptionGate() {
        // Kept so that the subscribe button can start a purchase.
        val manager = SubscriptionManager(this).also { subscriptionManager = it }
        manager.initialize()
        lifecycleScope.launch {
            // Subscribed closes any open dialog; NotSubscribed and Error both open it, unless the
            // patron check has already succeeded.
            manager.subscriptionState.collect { state ->
                when (state) {
                    is SubscriptionManager.SubscriptionState.Subscribed -> {
                        isSubscribedState = 1
                        subscriptionDialog?.dismiss()
                    }
                    is SubscriptionManager.SubscriptionState.NotSubscribed,
                    is SubscriptionManager.SubscriptionState.Error -> if (!isPatron) showSubscriptionDialog()
                    else -> {}
                }
            }
        }
    }

    private fun showSubscriptionDialog() {
        // A dismissed dialog no longer shows, so a new one is built.
        if (subscriptionDialog?.isShowing == true) return
        val dialogBinding = SubscriptionDialogLayoutBinding.inflate(layoutInflater)
        dialogBinding.btnSubscribe.setOnClickListener { subscriptionManager?.purchase(SubscriptionManager.MONTHLY_SUB_SKU) }
        dialogBinding.btnSubExitApp.setOnClickListener { finishAffinity() }
        // Other keys, and the up half of MENU, return false from the key listener and get the
        // dialog's own handling.
        subscriptionDialog = portraitDialog(dialogBinding.root).also {
            // MENU still opens settings, where a patron enters the GUID.
            it.setOnKeyListener { _, keyCode, event ->
                keyCode == KeyEvent.KEYCODE_MENU && event.action == KeyEvent.ACTION_DOWN && onKeyDown(keyCode, event)
            }
            it.show()
        }
    }

    /** A saved patron GUID that the backend confirms unlocks the board. */
    private fun checkPatron() {
        val guid = viewModel.getPatronGUID()
        // Without a saved GUID there is no check and no patron unlock.
        if (guid.isNullOrBlank()) return
        lifecycleScope.launch {
            // Runs off the main thread; any exception becomes error text, which never equals true,
            // so isPatron stays unchanged.
            val answer = withContext(Dispatchers.IO) {
                try {
                    fetchGuidCheck(guid)
                } catch (e: Exception) {
                    "Error: ${e.message}"
                }
            }
            Timber.i("Patron check: $answer")
            // Only the answer true, in any case and with surrounding whitespace, unlocks the
            // board.
            if (answer.trim().equals("true", ignoreCase = true)) {
                isPatron = true
                binding.patronText.visibility = View.VISIBLE
                subscriptionDialog?.dismiss()
            }
        }
    }

    private fun startPlex() {
        val username = viewModel.getPlexUsername()
        // Plex needs both the setting and a non-blank username.
        if (!viewModel.isPlexIntegrationEnabled() || username.isNullOrBlank()) return
        // Only the IMDb id and the event are used; each event is handled in lifecycleScope, on the
        // main thread.
        signalRService = SignalRService(this, BACKEND_URL, username) { imdbId, _, event, _, _ ->
            lifecycleScope.launch { showPlexPoster(imdbId, event) }
        }.also { it.start() }
    }

    /** Shows the poster of what Plex plays, until its playback ends. */
    private suspend fun showPlexPoster(imdbId: String, event: String) {
        // The end of playback clears the Plex flags and moves the rotation on to its next poster.
        if (event in PLAYBACK_ENDED) {
            plexState = 0
            plexIMDBid = ""
            plexPosterLoaded = false
            binding.releaseyearText.text = ""
            viewModel.skipToNextPoster()
            return
        }
        // Repeated events for the movie already shown are ignored.
        if (imdbId == plexIMDBid && plexPosterLoaded) return
        // The lookup runs off the main thread; no match leaves the board as it is.
        val movie = withContext(Dispatchers.IO) { viewModel.findMovieByImdbId(imdbId) } ?: return
        plexIMDBid = imdbId
        plexState = 1
        // The Plex poster goes into the primary view, so that view is put in front first.
        binding.posterImagePrimary.visibility = View.VISIBLE
        binding.posterImageSecondary.visibility = View.INVISIBLE
        showingPrimaryPoster = true
        loadPlexPoster(this, movie)
    }

    /** One call for the update offer; a newer version than this one shows the update dialog. */
    private fun checkForUpdate() {
        lifecycleScope.launch {
            // A failed check, or a missing version name below, ends quietly.
            val info = repository.getUpdateInfo() ?: return@launch
            val versionName = packageManager.getPackageInfo(packageName, 0).versionName ?: return@launch
            // E.g. an offer of 1.10.0 with 1.9.3 installed shows the dialog; an equal version does
            // not.
            if (info.isNewerThan(versionName)) {
                newUpdate = true
                // forceUpdate is handed to the dialog as given.
                UpdateDialogFragment.newInstance(info, info.forceUpdate).show(supportFragmentManager, "update")
            }
        }
    }
}
