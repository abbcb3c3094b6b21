/*
 * Runs the app's launcher activity inside Robolectric step by step and prints what it shows. main
 * hands the steps over through a system property and runs run() through JUnit. run saves config
 * steps, launches, then performs each action, idling the main looper and following started or
 * finished activities after each. A list of activity controllers stands in for the back stack, and
 * its last entry receives keys, clicks and text. Process exits become exceptions, and the app is
 * relaunched only if it last started its launcher entry. The final screen is printed as text and a
 * PNG.
 */
package com.ellenex.app

import android.app.Activity
import android.app.Dialog
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import com.ellenex.app.data.local.LocalStorageManager_Factory
import com.ellenex.app.data.model.DeviceConfig
import com.ellenex.app.ui.main.MainActivity
import com.ellenex.app.ui.main.plexIMDBid
import com.ellenex.app.ui.main.plexPosterLoaded
import com.google.gson.Gson
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.Permission
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app in its host, Robolectric, the way Android starts it from the manifest's launcher
 * entry, then follows the steps given on the command line and prints what the screen shows. Not a
 * test: the README's start command runs it. Steps:
 *   N                    let the app run N seconds of its own clock
 *   key:NAME             press a remote key (MENU, BACK, DPAD_CENTER, ...)
 *   click:ID             click the view with that id (android ids too, e.g. button1)
 *   type:ID=TEXT         type into a field and leave it
 *   config:FILE          a device config (JSON) the backend would have sent, before the start
 *   plex:USER,IMDB,EVENT what Plex's webhook sends to the backend
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    /**
     * Thrown by the security manager in run in place of ending the JVM, and carries the exit
     * status for the message.
     */
    private class ExitCalled(val status: Int) : SecurityException()

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Robolectric loads this class again in its sandbox: the steps go there as a property.
            System.setProperty("launcher.steps", args.joinToString("\n"))
            val result = JUnitCore.runClasses(Launcher::class.java)
            result.failures.forEach { println(it.trace) }
            // The manager installed in run blocks only exits, so it is removed first, or this exit
            // would throw ExitCalled too.
            System.setSecurityManager(null)
            // The exit code is 0 when run() passed and 1 for any failure, such as an unknown step
            // or a view not found.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }

    /**
     * The application Robolectric created for this run; its package decides which started intents
     * are followed.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Activity controllers from bottom to top, as in Android's back stack; the last is the screen
     * that steps act on, and an empty list means the app is closed.
     */
    private val stack = mutableListOf<ActivityController<out Activity>>()
    /**
     * The most recent intent an activity started; after a process exit it decides whether the app
     * is launched again.
     */
    private var lastStarted: Intent? = null
    /**
     * One step per line; with no arguments the list is empty, and only the launch and the final
     * print run.
     */
    private val steps = System.getProperty("launcher.steps", "").split("\n").filter { it.isNotBlank() }

    @Test
    fun run() {
        System.setSecurityManager(object : SecurityManager() {
            // An empty checkPermission lets every other operation through, as if there were no
            // manager; only exits are stopped.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw ExitCalled(status)
        })
        // Config steps apply before the launch wherever they appear on the command line, each
        // saved in order, so the app reads them when it starts.
        steps.filter { it.startsWith("config:") }.forEach {
            val config = Gson().fromJson(File(it.removePrefix("config:")).readText(), DeviceConfig::class.java)
            LocalStorageManager_Factory.newInstance(context, Gson()).saveConfigCache(config)
        }
        launch()
        val actions = steps.filterNot { it.startsWith("config:") }
        for ((index, step) in actions.withIndex()) {
            println("> $step")
            try {
                // The last step skips the text print of a run step, because the full screen is
                // printed after the loop.
                perform(step, last = index == actions.lastIndex)
            } catch (exit: ExitCalled) {
                println("The app ended its process (status ${exit.status}).")
                // The intent the app started just before it exited, e.g. a restart of itself,
                // replaces the one recorded earlier.
                stack.lastOrNull()?.let { lastStarted = shadowOf(it.get()).nextStartedActivity ?: lastStarted }
                // Teardown goes top first, and a failure in one activity does not stop the others.
                stack.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
                stack.clear()
                // Only an intent with the launcher category counts as a restart; anything else
                // ends the steps with nothing printed.
                if (lastStarted?.hasCategory(Intent.CATEGORY_LAUNCHER) != true) break
                launch()
            }
            // When the last activity finishes, the stack is empty and the remaining steps are
            // dropped.
            if (stack.isEmpty()) {
                println("The app is closed.")
                break
            }
        }
        if (stack.isNotEmpty()) printScreen()
    }

    private fun launch() {
        // Resolves the manifest's launcher activity; the !! fails the run when the package has
        // none.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        println("Launching ${intent.component!!.className}")
        @Suppress("UNCHECKED_CAST")
        val activity = Class.forName(intent.component!!.className) as Class<Activity>
        // setup drives the activity through create, start and resume, so it is on screen before
        // the first step.
        stack.add(Robolectric.buildActivity(activity, intent).setup())
    }

    private fun perform(step: String, last: Boolean) {
        // A bare number is a run step: "5" gives verb run and argument 5. limit 2 keeps any later
        // colons in the argument.
        val (verb, argument) = if (':' in step) step.split(':', limit = 2) else listOf("run", step)
        when (verb) {
            "run" -> {
                runFor(argument.toLong())
                // Intermediate runs print text only; the screenshot waits for the end.
                if (stack.isNotEmpty() && !last) printScreen(screenshot = false)
            }
            "key" -> {
                // E.g. DPAD_CENTER becomes KEYCODE_DPAD_CENTER.
                val code = KeyEvent.keyCodeFromString("KEYCODE_$argument")
                // The topmost showing dialog gets the key, as it would hold focus; otherwise the
                // top activity gets it.
                val target = showingDialogs().lastOrNull()
                // Down then up, as one press of a remote button.
                listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { action ->
                    val event = KeyEvent(action, code)
                    if (target != null) target.dispatchKeyEvent(event) else stack.last().get().dispatchKeyEvent(event)
                }
            }
            "click" -> findView(argument).performClick()
            "type" -> {
                // Splits at the first '='; a step without '=' throws because the text part is
                // missing.
                val (id, text) = argument.split('=', limit = 2)
                val field = findView(id) as TextView
                // Focus is taken and dropped so that code reacting to the field being entered and
                // left runs, as with real typing.
                field.requestFocus()
                field.text = text
                field.clearFocus()
            }
            "plex" -> {
                // Needs at least three comma-separated parts; any extra parts are ignored.
                val (user, imdbId, event) = argument.split(',')
                val hook = URL("https://api.reelstand.example/api/plex/webhook").openConnection() as HttpURLConnection
                hook.requestMethod = "POST"
                hook.doOutput = true
                hook.outputStream.write("""{"username":"$user","imdbId":"$imdbId","event":"$event"}""".toByteArray())
                // Reading the answer sends the request; a non-success status throws and fails the
                // run.
                println("Webhook: ${hook.inputStream.bufferedReader().readText()}")
            }
            else -> error("Unknown step $step")
        }
        // Runs what the step posted to the main thread, without moving the clock, before
        // activities are checked.
        shadowOf(Looper.getMainLooper()).idle()
        followActivities()
    }

    /** The app's clock moves in steps of 100 ms, with time for its network calls between them. */
    private fun runFor(seconds: Long) {
        // Ten ticks per second, e.g. 3 gives 30 ticks of 100 ms; the 15 ms real sleep in each tick
        // gives background threads time.
        repeat((seconds * 10).toInt()) {
            Thread.sleep(15)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            followActivities()
            if (stack.isEmpty()) return
        }
    }

    /** Starts what the top activity started, and closes it when it finishes, as Android would. */
    private fun followActivities() {
        val top = stack.lastOrNull() ?: return
        // Takes the next started intent off Robolectric's queue, so each one is followed once, one
        // per call.
        shadowOf(top.get()).nextStartedActivity?.let { intent ->
            lastStarted = intent
            val component = intent.component
            // Implicit intents and other apps' activities are only reported.
            if (component == null || component.packageName != context.packageName) {
                println("Started: $intent")
                return@let
            }
            @Suppress("UNCHECKED_CAST")
            val activity = Class.forName(component.className) as Class<Activity>
            // Pause the old activity, build the new one, then stop the old one, the order Android
            // uses when one activity covers another.
            top.pause()
            stack.add(Robolectric.buildActivity(activity, intent).setup())
            top.stop()
        }
        val current = stack.last()
        // A finishing top activity is destroyed, and the one below runs onRestart, onStart and
        // onResume, as on a return from settings.
        if (current.get().isFinishing) {
            stack.removeAt(stack.size - 1)
            current.pause().stop().destroy()
            stack.lastOrNull()?.restart()?.start()?.resume()
        }
    }

    /** The dialogs that show over the top activity. */
    private fun showingDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter {
        // Dialogs wrap their context, so unwrapping finds the activity that owns each one.
        var owner = it.context
        while (owner is ContextWrapper && owner !is Activity) owner = owner.baseContext
        it.isShowing && owner === stack.last().get()
    }

    private fun findView(name: String): View {
        // Roots are in search order: the topmost dialog first and the activity's window last, so a
        // dialog's view wins over one with the same id beneath it.
        val roots = showingDialogs().reversed().map { it.window!!.decorView } + stack.last().get().window.decorView
        // App ids are tried before the platform's, so button1 finds an AlertDialog button only
        // when the app has no id of that name.
        for (packageName in listOf(context.packageName, "android")) {
            val id = context.resources.getIdentifier(name, "id", packageName)
            if (id == 0) continue
            // Hidden views are skipped, and the first shown match wins.
            roots.firstNotNullOfOrNull { it.findViewById<View>(id)?.takeIf { view -> view.isShown } }?.let { return it }
        }
        error("No view $name on the screen")
    }

    private fun printScreen(screenshot: Boolean = true) {
        val activity = stack.last().get()
        println("=== ${activity.javaClass.simpleName} ===")
        // For the board, the poster in use: the Plex movie's IMDb id while a Plex poster is
        // loaded, otherwise the rotation's movie title.
        if (activity is MainActivity) {
            val poster = activity.viewModel.displayState.value.currentPoster
            println("(poster: ${if (plexPosterLoaded) "Plex $plexIMDBid" else poster?.movie?.title ?: "none"})")
        }
        printTexts(activity.window.decorView, "")
        for (dialog in showingDialogs()) {
            println("=== Dialog ===")
            printTexts(dialog.window!!.decorView, "")
        }
        if (!screenshot) return
        val root = activity.window.decorView
        // NATIVE graphics mode makes this draw real pixels at the decor view's laid-out size.
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(screen)
        root.draw(canvas)
        for (dialog in showingDialogs()) {
            val view = dialog.window!!.decorView
            canvas.save()
            // Centred like a dialog window, e.g. a 720 px square on a 1920×1080 root is drawn at
            // (600, 180).
            canvas.translate((root.width - view.width) / 2f, (root.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        // The path is relative to the working directory, and each screenshot replaces the last.
        val file = File("target/screen.png")
        file.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.path}")
    }

    private fun printTexts(view: View, indent: String) {
        if (!view.isShown) return
        // Blank labels are skipped, but check boxes and switches always print with their [x] or [
        // ] state.
        if (view is TextView && (view.text.isNotBlank() || view is CompoundButton)) {
            val state = if (view is CompoundButton) (if (view.isChecked) "[x] " else "[ ] ") else ""
            println("$indent$state${view.text}")
        }
        // The indent is passed on unchanged, so the listing is flat.
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i), indent)
    }
}
