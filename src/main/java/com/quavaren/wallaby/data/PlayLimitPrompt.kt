/*
 * Holds the text and play-allowed flag of a play-limit prompt.
 */
package com.quavaren.wallaby.data

data class PlayLimitPrompt(
    val message: String,
    val signUpButton: String,
    val skipButton: String,
    val isPlayAllowed: Boolean,
)
