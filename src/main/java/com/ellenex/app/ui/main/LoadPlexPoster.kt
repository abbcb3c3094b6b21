/*
 * Starts a Glide load of a movie's poster into the primary image view, fills in the release year
 * label and marks the poster as loaded.
 */
package com.ellenex.app.ui.main

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.Rotate
import com.ellenex.app.data.model.TmdbMovie

import timber.log.Timber

fun loadPlexPoster(activity: MainActivity, plexMovie: TmdbMovie?) {
    val url = "https://image.tmdb.org/t/p/original${plexMovie?.poster_path}"

    Glide.with(activity)
        .load(url)
        .transform(Rotate(270))
        .into(activity.binding.posterImagePrimary)

    val formattedYear = activity.reformatDateToLongMonthYear(plexMovie?.release_date.toString(), "yyyy-MM-dd")
    activity.binding.releaseyearText.text = "Released: $formattedYear"

    Timber.d("Poster loaded: $url")
    // Set once the load is requested; Glide finishes asynchronously, so the image may not be shown
    // yet.
    plexPosterLoaded = true
}
