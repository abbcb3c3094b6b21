package com.ellenex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Message shown above the poster.
 */
data class TopMessage(
    @SerializedName("text") val text: String = "COMING SOON",
    @SerializedName("size") val size: String = "large",
    @SerializedName("color") val color: String = "#FFFFFF",
    @SerializedName("background_color") val backgroundColor: String = "#000000"
)
