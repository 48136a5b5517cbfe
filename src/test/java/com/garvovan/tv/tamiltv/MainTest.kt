/*
 * Robolectric tests of MainFragment. One runs against a local ListServer and checks that the
 * fetched lists reach Prefs and the rows, that the search button works and that a Movie click
 * works. The other runs with no server and checks that a failed fetch keeps the stored channels
 * and leaves the Movies row empty.
 */
package com.garvovan.tv.tamiltv

import androidx.leanback.widget.ListRow
import com.koushikdutta.ion.Ion
import com.pixplicity.easyprefs.library.Prefs
import listserver.ListServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainTest {
    @Test
    fun fetchedListsFillPrefsAndRowsWhoseCardsOpenPlayback() {
        // Stopping the server in finally frees its port even when an assertion fails.
        val server = ListServer.start(ListServer.PORT)
        try {
            val fragment = startMain()
            assertTrue(idleUntil { Prefs.contains("channels") && Prefs.contains("movies") })
            assertEquals(listOf(
                "TV Channels" to listOf("Sun TV", "Puthiya Thalaimurai", "Isaiaruvi"),
                "Movies" to listOf("Kaadhal Kottai", "Nayakan")), fragment.adapter.rows())

            fragment.titleViewAdapter.searchAffordanceView.performClick()
            val search = shadowOf(fragment.requireActivity()).nextStartedActivity
            assertEquals(SearchActivity::class.java.name, search.component!!.className)

            val movies = fragment.adapter.get(1) as ListRow
            // Clicks the second movie card; its id of 1 is its index in the fetched array, as
            // cards() assigns it.
            fragment.onItemViewClickedListener.onItemClicked(null, movies.adapter.get(1), null, movies)
            val played = shadowOf(fragment.requireActivity()).nextStartedActivity.getSerializableExtra("Movie") as Movie
            assertEquals(listOf(1, "Nayakan", "MOVIE"), listOf(played.id, played.title, played.vtype))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun failedFetchKeepsWhatPrefsHeld() {
        Prefs.putString("channels", CHANNELS)
        val fragment = startMain()
        // Waits until Ion has no request in flight, so both failed fetches have finished before
        // the rows are checked.
        assertTrue(idleUntil { Ion.getDefault(fragment.requireContext()).getPendingRequestCount(fragment.requireContext()) == 0 })
        assertEquals(listOf(
            "TV Channels" to listOf("Sun TV", "Sun News", "Isaiaruvi"),
            "Movies" to emptyList()), fragment.adapter.rows())
        assertEquals(CHANNELS, Prefs.getString("channels", ""))
    }
}
