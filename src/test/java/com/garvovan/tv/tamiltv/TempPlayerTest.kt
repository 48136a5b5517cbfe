/*
 * Robolectric tests of TempPlayerActivity over the stored CHANNELS. D-pad up and down and the next
 * and prev buttons step between channels, wrapping at both ends, and gaps in channelIDs are
 * crossed in array order. Pause and resume switch playWhenReady, an rtmp URL brings up the error
 * view, and MENU shows and hides the channel pad with each row's category.
 */
package com.garvovan.tv.tamiltv

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.pixplicity.easyprefs.library.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TempPlayerTest {
    @Before
    fun storeChannels() {
        Prefs.putString("channels", CHANNELS)
    }

    private fun open(channel: Movie): TempPlayerActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), TempPlayerActivity::class.java)
        return Robolectric.buildActivity(TempPlayerActivity::class.java, intent.putExtra("Movie", channel)).setup().get()
    }

    /**
     * Pairs the activity's index, which the assertions show to be the current channelID, with the
     * URI the player holds.
     */
    private fun TempPlayerActivity.playing() = index to player.currentMediaItem!!.playbackProperties!!.uri.toString()

    @Test
    fun zapsThroughChannelIdsWrappingAtBothEnds() {
        // Opening Sun News, id 2: up goes to 3, up again wraps to 1, and down wraps back to 3.
        // Next then moves from 3 to 1, and two prevs go from 1 to 3 to 2.
        val activity = open(movie(2, "Sun News", "http://localhost:9/news.m3u8"))
        activity.press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(3 to "rtmp://localhost/live/isai", activity.playing())
        activity.press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(1 to "http://localhost:9/sun.m3u8", activity.playing())
        activity.press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(3 to "rtmp://localhost/live/isai", activity.playing())
        activity.next.performClick()
        assertEquals(1, activity.index)
        activity.prev.performClick()
        activity.prev.performClick()
        assertEquals(2 to "http://localhost:9/news.m3u8", activity.playing())
    }

    @Test
    fun zapsByArrayOrderWhenChannelIdsHaveGaps() {
        // The channelIDs become 1, 20 and 7. Up from 1 goes to 20, two more ups go to 7 and then
        // 1, and down from 1 wraps to 7, the last in the array.
        Prefs.putString("channels", CHANNELS.replace("\"channelID\":2", "\"channelID\":20").replace("\"channelID\":3", "\"channelID\":7"))
        val activity = open(movie(1, "Sun TV", "http://localhost:9/sun.m3u8"))
        activity.press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(20 to "http://localhost:9/news.m3u8", activity.playing())
        activity.press(KeyEvent.KEYCODE_DPAD_UP)
        activity.press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(1 to "http://localhost:9/sun.m3u8", activity.playing())
        activity.press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(7 to "rtmp://localhost/live/isai", activity.playing())
    }

    @Test
    fun pauseHoldsPlaybackAndResumeGoesOn() {
        val intent = Intent(RuntimeEnvironment.getApplication(), TempPlayerActivity::class.java)
            .putExtra("Movie", movie(2, "Sun News", "http://localhost:9/news.m3u8"))
        val controller = Robolectric.buildActivity(TempPlayerActivity::class.java, intent).setup().pause()
        assertFalse(controller.get().player.playWhenReady)
        val activity = controller.resume().get()
        assertTrue(activity.player.playWhenReady)
        // Zapping up from Sun News after the resume reaches Isaiaruvi, whose rtmp URL must bring
        // up the error view, so the player still reacts after the round trip.
        activity.press(KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(idleUntil { activity.playError.visibility == View.VISIBLE })
    }

    @Test
    fun rtmpChannelShowsPlayError() {
        val activity = open(movie(3, "Isaiaruvi", "rtmp://localhost/live/isai"))
        // The error view starts hidden and appears only after playback of the rtmp URL has failed,
        // which needs the looper to run.
        assertEquals(View.GONE, activity.playError.visibility)
        assertTrue(idleUntil { activity.playError.visibility == View.VISIBLE })
    }

    @Test
    fun menuTogglesChannelPad() {
        val activity = open(movie(1, "Sun TV", "http://localhost:9/sun.m3u8"))
        assertEquals(View.GONE, activity.togglePad.visibility)
        activity.press(KeyEvent.KEYCODE_MENU)
        assertEquals(View.VISIBLE, activity.togglePad.visibility)
        // The list is measured and laid out by hand so that it has child rows to read.
        activity.channelList.measure(0, 0)
        activity.channelList.layout(0, 0, 600, 1000)
        val rows = (0 until activity.channelList.childCount).map { activity.channelList.getChildAt(it) }
        // Isaiaruvi's null category is shown as "Other".
        assertEquals(
            listOf("Sun TV" to "Entertainment", "Sun News" to "News", "Isaiaruvi" to "Other"),
            rows.map { it.findViewById<TextView>(R.id.channelName).text.toString() to it.findViewById<TextView>(R.id.channelCategory).text.toString() })
        activity.press(KeyEvent.KEYCODE_MENU)
        assertEquals(View.GONE, activity.togglePad.visibility)
    }
}
