package com.ellenex.app.data.model

/**
 * A movie result of TMDB find; the names are TMDB's keys.
 */
data class TmdbMovie(
    val poster_path: String?,
    val release_date: String?
)
