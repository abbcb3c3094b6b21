package com.ellenex.app.data.model

/**
 * Content for bottom banner
 */
data class BottomContent(
    val time: String = "",
    val date: String = "",
    val weather: WeatherDisplay? = null,
    val movieInfo: MovieInfoDisplay? = null,
    val staticText: String = ""
)
