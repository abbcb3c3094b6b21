/*
 * Checks SignalRService's reconnect behaviour through its log lines, read with Robolectric's
 * ShadowLog and polled with real sleeps for up to 10 seconds. An unreachable hub must be retried
 * after 2 and then 4 seconds, while a deliberate stop after registration must not reconnect.
 */
package com.ellenex.app.ui.main

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SignalRServiceTest {
    @Test
    fun anUnreachableHubIsRetriedWithGrowingDelays() {
        // The callback's five arguments are ignored; only the logs are checked.
        val service = SignalRService(RuntimeEnvironment.getApplication(), "https://localhost:9", "ALICE") { _, _, _, _, _ -> }
        service.start()
        val retries = { ShadowLog.getLogsForTag("SignalRService").map { it.msg }.filter { it.startsWith("Reconnecting") } }
        val deadline = System.currentTimeMillis() + 10_000
        while (retries().size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertEquals(
            listOf("Reconnecting in 2 seconds... (Attempt 1/10)", "Reconnecting in 4 seconds... (Attempt 2/10)"),
            retries().take(2)
        )
        service.stop()
    }

    @Test
    fun aDeliberateStopAfterRegistrationIsNotReconnected() {
        val service = SignalRService(RuntimeEnvironment.getApplication(), MainActivity.BACKEND_URL, "ALICE") { _, _, _, _, _ -> }
        val logs = { ShadowLog.getLogsForTag("SignalRService").map { it.msg } }
        val waitFor = { message: String ->
            val deadline = System.currentTimeMillis() + 10_000
            while (message !in logs() && System.currentTimeMillis() < deadline) Thread.sleep(100)
            assertTrue(message, message in logs())
        }
        service.start()
        waitFor("✅ Registration call completed")
        service.stop()
        waitFor("SignalR connection stopped")
        // 2.5 seconds exceed the first 2-second retry delay, so any reconnect scheduled by the
        // stop would have been logged by now.
        Thread.sleep(2500)
        assertEquals(1, logs().count { it.startsWith("Connecting to SignalR hub") })
        assertTrue(logs().none { it.startsWith("Reconnecting") })
    }
}
