/*
 * Robolectric tests of PlaybackActivity, reached through extension properties. The fragment is the
 * activity's only one, the controls row is the first item of the fragment's adapter, and that
 * row's item is the VideoPlayerGlue. The tests cover a movie's related row and card click,
 * playlist wrap-around and seeking. They also open a channel on API 23 across a pause and resume,
 * and check a live channel's reduced controls.
 */
package com.garvovan.tv.tamiltv

import android.content.Intent
import android.view.KeyEvent
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.PlaybackControlsRow
import com.garvovan.tv.tamiltv.core.VideoPlayerGlue
import com.google.android.exoplayer2.util.Util
import com.pixplicity.easyprefs.library.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private fun open(item: Movie): PlaybackActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), PlaybackActivity::class.java).putExtra("Movie", item)
        return Robolectric.buildActivity(PlaybackActivity::class.java, intent).setup().get()
    }

    private val PlaybackActivity.fragment get() = supportFragmentManager.fragments.single() as PlaybackVideoFragment
    private val PlaybackActivity.controls get() = fragment.adapter.get(0) as PlaybackControlsRow
    private val PlaybackActivity.glue get() = controls.item as VideoPlayerGlue

    @Test
    fun movieStepsThroughItsPlaylistAndSeeks() {
        // Three movies are stored so the playlist wraps. Opened at index 1, next goes to Third,
        // next again wraps to First, and previous wraps back to Third.
        Prefs.putString("movies", """[
            {"title":"First","description":"one","year":"1990","logo":null,"url":"http://localhost:9/1.mp4"},
            {"title":"Second","description":"two","year":"1991","logo":null,"url":"http://localhost:9/2.mp4"},
            {"title":"Third","description":"three","year":"1992","logo":"http://localhost:9/3.png","url":"http://localhost:9/3.mp4"}]""")
        val activity = open(movie(1, "Second", "http://localhost:9/2.mp4", "MOVIE"))
        assertEquals("Second", activity.glue.title)
        // A movie gets all four primary actions, unlike the live channel in the last test.
        assertEquals(4, activity.controls.primaryActionsAdapter.size())
        val related = activity.fragment.adapter.get(1) as ListRow
        assertEquals("Related", related.headerItem.name)
        assertEquals(listOf("First 1990", "Second 1991", "Third 1992"),
            (0 until related.adapter.size()).map { (related.adapter.get(it) as Movie).studio })

        // Cards exist only after the main looper has run, so the test idles before searching the
        // view tree.
        idleUntil { activity.window.decorView.allOf(ImageCardView::class.java).isNotEmpty() }
        // The first card is First; clicking it starts another PlaybackActivity carrying that
        // Movie.
        activity.window.decorView.allOf(ImageCardView::class.java).first().performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PlaybackActivity::class.java.name, started.component!!.className)
        assertEquals("First", (started.getSerializableExtra("Movie") as Movie).title)

        activity.press(KeyEvent.KEYCODE_MEDIA_NEXT)
        assertEquals("Third", activity.glue.title)
        activity.press(KeyEvent.KEYCODE_MEDIA_NEXT)
        assertEquals("First", activity.glue.title)
        activity.press(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        assertEquals("Third", activity.glue.title)

        activity.press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        // A fast forward moves one 10000 ms step from position 0. The first rewind returns to 0,
        // and the second reaches -10000, which seekBy clamps to 0.
        assertEquals(10000, activity.glue.currentPosition)
        activity.press(KeyEvent.KEYCODE_MEDIA_REWIND)
        activity.press(KeyEvent.KEYCODE_MEDIA_REWIND)
        assertEquals(0, activity.glue.currentPosition)

    }

    /** ExoPlayer's Util is instrumented so that its SDK_INT can stand for an API 23 device. */
    @Test
    @Config(instrumentedPackages = ["com.google.android.exoplayer2.util"])
    fun opensAndResumesOnApi23() {
        Prefs.putString("channels", CHANNELS)
        // SDK_INT is static, so the finally block restores it; otherwise later tests would keep
        // seeing 23.
        ReflectionHelpers.setStaticField(Util::class.java, "SDK_INT", 23)
        try {
            val intent = Intent(RuntimeEnvironment.getApplication(), PlaybackActivity::class.java)
                .putExtra("Movie", movie(1, "Sun News", "http://localhost:9/news.m3u8"))
            // pause() then resume() checks that the rows and controls still work after a lifecycle
            // round trip.
            val activity = Robolectric.buildActivity(PlaybackActivity::class.java, intent).setup().pause().resume().get()
            assertEquals("Related", (activity.fragment.adapter.get(1) as ListRow).headerItem.name)
            // The id 1 is taken as the position in the stored list, which is Sun News, so next
            // gives the third channel, Isaiaruvi.
            activity.press(KeyEvent.KEYCODE_MEDIA_NEXT)
            assertEquals("Isaiaruvi", activity.glue.title)
        } finally {
            ReflectionHelpers.setStaticField(Util::class.java, "SDK_INT", android.os.Build.VERSION.SDK_INT)
        }
    }

    @Test
    fun liveChannelHasOnlySkipActionsAndNoSeeking() {
        Prefs.putString("channels", CHANNELS)
        val activity = open(movie(0, "Sun TV", "http://localhost:9/sun.m3u8"))
        val actions = activity.controls.primaryActionsAdapter
        assertEquals(listOf(PlaybackControlsRow.SkipPreviousAction::class.java, PlaybackControlsRow.SkipNextAction::class.java),
            (0 until actions.size()).map { actions.get(it).javaClass })
        assertFalse(activity.glue.isSeekEnabled)
        // Previous from the first channel, id 0, wraps to the last one.
        activity.press(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        assertEquals("Isaiaruvi", activity.glue.title)
    }
}
