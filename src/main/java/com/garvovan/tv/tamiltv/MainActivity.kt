package com.garvovan.tv.tamiltv

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/** The launcher: shows the channel and movie rows of MainFragment. */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores MainFragment itself, so only the first
        // creation adds one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, MainFragment())
                .commit()
        }
    }
}
