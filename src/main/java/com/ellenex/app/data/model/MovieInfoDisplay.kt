/*
 * Display strings for a movie's title, year and rating.
 */
package com.ellenex.app.data.model

data class MovieInfoDisplay(
    val title: String,
    val year: String,
    val rating: String
)
