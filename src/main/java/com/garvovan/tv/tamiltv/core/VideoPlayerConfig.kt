package com.garvovan.tv.tamiltv.core

/**
 * Durations in milliseconds; the minimum buffer must not exceed the maximum, and start/resume
 * buffers stay below the maximum.
 */
object VideoPlayerConfig {
    //Minimum Video you want to buffer while Playing
    const val MIN_BUFFER_DURATION = 2000
    //Max Video you want to buffer during PlayBack
    const val MAX_BUFFER_DURATION = 5000
    //Min Video you want to buffer before start Playing it
    const val MIN_PLAYBACK_START_BUFFER = 1500
    //Min video You want to buffer when user resumes video
    const val MIN_PLAYBACK_RESUME_BUFFER = 2000
}
