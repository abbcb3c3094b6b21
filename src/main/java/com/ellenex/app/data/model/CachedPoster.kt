/*
 * Pairs a movie with a local path; cachedAt defaults to creation time in milliseconds.
 */
package com.ellenex.app.data.model

data class CachedPoster(
    val movie: Movie,
    val localPath: String,
    val cachedAt: Long = System.currentTimeMillis(),
    var rating: String = ""
)
