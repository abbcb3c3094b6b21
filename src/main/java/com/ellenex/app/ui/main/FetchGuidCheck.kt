/*
 * Sends a blocking GET for the given GUID and returns the body text, or "Error: <code>" for any
 * non-200 status. Android forbids this on the main thread.
 */
package com.ellenex.app.ui.main

import java.net.HttpURLConnection
import java.net.URL

fun fetchGuidCheck(guid: String): String {
    val url = URL("https://api.reelstand.example/api/guidcheck/$guid")
    val connection = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        connectTimeout = 5000
        readTimeout = 5000
    }

    return try {
        // Reading responseCode sends the request; timeouts or I/O errors throw here, propagate to
        // the caller and still reach the finally block.
        val responseCode = connection.responseCode
        if (responseCode == HttpURLConnection.HTTP_OK) {
            connection.inputStream.bufferedReader().readText()
        } else {
            "Error: $responseCode"
        }
    } finally {
        connection.disconnect()
    }
}
