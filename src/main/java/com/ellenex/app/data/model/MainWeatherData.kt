/*
 * Gson model of main weather readings, holding temperature, felt, minimum and maximum temperature
 * as doubles and humidity as an integer.
 */
package com.ellenex.app.data.model

import com.google.gson.annotations.SerializedName

data class MainWeatherData(
    @SerializedName("temp") val temp: Double,
    @SerializedName("feels_like") val feelsLike: Double,
    @SerializedName("temp_min") val tempMin: Double,
    @SerializedName("temp_max") val tempMax: Double,
    @SerializedName("humidity") val humidity: Int
)
