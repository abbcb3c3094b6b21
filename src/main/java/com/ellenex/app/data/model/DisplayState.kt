package com.ellenex.app.data.model

/**
 * Holder for the dynamic display state: current poster, messages, loading/error state
 * and transition effect.
 */
data class DisplayState(
    val currentPoster: CachedPoster? = null,
    val topMessage: TopMessage = TopMessage(),
    val bottomContent: BottomContent = BottomContent(),
    val isLoading: Boolean = true,
    val error: String? = null,
    val transitionEffect: String = "fade"
)
