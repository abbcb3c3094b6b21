/*
 * Gson model of image settings: plain and secure base URLs plus a list of poster size names.
 */
package com.ellenex.app.data.model

import com.google.gson.annotations.SerializedName

data class ImageConfiguration(
    @SerializedName("base_url") val baseUrl: String,
    @SerializedName("secure_base_url") val secureBaseUrl: String,
    @SerializedName("poster_sizes") val posterSizes: List<String>
)
