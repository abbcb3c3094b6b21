/*
 * Gson models for the current weather answer and its conditions.
 */
package com.ellenex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * OpenWeatherMap current weather answer.
 */
data class WeatherResponse(
    @SerializedName("main") val main: MainWeatherData,
    @SerializedName("weather") val weather: List<WeatherCondition>
)

data class WeatherCondition(
    @SerializedName("main") val main: String,
    @SerializedName("icon") val icon: String
) {
    /**
     * Builds the double-size icon image address from the condition's icon code.
     */
    val iconUrl: String get() = "https://openweathermap.org/img/wn/$icon@2x.png"
}
