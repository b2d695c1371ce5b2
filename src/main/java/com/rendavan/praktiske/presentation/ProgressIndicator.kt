package com.rendavan.praktiske.presentation

/**
 * A host that can show a blocking progress indicator while its fragments work.
 */
interface ProgressIndicator {
    /**
     * Stays shown until the same host's hideBlockingProgress is called.
     */
    fun showBlockingProgress()
    fun hideBlockingProgress()
}
