package com.garvovan.tv.tamiltv

import android.os.Bundle
import android.view.KeyEvent
import androidx.fragment.app.FragmentActivity

/**
 * Hosts PlaybackVideoFragment, which reads the Movie from this activity's "Movie" extra. The
 * remote's media keys step through the fragment's playlist or seek within the movie.
 */
class PlaybackActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, PlaybackVideoFragment())
                .commit()
        }
    }

    /** Media keys go to the fragment before the controls see them, so each one always works. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val fragment = supportFragmentManager.findFragmentById(android.R.id.content) as PlaybackVideoFragment
        val action = when (event.keyCode) {
            KeyEvent.KEYCODE_MEDIA_NEXT -> fragment::skipToNext
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> fragment::skipToPrevious
            KeyEvent.KEYCODE_MEDIA_REWIND -> fragment::rewind
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> fragment::fastForward
            else -> return super.dispatchKeyEvent(event)
        }
        // Down and up are both consumed, but only down acts, so one press moves once; a held key
        // repeats ACTION_DOWN and acts again.
        if (event.action == KeyEvent.ACTION_DOWN) action()
        return true
    }
}
