/*
 * Gson model that pairs a certification with its release date string.
 */
package com.ellenex.app.data.model

import com.google.gson.annotations.SerializedName

data class ReleaseDate(
    @SerializedName("certification") val certification: String,
    @SerializedName("release_date") val releaseDate: String
)
