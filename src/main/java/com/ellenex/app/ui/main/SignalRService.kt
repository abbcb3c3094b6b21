/*
 * Keeps a SignalR connection to the server's /plexHub endpoint, registers the device under a
 * username and passes poster updates to a callback. start() builds a fresh connection, attaches
 * message handlers and a close handler, then connects and registers on an IO coroutine. A failed
 * connect and every close go through reconnect(), which waits with growing delays and calls
 * start() again. This repeats until stop() sets the stopped flag or the attempt limit is reached.
 * The reconnectAttempts counter and the stopped flag are shared by these coroutines and the close
 * callback.
 */
package com.ellenex.app.ui.main

import android.content.Context
import android.util.Log

import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import com.microsoft.signalr.HubConnectionState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.math.pow

class SignalRService(
    private val context: Context,
    private val serverUrl: String,
    private val plexUsername: String,
    private val onPosterUpdate: (imdbId: String, title: String?, event: String, duration: Long?, viewOffset: Long?) -> Unit
) {
    private val TAG = "SignalRService"
    private var hubConnection: HubConnection? = null
    /**
     * Raised once for each scheduled retry in reconnect(). With the cap of 10, at most ten retries
     * in a row are made before reconnecting gives up.
     */
    private var reconnectAttempts = 0
    private val maxReconnectAttempts = 10
    // Set by stop(), so neither a deliberate close nor a retry already waiting connects again.
    @Volatile private var stopped = false

    fun start() {
        stopped = false
        // Only a connection that is already up is kept. In any other state a new connection is
        // built below.
        if (hubConnection?.connectionState == HubConnectionState.CONNECTED) {
            Log.d(TAG, "Already connected")
            return
        }

        val hubUrl = "$serverUrl/plexHub"

        // Each call builds a new connection, so the handlers and close callback are attached again
        // to it.
        hubConnection = HubConnectionBuilder.create(hubUrl).build()

        hubConnection?.apply {
            // Of the payload, only five fields reach the callback. The type, year and timestamp
            // fields are read but never forwarded.
            on("UpdatePoster", { data: PosterUpdate ->
                Log.d(TAG, "🎉 RECEIVED POSTER UPDATE!")
                Log.d(TAG, "   IMDb ID: ${data.imdbId}")
                Log.d(TAG, "   Title: ${data.title}")
                onPosterUpdate(data.imdbId, data.title, data.event, data.duration, data.viewOffset)
            }, PosterUpdate::class.java)

            on("DeviceRegistered", { username: String ->
                Log.d(TAG, "✅ Server confirmed registration for: $username")
            }, String::class.java)

            on("MediaStopped", { data: MediaStoppedUpdate ->
                Log.d(TAG, "Media stopped/paused: ${data.title}")
            }, MediaStoppedUpdate::class.java)
        }

        // This also fires after stop() closes the connection, and reconnect() then returns at once
        // because stopped is already set.
        hubConnection?.onClosed { error ->
            Log.e(TAG, "Connection closed: ${error?.message}")
            reconnect()
        }

        CoroutineScope(Dispatchers.IO).launch {
            try {
                Log.d(TAG, "Connecting to SignalR hub at: $hubUrl")
                // Blocks this IO thread until the handshake finishes. A failure throws into the
                // catch below.
                hubConnection?.start()?.blockingAwait()
                Log.d(TAG, "✅ SignalR connected successfully")
                // Reset right after the handshake succeeds, so the limit counts only consecutive
                // failed connects. A failed registration below still retries with the counter at
                // zero, on a new connection.
                reconnectAttempts = 0

                Log.d(TAG, "Registering with username: $plexUsername")
                hubConnection?.invoke("RegisterDevice", plexUsername)?.blockingAwait()
                Log.d(TAG, "✅ Registration call completed")

            } catch (e: Exception) {
                Log.e(TAG, "❌ Error connecting to SignalR: ${e.message}", e)
                // A connection that is up but did not register is closed first; its close
                // handler then schedules the retry, which connects and registers again.
                if (hubConnection?.connectionState == HubConnectionState.CONNECTED) hubConnection?.stop() else reconnect()
            }
        }
    }

    /**
     * The close runs on a coroutine, so this returns before the connection is actually down.
     */
    fun stop() {
        stopped = true
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Log.d(TAG, "Stopping SignalR connection...")
                hubConnection?.stop()?.blockingAwait()
                Log.d(TAG, "SignalR connection stopped")
            } catch (e: Exception) {
                Log.e(TAG, "Error stopping SignalR: ${e.message}", e)
            }
        }
    }

    private fun reconnect() {
        if (stopped) return
        if (reconnectAttempts >= maxReconnectAttempts) {
            Log.e(TAG, "Max reconnection attempts ($maxReconnectAttempts) reached.")
            return
        }

        reconnectAttempts++
        // Exponential backoff, capped at one minute
        val delayMillis = (2.0.pow(reconnectAttempts) * 1000).toLong().coerceAtMost(60000L)

        Log.d(TAG, "Reconnecting in ${delayMillis / 1000} seconds... (Attempt $reconnectAttempts/$maxReconnectAttempts)")

        CoroutineScope(Dispatchers.IO).launch {
            delay(delayMillis)
            // Checked again because stop() may have been called while the delay was running.
            if (!stopped) start()
        }
    }

    /**
     * Shape of the UpdatePoster message. Only event and imdbId are non-nullable.
     */
    data class PosterUpdate(
        val event: String,
        val imdbId: String,
        val title: String?,
        val type: String?,
        val year: Int?,
        val duration: Long?,
        val viewOffset: Long?,
        val timestamp: String?
    )

    /**
     * Payload of the MediaStopped message. The handler logs only its title.
     */
    data class MediaStoppedUpdate(
        val event: String,
        val title: String?,
        val timestamp: String?
    )
}
