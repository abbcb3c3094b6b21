package com.ellenex.app

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The update offer of the config server.
 */
data class UpdateInfo(
    @SerializedName("latest_version") val latestVersion: String,
    @SerializedName("release_notes") val releaseNotes: String,
    @SerializedName("download_url") val downloadUrl: String,
    @SerializedName("force_update") val forceUpdate: Boolean
) : Serializable {
    /** Compares dotted version numbers part by part, e.g. 1.10.0 is newer than 1.9.3. */
    fun isNewerThan(version: String): Boolean {
        val latest = latestVersion.split('.').map { it.toIntOrNull() ?: 0 }
        val current = version.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(latest.size, current.size)) {
            val difference = latest.getOrElse(i) { 0 } - current.getOrElse(i) { 0 }
            if (difference != 0) return difference > 0
        }
        return false
    }
}
