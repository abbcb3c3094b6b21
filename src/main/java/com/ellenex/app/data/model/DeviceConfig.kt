/*
 * Per-device display settings read from JSON with Gson, where each SerializedName gives the
 * snake_case key its property binds to.
 */
package com.ellenex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only deviceId and flipRotation must be passed when building one in code; the rest have defaults,
 * such as ratings G, PG and PG-13.
 */
data class DeviceConfig(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("flip_rotation") val flipRotation: Boolean,
    @SerializedName("allowed_ratings") val allowedRatings: List<String> = listOf("G", "PG", "PG-13"),
    @SerializedName("display_duration") val displayDuration: Int = 30,
    @SerializedName("transition_effect") val transitionEffect: String = "fade",
    @SerializedName("top_message") val topMessage: TopMessage = TopMessage(),
    @SerializedName("bottom_message") val bottomMessage: BottomMessage = BottomMessage(),
    @SerializedName("weather_location") val weatherLocation: String = "",
    @SerializedName("refresh_interval") val refreshInterval: Int = 60
)
