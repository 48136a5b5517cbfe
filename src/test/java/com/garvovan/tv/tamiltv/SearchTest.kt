/*
 * Robolectric tests of SearchActivity's fragment over the three stored CHANNELS. Typed text gives
 * a single "TV Channels" row of matches, while empty and unmatched queries give no rows. A result
 * card opens TempPlayerActivity, and a spoken result from the speech recognizer is used as the
 * query.
 */
package com.garvovan.tv.tamiltv

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.speech.RecognizerIntent
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.SearchOrbView
import com.pixplicity.easyprefs.library.Prefs
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    /**
     * Runs before each test so both tests see the same three channels.
     */
    @Before
    fun storeChannels() {
        Prefs.putString("channels", CHANNELS)
    }

    @Test
    fun typedTextShowsMatchingChannelsThatOpenThePlayer() {
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val fragment = activity.mFragment!!
        // "SUN" matches "Sun TV" and "Sun News", so the match ignores case.
        fragment.onQueryTextChange("SUN")
        assertEquals(listOf("TV Channels" to listOf("Sun TV", "Sun News")), fragment.resultsAdapter.rows())
        fragment.onQueryTextChange("")
        assertEquals(emptyList<Any>(), fragment.resultsAdapter.rows())
        fragment.onQueryTextSubmit("nil")
        assertEquals(emptyList<Any>(), fragment.resultsAdapter.rows())

        // "news" leaves one card, Sun News. The opened Movie's id is 2, its channelID, not its
        // index 1 in the stored array.
        fragment.onQueryTextSubmit("news")
        idleUntil { activity.window.decorView.allOf(ImageCardView::class.java).isNotEmpty() }
        activity.window.decorView.allOf(ImageCardView::class.java).single().performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(TempPlayerActivity::class.java.name, started.component!!.className)
        assertEquals(2, (started.getSerializableExtra("Movie") as Movie).id)
    }

    @Test
    fun spokenTextIsSubmittedAsTheQuery() {
        // The device is made to report a microphone before the activity is built.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        activity.window.decorView.allOf(SearchOrbView::class.java).single().performClick()
        val recognizer = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.intent.action)

        val spoken = Intent().putExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("isaiaruvi"))
        // Hands back a recognizer result as if "isaiaruvi" were spoken; it must show results with
        // no typing at all.
        shadowOf(activity).receiveResult(recognizer.intent, Activity.RESULT_OK, spoken)
        assertEquals(listOf("TV Channels" to listOf("Isaiaruvi")), activity.mFragment!!.resultsAdapter.rows())
    }
}
