/*
 * A TMDB discover movie, with its year and poster address derived from it.
 */
package com.ellenex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * A movie from TMDB discover.
 */
data class Movie(
    @SerializedName("title") val title: String,
    @SerializedName("poster_path") val posterPath: String?,
    @SerializedName("release_date") val releaseDate: String?
) {
    /**
     * The first four characters of the date, e.g. 2019-05-30 gives 2019; a null date gives an
     * empty string.
     */
    val releaseYear: String get() = releaseDate?.take(4) ?: ""

    fun getPosterUrl(size: String): String? = posterPath?.let { "https://image.tmdb.org/t/p/$size$it" }
}
