/*
 * Plays live TV channels in a full-screen ExoPlayer and lets the remote step through a channel
 * list stored as JSON in Prefs under "channels". onCreate takes the starting Movie from the
 * Intent, builds the player with a custom load control, starts that Movie's URL and fills the side
 * list. Each channel change, from the prev/next buttons or D-pad up/down, re-reads the JSON array
 * and moves index to the neighbouring channelID. playIndex then looks that ID up again and hands
 * its url to play, which picks a media source type from the URI. The player pauses and resumes
 * with the activity and is released in onDestroy, and playback errors show the playError view
 * until the next play hides it.
 */
package com.garvovan.tv.tamiltv

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSourceFactory
import com.google.android.exoplayer2.source.BaseMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.Log
import com.google.android.exoplayer2.util.Util
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.koushikdutta.ion.Ion
import com.pixplicity.easyprefs.library.Prefs
import com.garvovan.tv.tamiltv.core.VideoPlayerConfig
import com.garvovan.tv.tamiltv.core.hide
import com.garvovan.tv.tamiltv.core.show

import net.idik.lib.slimadapter.SlimAdapter

/**
 * Holds the channelID of the channel now playing, not a list position. next() and prev() step to
 * the neighbouring entry of the stored channel array and take its channelID.
 */
class TempPlayerActivity : Activity() {
    /**
     * The channel the Intent opened with; it is read only in onCreate.
     */
    private var mVideo: Movie? = null
    /**
     * The initial 1 is replaced in onCreate by the Movie's id, so next() and prev() start from the
     * channel the Intent opened.
     */
    var index = 1
    lateinit var player: SimpleExoPlayer
    lateinit var appPlayer: PlayerView
    lateinit var prev: ImageButton
    lateinit var next: ImageButton
    lateinit var playError: RelativeLayout
    lateinit var togglePad: RelativeLayout
    lateinit var channelList: RecyclerView
    /**
     * Starts false, so the first MENU press shows the pad and the next one hides it.
     */
    var toggleVisible = false
    var fIndex = 0
    /**
     * Shows the error overlay on any playback error; play() hides it again when the next stream
     * starts, so the overlay stays only until a channel change.
     */
    private val errorListener = object : Player.EventListener {
        override fun onPlayerError(error: ExoPlaybackException) {
            playError.show()
        }
    }
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.player_view_act)
        appPlayer = findViewById(R.id.appPlayer)
        prev = findViewById(R.id.exo_prev)
        next = findViewById(R.id.exo_next)
        playError = findViewById(R.id.playError)
        togglePad = findViewById(R.id.togglePad)
        channelList = findViewById(R.id.channelList)
        // The launching Intent must carry a Movie under "Movie"; its id becomes the current
        // channelID and its videoUrl the first stream.
        mVideo = intent?.getSerializableExtra("Movie") as Movie
        index = mVideo!!.id
        // A small buffer for faster channel switching, with the durations of VideoPlayerConfig.
        val loadControl = DefaultLoadControl.Builder()
            .setAllocator(DefaultAllocator(true, 16))
            .setBufferDurationsMs(
                VideoPlayerConfig.MIN_BUFFER_DURATION,
                VideoPlayerConfig.MAX_BUFFER_DURATION,
                VideoPlayerConfig.MIN_PLAYBACK_START_BUFFER,
                VideoPlayerConfig.MIN_PLAYBACK_RESUME_BUFFER
            )
            .setTargetBufferBytes(C.LENGTH_UNSET)
            .setPrioritizeTimeOverSizeThresholds(true).build()
        val trackSelector: TrackSelector = DefaultTrackSelector(applicationContext)
        player = SimpleExoPlayer.Builder(applicationContext)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .build()
        // Binding the player to the view gives it the default controls, here with the
        // fast-forward, rewind, shuffle and multi-window time bar buttons hidden.
        appPlayer.player = player
        appPlayer.setShowFastForwardButton(false)
        appPlayer.setShowRewindButton(false)
        appPlayer.setShowShuffleButton(false)
        appPlayer.setShowMultiWindowTimeBar(false)
        // The first stream starts loading before setUpRV builds the channel list.
        play(mVideo?.videoUrl!!)
        prev.setOnClickListener { v ->
            prev()
        }
        next.setOnClickListener { v -> next() }
        setUpRV()
    }
    /**
     * Binds each CList to rv_item with its name, its category (empty text if null) and a logo
     * loaded by Ion. The data comes from the same "channels" JSON that next(), prev() and
     * playIndex read, so list order matches the channel stepping order.
     */
    fun setUpRV() {
        channelList.layoutManager = LinearLayoutManager(this)
        val channels = SlimAdapter.create().register<CList>(
            R.layout.rv_item
        ) { data, injector ->
            injector.text(R.id.channelName, data.channelName)
            injector.text(R.id.channelCategory, data.channelCategory ?: "")
            Ion.with(applicationContext).load(data.channelLogo)
                .intoImageView(injector.findViewById<ImageView>(R.id.channelLogo))
        }
            .attachTo(channelList)
        // An absent preference gives "[]", which yields an empty list here.
        val jArray = JsonParser().parse(Prefs.getString("channels", "[]")).asJsonArray
        channels.updateData(jArray.map { jsonElement: JsonElement ->
            val channelID = jsonElement.asJsonObject["channelID"].asInt
            val channelName = jsonElement.asJsonObject["name"].asString
            // A JSON null category shows as "Other", and a null logo falls back to a fixed image
            // URL.
            val channelCategory = if (jsonElement.asJsonObject["category"].isJsonNull)
                "Other"
            else
                jsonElement.asJsonObject["category"].asString
            val channelLogo = if (jsonElement.asJsonObject["logo"].isJsonNull)
                "https://images-platform.99static.com//x3YrJa0EKrvFuLDBWRMILe4Uq08=/786x25:1301x540/fit-in/500x500/99designs-contests-attachments/38/38972/attachment_38972175"
            else
                jsonElement.asJsonObject["logo"].asString
            val videoUrl = jsonElement.asJsonObject["url"].asString
            // CList takes the logo before the url, and the category last.
            CList(channelID, channelName, channelLogo, videoUrl,channelCategory)
        })

    }
    /**
     * Wraps past the last entry back to the first. With 5 channels, the 5th entry's position 5
     * becomes 6, which is above 5, so it plays the first entry.
     */
    fun next() {
        // The array is parsed fresh on each press, so changes to the stored channels take effect
        // at once. An index not in the array gives -1 + 2 = 1, which plays the first entry.
        val jArray = JsonParser().parse(Prefs.getString("channels", "[]")).asJsonArray
        Log.i("AAACTION", "next")
        // The 1-based position of the entry after the one whose channelID is index.
        val position = jArray.indexOfFirst { it.asJsonObject["channelID"].asInt == index } + 2
        // With an empty array there is no first entry, and reading it throws.
        if (position > jArray.size()) {
            index = jArray[0].asJsonObject["channelID"].asInt
            playIndex(index)
        } else {
            index = jArray[position - 1].asJsonObject["channelID"].asInt
            playIndex(index)
        }
    }


    /**
     * Wraps below the first entry to the last. With 5 channels, position 1 becomes 0 and then 5.
     */
    private fun prev() {
        val jArray = JsonParser().parse(Prefs.getString("channels", "[]")).asJsonArray
        // The 1-based position of the entry before the one whose channelID is index.
        val position = jArray.indexOfFirst { it.asJsonObject["channelID"].asInt == index }
        // Both the first entry (0) and an index that is not found (-1) wrap to the last entry;
        // with an empty array, reading index -1 throws.
        if (position <= 0) {
            index = jArray[jArray.size() - 1].asJsonObject["channelID"].asInt
            playIndex(index)
        } else {
            index = jArray[position - 1].asJsonObject["channelID"].asInt
            playIndex(index)
        }
    }

    /**
     * Looks up by channelID equal to idx, not by array position. next() and prev() only pass IDs
     * that the array holds.
     */
    private fun playIndex(idx: Int) {
        val jArray = JsonParser().parse(Prefs.getString("channels", "[]")).asJsonArray
        // With no matching channelID the !! throws.
        val obj: JsonObject = jArray.firstOrNull { jsonElement: JsonElement? ->
            jsonElement!!.asJsonObject["channelID"].asInt == idx
        }!!.asJsonObject
        // Stopping first ends the old stream before play() swaps in the new media source.
        player.stop()
        val videoUrl = obj["url"].asString
        play(videoUrl)
    }

    /**
     * Stops before releasing; a released player cannot be used again, so this is called only from
     * onDestroy.
     */
    private fun releasePlayer() {
        if (player != null) {
            player.stop()
            player.release()
        }
    }

    override fun onDestroy() {
        releasePlayer()
        super.onDestroy()
    }

    // onDestroy releases the player; a pause only holds playback until the screen resumes.
    override fun onPause() {
        player.playWhenReady = false
        super.onPause()
    }

    /**
     * Also runs right after onCreate, where play() has already set playWhenReady.
     */
    override fun onResume() {
        super.onResume()
        player.playWhenReady = true
    }

    /**
     * Builds a new factory on each call, so the DASH and SS branches get two separate ones.
     * Cross-protocol redirects let an http URL redirect to https and back, and the user agent is
     * built from the app context and "TamilTV".
     */
    private fun buildDataSourceFactory(): DataSource.Factory {
        return DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setUserAgent(
                Util.getUserAgent(
                    applicationContext, "TamilTV"
                )
            )
    }

    /**
     * play() always passes an empty fileName, so the type is inferred from the URI itself, mainly
     * from its extension: .mpd gives DASH, .m3u8 gives HLS and .ism gives SmoothStreaming.
     */
    private fun buildMediaSource(uri: Uri, fileName: String): BaseMediaSource {
        val type: Int = if (TextUtils.isEmpty(fileName)) {
            Util.inferContentType(uri)
        } else {
            Util.inferContentType(".$fileName")
        }
        Log.i("AAction", type.toString())
        return if (type == C.TYPE_DASH) {
            Log.i("AAction", "Dash")
            DashMediaSource.Factory(
                DefaultDashChunkSource.Factory(buildDataSourceFactory()),
                buildDataSourceFactory()
            ).createMediaSource(MediaItem.fromUri(uri))
        } else if (type == C.TYPE_SS) {
            Log.i("AAction", "SS")
            SsMediaSource.Factory(
                DefaultSsChunkSource.Factory(buildDataSourceFactory()),
                buildDataSourceFactory()
            ).createMediaSource(MediaItem.fromUri(uri))
        } else if (type == C.TYPE_HLS) {
            Log.i("AAction", "HLS")
            HlsMediaSource.Factory(buildDataSourceFactory())
                .createMediaSource(MediaItem.fromUri(uri))
        } else if (type == C.TYPE_RTSP) {
            // A URI inferred as RTSP is read through the RTMP data source inside a progressive
            // source.
            Log.i("AAction", "RTMP")
            val rtmpDataSourceFactory = RtmpDataSourceFactory()
            ProgressiveMediaSource.Factory(rtmpDataSourceFactory).createMediaSource(
                MediaItem.fromUri(
                    uri
                )
            )
        } else {
            // Unrecognised type: http streams are treated as HLS, rtmp via the RTMP factory
            Log.i("AAction", "PG")
            if (uri.toString().startsWith("http")) {
                HlsMediaSource.Factory(buildDataSourceFactory())
                    .createMediaSource(MediaItem.fromUri(uri))
            } else {
                if (uri.toString().startsWith("rtmp")) {
                    val rtmpDataSourceFactory = RtmpDataSourceFactory()
                    return ProgressiveMediaSource.Factory(rtmpDataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(uri))
                }
                // Any other scheme, such as a file path, is read as a progressive stream through
                // the HTTP data source factory.
                ProgressiveMediaSource.Factory(buildDataSourceFactory())
                    .createMediaSource(MediaItem.fromUri(uri))
            }
        }
    }
    /**
     * Each call replaces the player's media source, so it serves both the first channel and every
     * switch. It hides the error overlay before loading so that an old error does not stay over
     * the new stream.
     */
    fun play(url: String) {
        playError.hide()
        val uri = Uri.parse(url)
        val mediaSource =
            buildMediaSource(uri, "")
        Log.i("AAACTION", "new play")
        Log.i("AAACTION", url)
        // Fills the view with the video, cropping the edges where the aspect ratios differ.
        player.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
        player.setMediaSource(mediaSource)
        player.prepare()
        player.playWhenReady = true
        // The player holds a listener once, so repeated plays leave a single one.
        player.addListener(errorListener)
    }
    /**
     * Focus moves to the list only when the pad opens; hiding it leaves focus where it is.
     */
    private fun toggleChannelPad() {
        if(toggleVisible){
            toggleVisible = false
            togglePad.hide()
        }else{
            toggleVisible = true
            togglePad.show()
            channelList.requestFocus()
        }

    }

    /**
     * Up steps to the next channel and down to the previous one. The result of super is returned
     * for every key, so the handled keys still get the default processing as well.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            Log.i("KEYPRESS", "UP")
            next()
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            Log.i("KEYPRESS", "DOWN")
            prev()
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleChannelPad()
        }
        return super.onKeyDown(keyCode, event)
    }

}
