/*
 * Holds the bottom banner settings, with Gson mapping snake_case JSON keys onto these fields.
 */
package com.ellenex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so callers can pass only the values that differ, as getDefaultConfig
 * does.
 */
data class BottomMessage(
    @SerializedName("type") val type: String = "clock",
    @SerializedName("text") val text: String = "",
    @SerializedName("elements") val elements: List<String> = listOf("clock"),
    @SerializedName("clock_format") val clockFormat: String = "12h",
    @SerializedName("date_format") val dateFormat: String = "MMMM d, yyyy",
    @SerializedName("temperature_unit") val temperatureUnit: String = "F",
    @SerializedName("color") val color: String = "#FFFFFF",
    @SerializedName("background_color") val backgroundColor: String = "#000000"
)
