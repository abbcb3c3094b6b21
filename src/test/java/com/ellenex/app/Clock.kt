package com.ellenex.app

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Lets the app's clock run in steps of 100 ms, with real time between them for its network calls,
 * until done() holds or the seconds have passed; says whether done() held.
 */
fun runClock(seconds: Int, done: () -> Boolean = { false }): Boolean {
    repeat(seconds * 10) {
        if (done()) return true
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
    return done()
}
