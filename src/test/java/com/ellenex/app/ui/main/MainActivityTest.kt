package com.ellenex.app.ui.main

import android.content.Context
import android.view.View
import com.ellenex.app.runClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("ellenex_prefs", Context.MODE_PRIVATE)

    private fun launch(): MainActivity = Robolectric.buildActivity(
        MainActivity::class.java, context.packageManager.getLaunchIntentForPackage(context.packageName)
    ).setup().get()

    @Test
    fun postersFromTmdbRotateEveryDisplayDurationUnderTheTopMessageAndClock() {
        prefs.edit().putInt("display_duration", 30).putString("max_rating", "PG").putString("sort_by", "popularity.desc").commit()
        val activity = launch()
        assertTrue(runClock(10) { activity.viewModel.displayState.value.currentPoster != null })
        val first = activity.viewModel.displayState.value.currentPoster!!
        assertTrue(first.movie.title in listOf("The Lantern Keeper", "Paper Comets", "The Quiet Orchard", "Little Lighthouse", "The Last Matinee"))
        assertTrue(first.localPath.startsWith("https://image.tmdb.org/t/p/original/"))
        runClock(3)
        assertTrue(activity.binding.posterImageSecondary.visibility == View.VISIBLE && activity.binding.posterImageSecondary.drawable != null)
        assertEquals("COMING SOON", activity.binding.topMessageText.text.toString())
        assertTrue(activity.binding.timeText.text.matches(Regex("\\d{1,2}:\\d\\d [AP]M")))
        assertEquals(View.GONE, activity.binding.loadingProgress.visibility)

        runClock(30)
        assertNotSame(first, activity.viewModel.displayState.value.currentPoster)
    }
}
