/*
 * Drives MainActivity through Robolectric from its launcher intent in a 960x540 landscape
 * configuration. Tests seed ellenex_prefs or a cached DeviceConfig before start(), then use
 * runClock to step the main looper while real network calls finish. They check the binding's views
 * and the view model's displayState. Plex and patron flags are top-level process state, so
 * resetProcessState restores them after each test.
 */
package com.ellenex.app.ui.main

import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.ellenex.app.R
import com.ellenex.app.UpdateDialogFragment
import com.ellenex.app.UpdateInfo
import com.ellenex.app.data.local.LocalStorageManager
import com.ellenex.app.data.model.BottomMessage
import com.ellenex.app.data.model.DeviceConfig
import com.ellenex.app.runClock
import com.ellenex.app.ui.settings.SettingsActivity
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The display, started from its launcher entry against the stand-ins of stubs/ (see README). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("ellenex_prefs", Context.MODE_PRIVATE)

    private fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(
        MainActivity::class.java, context.packageManager.getLaunchIntentForPackage(context.packageName)
    ).setup()

    /**
     * getShownDialogs still lists dialogs that were dismissed, so only those still on screen are
     * kept.
     */
    private fun showing(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @After
    fun resetProcessState() {
        // These top-level flags outlive each activity and would otherwise carry into the next
        // test.
        plexPosterLoaded = false
        plexIMDBid = ""
        isPatron = false
    }

    @Test
    fun postersFromTmdbRotateEveryDisplayDurationUnderTheTopMessageAndClock() {
        // The 30-second display duration matches the runClock(30) below, after which a different
        // poster is expected.
        prefs.edit().putInt("display_duration", 30).putString("max_rating", "PG").putString("sort_by", "popularity.desc").commit()
        val activity = start().get()
        assertTrue(runClock(10) { activity.viewModel.displayState.value.currentPoster != null })
        val first = activity.viewModel.displayState.value.currentPoster!!
        // With the maximum rating PG and popularity order, the first poster must come from these
        // five titles.
        assertTrue(first.movie.title in listOf("The Lantern Keeper", "Paper Comets", "The Quiet Orchard", "Little Lighthouse", "The Last Matinee"))
        assertTrue(first.localPath.startsWith("https://image.tmdb.org/t/p/original/"))
        // Waiting for the secondary image view to be visible with a drawable shows that the poster
        // reached the screen, not just the state.
        assertTrue(runClock(10) { activity.binding.posterImageSecondary.visibility == View.VISIBLE && activity.binding.posterImageSecondary.drawable != null })
        assertEquals("COMING SOON", activity.binding.topMessageText.text.toString())
        // No clock format is saved, so the 12-hour form with AM or PM is used.
        assertTrue(activity.binding.timeText.text.matches(Regex("\\d{1,2}:\\d\\d [AP]M")))
        assertEquals(View.GONE, activity.binding.loadingProgress.visibility)

        runClock(30)
        // assertNotSame checks identity, so any new currentPoster object passes, even one for the
        // same movie.
        assertNotSame(first, activity.viewModel.displayState.value.currentPoster)
    }

    @Test
    fun deviceConfigBringsWeatherMovieInfoAndTwentyFourHourClock() {
        // This is cached before start() so the first config read finds it; the combined bottom
        // message asks for the clock, weather and movie info together.
        LocalStorageManager(context, Gson()).saveConfigCache(DeviceConfig(
            deviceId = "d", flipRotation = false, weatherLocation = "London",
            bottomMessage = BottomMessage(type = "combined", elements = listOf("clock", "weather", "movie_info"), clockFormat = "24h", temperatureUnit = "C")
        ))
        val activity = start().get()
        assertTrue(runClock(10) { activity.binding.weatherContainer.visibility == View.VISIBLE && activity.binding.movieInfoText.visibility == View.VISIBLE })
        // London's reading of 52.52 °F is about 11.4 °C and is shown as 11 with its condition.
        assertEquals("11°C Clouds", activity.binding.weatherText.text.toString())
        val movie = activity.viewModel.displayState.value.currentPoster!!.movie
        assertEquals("${movie.title} (${movie.releaseYear})", activity.binding.movieInfoText.text.toString())
        assertTrue(activity.binding.timeText.text.matches(Regex("\\d\\d:\\d\\d")))
    }

    @Test
    fun aMalformedDatePatternFromTheConfigGivesWayToTheDefaultOne() {
        // An unquoted T is not a pattern letter that SimpleDateFormat or DateTimeFormatter
        // accepts, so this pattern throws when used. The date must then fall back to the month
        // name, day and year form.
        LocalStorageManager(context, Gson()).saveConfigCache(DeviceConfig(
            deviceId = "d", flipRotation = false, bottomMessage = BottomMessage(dateFormat = "yyyy-MM-ddTHH:mm")
        ))
        val activity = start().get()
        assertTrue(runClock(3) { activity.binding.timeText.text.isNotEmpty() })
        assertTrue(activity.binding.dateText.text.matches(Regex("[A-Z][a-z]+ \\d{1,2}, \\d{4}")))
    }

    @Test
    fun settingsSavedWhileAwayShowOnReturn() {
        val controller = start()
        val board = controller.get().binding
        assertEquals(0f, board.root.rotation)
        assertEquals(View.GONE, board.mmPinLeft.visibility)
        assertEquals(View.GONE, board.edgeGlow1.visibility)

        // Prefs change while the activity is stopped, and board stays the same binding, so the
        // restart must apply the new prefs to the existing views without recreating them.
        controller.pause().stop()
        prefs.edit().putBoolean("flip_rotation", true).putString("selected_ui_theme", "Marquee")
            .putBoolean("special_theme_enabled", true).putString("selected_theme", "Christmas").commit()
        controller.restart().start().resume()
        // Flip rotation turns the whole root 180 degrees, the Marquee UI theme shows its pins,
        // stripes and vignettes, and the Christmas theme colours the edge glow.
        assertEquals(180f, board.root.rotation)
        assertEquals(View.VISIBLE, board.mmPinLeft.visibility)
        assertEquals(View.VISIBLE, board.mmStripeRight.visibility)
        assertEquals(View.VISIBLE, board.vignette3.visibility)
        assertEquals(context.getColor(R.color.theme_christmas), (board.edgeGlow1.background as ColorDrawable).color)
    }

    @Test
    fun menuOpensSettingsAndBackAsksToExit() {
        val activity = start().get()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // The exit prompt is a custom-layout dialog, found by its own title and button ids rather
        // than as an AlertDialog.
        val ask = ShadowDialog.getLatestDialog()
        assertEquals("Exit App", ask.text(R.id.dialogTitle))
        ask.findViewById<View>(R.id.btnNo)!!.performClick()
        assertFalse(ask.isShowing)
        assertFalse(activity.isFinishing)

        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnYes)!!.performClick()
        assertTrue(activity.isFinishing)
    }

    /** The Appstore SDK retries binding the Appstore for about 7 s of real time, then answers FAILED. */
    @Test
    fun unpaidAndNoPatronShowsTheSubscriptionDialogUntilExit() {
        // The saved patron GUID is refused by the licence check, and with no store purchase the
        // subscription dialog must appear. Up to 100 seconds are allowed for the store to give up.
        prefs.edit().putString("patron_guid", "C0FFEE00-PATRON").commit()
        val activity = start().get()
        assertTrue(runClock(100) { showing().any { it.findViewById<View>(R.id.btnSubscribe) != null } })
        assertEquals("false", fetchGuidCheck("C0FFEE00-PATRON"))
        assertFalse(isPatron)
        assertEquals(View.GONE, activity.binding.patronText.visibility)
        assertEquals(0, isSubscribedState)

        val gate = showing().first { it.findViewById<View>(R.id.btnSubscribe) != null }
        gate.findViewById<View>(R.id.btnSubscribe)!!.performClick()
        // Subscribing can't finish without the store, so the dialog is still up after 10 seconds
        // and only its exit button ends the app.
        runClock(10)
        assertTrue(gate.isShowing)
        gate.findViewById<View>(R.id.btnSubExitApp)!!.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun newerVersionOfferedIsDownloadedAndHandedToTheInstaller() {
        val activity = start().get()
        // The installed version is 1.2.6 and the offer is 1.3.0, so the start-up check shows an
        // update dialog under the tag update.
        assertTrue(runClock(10) { activity.supportFragmentManager.findFragmentByTag("update") != null })
        assertTrue(newUpdate)
        val offer = showing().filterIsInstance<AlertDialog>().single()
        assertTrue(offer.findViewById<TextView>(android.R.id.message)!!.text.startsWith("Version 1.3.0"))
        assertEquals("Later", offer.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())

        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var install: Intent? = null
        // nextStartedActivity is consumed on read, so the lambda keeps it in install before
        // testing it.
        assertTrue(runClock(20) { install = shadowOf(activity).nextStartedActivity; install != null })
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The APK is passed as a content URI under the app's FileProvider authority.
        assertEquals("com.ellenex.app.fileprovider", install!!.data!!.authority)
        assertEquals(256 * 1024L, java.io.File(activity.cacheDir, "update.apk").length())
        // The 256 KiB file is fully written and the download's progress dialog ends at 100.
        assertEquals(100, ShadowDialog.getShownDialogs().filterIsInstance<ProgressDialog>().single().progress)
    }

    @Test
    fun forcedUpdateOffersExitAndBackAsksToConfirm() {
        val controller = start()
        val activity = controller.get()
        UpdateDialogFragment.newInstance(UpdateInfo("2.0.0", "Required", "https://your-config-server.com/downloads/x.apk", true), true)
            .show(activity.supportFragmentManager, "forced")
        runClock(1)
        val offer = (activity.supportFragmentManager.findFragmentByTag("forced") as UpdateDialogFragment).dialog as AlertDialog
        assertEquals("Exit App", offer.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
        val before = showing().size
        // Both down and up are sent because a dialog handles back on key up. The forced offer
        // stays open and adds an Exit App? prompt on top.
        offer.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        offer.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals(before + 1, showing().size)
        assertEquals("Exit App?", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title.toString())
        assertTrue(offer.isShowing)

        controller.recreate()
        runClock(1)
        val restored = (controller.get().supportFragmentManager.findFragmentByTag("forced") as UpdateDialogFragment).dialog as AlertDialog
        assertTrue(restored.findViewById<TextView>(android.R.id.message)!!.text.startsWith("Version 2.0.0"))
        assertEquals("Exit App", restored.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
    }

    /**
     * Posts one webhook event and returns the first number in the reply, which is the count of
     * devices it reached.
     */
    private fun plexWebhook(username: String, imdbId: String, event: String): Int {
        val hook = URL("https://api.reelstand.example/api/plex/webhook").openConnection() as HttpURLConnection
        hook.requestMethod = "POST"
        hook.doOutput = true
        hook.outputStream.write("""{"username":"$username","imdbId":"$imdbId","title":"x","event":"$event"}""".toByteArray())
        return Regex("\\d+").find(hook.inputStream.bufferedReader().readText())!!.value.toInt()
    }

    @Test
    fun plexNowPlayingShowsItsPosterUntilPlaybackEnds() {
        prefs.edit().putBoolean("plex_integration", true).putString("plex_username", "ALICE").commit()
        val controller = start()
        val board = controller.get().binding
        // Retried until the display's hub connection has registered as ALICE, which takes some
        // time after start; BOB's event then reaches no device.
        assertTrue(runClock(60) { plexWebhook("ALICE", "tt9000004", "media.play") == 1 })
        assertEquals(0, plexWebhook("BOB", "tt9000001", "media.play"))
        // The played movie's poster takes over, shown with its release month and year.
        assertTrue(runClock(20) { board.releaseyearText.text.toString() == "Released: September 2022" })
        assertTrue(plexPosterLoaded)
        assertEquals("tt9000004", plexIMDBid)

        plexWebhook("ALICE", "tt9000004", "media.stop")
        assertTrue(runClock(20) { !plexPosterLoaded })
        assertEquals("", board.releaseyearText.text.toString())
        controller.pause().stop().destroy()
    }
}
