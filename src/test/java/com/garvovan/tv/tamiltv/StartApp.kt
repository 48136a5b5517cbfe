package com.garvovan.tv.tamiltv

import com.pixplicity.easyprefs.library.Prefs
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start here (see README): runs MainActivity under Robolectric against the running list
 * server and prints what its screen shows, each row's header and its cards' titles. Left out of the
 * test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val fragment = startMain()
        // Result ignored: on timeout it prints whatever Prefs held.
        idleUntil { Prefs.contains("channels") && Prefs.contains("movies") }
        for ((header, titles) in fragment.adapter.rows()) println("$header: ${titles.joinToString(", ")}")
    }
}

/**
 * Assumes MainActivity hosts exactly one fragment; setup() takes it to resumed, which starts both
 * fetches.
 */
fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    .supportFragmentManager.fragments.single() as MainFragment
