package com.rendavan.praktiske

/**
 * The build's settings, which the Android build would generate.
 */
object BuildConfig {
    /**
     * Compile-time constants, so each use takes in the value when built.
     */
    const val MAX_ARTICLES_TO_VIEW_BEFORE_PURCHASE = 10
    const val DISPLAY_ILLUSTRATIONS = true
    const val DISPLAY_VIDEOS = true
}
