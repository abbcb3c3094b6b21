/*
 * When a fade-out ends, hides the view and restores full opacity so it is fully visible if shown
 * again.
 */
package com.ellenex.app.ui.main

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class FadeTransitionListener(private val current: View) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        current.visibility = View.INVISIBLE
        current.alpha = 1f
    }
}
