/*
 * Weather strings for display: temperature, condition and icon address.
 */
package com.ellenex.app.data.model

data class WeatherDisplay(
    val temperature: String,
    val condition: String,
    val iconUrl: String
)
