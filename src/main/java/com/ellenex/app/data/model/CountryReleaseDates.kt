/*
 * Gson maps each country's ISO 3166-1 code to its list of release dates.
 */
package com.ellenex.app.data.model

import com.google.gson.annotations.SerializedName

data class CountryReleaseDates(
    @SerializedName("iso_3166_1") val countryCode: String,
    @SerializedName("release_dates") val releaseDates: List<ReleaseDate>
)
