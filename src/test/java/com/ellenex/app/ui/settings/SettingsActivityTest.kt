/*
 * Drives SettingsActivity under Robolectric. It checks the device UUID, user id and version shown,
 * that each control is saved and restored when the screen reopens, the restart from Refresh
 * Configuration, and both ways back. Helpers find views with requireViewById, which throws if the
 * id is absent. type() focuses, sets text and clears focus so that a field saving on focus change
 * sees the edit.
 */
package com.ellenex.app.ui.settings

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import com.ellenex.app.R
import com.ellenex.app.data.local.LocalStorageManager
import com.ellenex.app.ui.main.MainActivity
import com.ellenex.app.ui.main.currentUserId
import com.google.gson.Gson
import java.security.Permission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class SettingsActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun open(): ActivityController<SettingsActivity> = Robolectric.buildActivity(SettingsActivity::class.java).setup()

    private fun SettingsActivity.text(id: Int) = requireViewById<TextView>(id).text.toString()
    private fun SettingsActivity.checked(id: Int) = requireViewById<CompoundButton>(id).isChecked
    private fun SettingsActivity.click(id: Int) = requireViewById<View>(id).performClick()
    private fun SettingsActivity.type(id: Int, text: String) = requireViewById<TextView>(id).run {
        requestFocus()
        setText(text)
        clearFocus()
    }

    @Test
    fun showsDeviceUuidAppUserIdAndVersionAndCopiesTheUuid() {
        // Set before open() so the screen shows it, and cleared at the end since it is a top-level
        // variable that later tests share.
        currentUserId = "amzn1.account.SETTINGS"
        val screen = open().get()
        val uuid = LocalStorageManager(context, Gson()).getDeviceUuid()
        assertEquals(uuid, screen.text(R.id.deviceUuidText))
        assertEquals("amzn1.account.SETTINGS", screen.text(R.id.appUserIDText))
        assertEquals("Version 1.2.6 (51)", screen.text(R.id.appVersionText))
        screen.click(R.id.copyUuidButton)
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(uuid, clipboard.primaryClip!!.getItemAt(0).text.toString())
        currentUserId = ""
    }

    @Test
    fun eachSettingIsSavedAndShownWhenTheScreenReopens() {
        val first = open()
        val screen = first.get()
        screen.click(R.id.flipRotationCheckbox)
        // The flip shows at once, turning the content root 90 degrees, unlike the 180 the main
        // display uses.
        assertEquals(90f, screen.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0).rotation)
        screen.click(R.id.specialThemeCheckbox)
        screen.click(R.id.radioTheme3)
        screen.click(R.id.radioUITheme2)
        screen.click(R.id.plexIntegrationCheckbox)
        screen.click(R.id.radioButton2)
        screen.click(R.id.sortRadioButton3)
        screen.click(R.id.radioMaxRating2)
        // The Plex username and patron GUID are typed in lower case and come back upper-cased,
        // while the top text keeps its case.
        screen.type(R.id.plexUsername, "alice")
        screen.type(R.id.patronGUID, "c0ffee00-ab12")
        screen.type(R.id.customTopText, "Now Showing")
        // Destroying the first screen makes the reopened one read everything back from storage.
        first.pause().stop().destroy()

        val again = open().get()
        listOf(R.id.flipRotationCheckbox, R.id.specialThemeCheckbox, R.id.radioTheme3, R.id.radioUITheme2,
            R.id.plexIntegrationCheckbox, R.id.radioButton2, R.id.sortRadioButton3, R.id.radioMaxRating2)
            .forEach { assertTrue(again.resources.getResourceEntryName(it), again.checked(it)) }
        assertEquals("ALICE", again.text(R.id.plexUsername))
        assertEquals("C0FFEE00-AB12", again.text(R.id.patronGUID))
        assertEquals("Now Showing", again.text(R.id.customTopText))
        val storage = LocalStorageManager(context, Gson())
        // radioButton2 saves a 60-second display duration, sortRadioButton3 saves revenue.desc and
        // radioTheme3 saves Valentine.
        assertEquals(60, storage.getDisplayDuration())
        assertEquals("revenue.desc", storage.getSortBy())
        assertEquals("Valentine", storage.getSelectedTheme())
    }

    @Test
    fun refreshConfigurationRestartsTheApp() {
        val screen = open().get()
        // A SecurityManager that throws on exit stops System.exit from ending the test JVM, so the
        // restart can be checked after the click. It is removed in finally either way.
        System.setSecurityManager(object : SecurityManager() {
            // Every other permission check passes, so only exit is blocked.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            assertThrows(SecurityException::class.java) { screen.click(R.id.refreshConfigButton) }
        } finally {
            System.setSecurityManager(null)
        }
        val restart = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        // The relaunch clears the task, so MainActivity starts fresh.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun backButtonAndBackKeyCloseTheScreen() {
        val byButton = open().get()
        byButton.click(R.id.backButton)
        assertTrue(byButton.isFinishing)
        val byKey = open().get()
        // Only key down is sent, so back must close the screen on ACTION_DOWN.
        byKey.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(byKey.isFinishing)
    }
}
