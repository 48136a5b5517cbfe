/*
 * Plays a Movie passed in the launching intent through an ExoPlayer driven by a Leanback glue, and
 * lists other titles of the same kind in a row under the controls. onCreate reads the intent,
 * builds the player, rebuilds a Playlist and a card adapter from the JSON saved in Prefs under
 * "channels" or "movies", and then installs a rows adapter holding the controls row and the
 * related row. Previous and next actions from the glue call play, which stops the player, retitles
 * the glue and lets prepareMedia pick an RTMP, HLS or progressive source. Lifecycle callbacks
 * pause and release the player, and onResume rebuilds it once released.
 */
package com.garvovan.tv.tamiltv

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.leanback.app.VideoSupportFragment
import androidx.leanback.app.VideoSupportFragmentGlueHost
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import com.flurry.android.FlurryAgent
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.leanback.LeanbackPlayerAdapter
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSourceFactory
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory
import com.google.android.exoplayer2.source.BaseMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory
import com.google.android.exoplayer2.source.hls.HlsExtractorFactory
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelector
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.Log
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener
import com.google.gson.JsonParser
import com.pixplicity.easyprefs.library.Prefs
import com.garvovan.tv.tamiltv.core.Playlist
import com.garvovan.tv.tamiltv.core.VideoPlayerGlue

/** Handles video playback with media controls.  */
class PlaybackVideoFragment : VideoSupportFragment() {
    /**
     * Progress update period handed to LeanbackPlayerAdapter, which takes it in milliseconds.
     */
    private val UPDATE_DELAY = 16
    private  var mTrackSelector: TrackSelector? = null
    private var mPlayer: SimpleExoPlayer? = null
    private var mPlayerAdapter: LeanbackPlayerAdapter? = null
    private var mPlayerGlue: VideoPlayerGlue? = null
    /**
     * The title this screen was opened for; its vtype picks which saved list fills the playlist,
     * and prepareMedia reads it again to decide how each URL is loaded.
     */
    private  var mVideo: Movie? = null
    private lateinit var cardPresenter: CardPresenter


    /**
     * playList and listRowAdapter are filled in the same loop and the same order, so a title's
     * playlist position matches its position in the related row.
     */
    private var playList: Playlist? = null
    private var listRowAdapter: ArrayObjectAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Requires the launching intent to carry a Movie under "Movie"; the non-null cast throws
        // if the extra is absent.
        mVideo =
            activity?.intent?.getSerializableExtra("Movie") as Movie
        // The player is built here on every API so the related row below can read mPlayerGlue.
        initializePlayer()
        val params = HashMap<String, String>()
        params["title"] = mVideo!!.title!!
        FlurryAgent.logEvent("Watch", params)

        playList = Playlist()
        cardPresenter = CardPresenter()
        listRowAdapter = ArrayObjectAdapter(cardPresenter)
        // The match ignores case, so "live" or "Live" also selects the channel list; a vtype
        // matching neither branch leaves the playlist and the related row empty.
        if(mVideo!!.vtype.equals("LIVE",true)){
            // Prefs stores the list as a JSON array string, and the "[]" default gives zero
            // iterations when nothing was saved. Each element needs "name", "url" and a "logo"
            // key, because Gson's get returns null for a missing key and the next call on it
            // throws.
            val jsonArray = JsonParser().parse(Prefs.getString("channels","[]")).asJsonArray
            for ((index,element) in jsonArray.withIndex()) {
                val item = element.asJsonObject
                val movie = Movie()
                // The id is the element's index in the saved array, e.g. the third channel gets id
                // 2; the opened title's id is later passed to setCurrentPosition.
                movie.id = index
                movie.title = item.get("name").asString
                movie.description = item.get("name").asString
                movie.studio = item.get("name").asString
                // A JSON null logo falls back to a fixed image URL.
                movie.cardImageUrl =
                    if (item.get("logo").isJsonNull){
                        "https://images-platform.99static.com//x3YrJa0EKrvFuLDBWRMILe4Uq08=/786x25:1301x540/fit-in/500x500/99designs-contests-attachments/38/38972/attachment_38972175"
                    }else{
                        item.get("logo").asString
                    }
                movie.backgroundImageUrl = "http://i.stack.imgur.com/vhoa0.jpg"
                movie.videoUrl = item.get("url").asString
                movie.vtype = "LIVE"
                playList!!.add(movie)
                listRowAdapter!!.add(movie)
            }
        } // end of live
        if(mVideo!!.vtype.equals("MOVIE",true)){
            // Movie entries also need "title", "description" and "year"; studio joins title and
            // year with a space, e.g. title "X" and year "1992" give "X 1992".
            val jsonArray = JsonParser().parse(Prefs.getString("movies","[]")).asJsonArray
            for ((index,element) in jsonArray.withIndex()) {
                val item = element.asJsonObject
                val movie = Movie()
                movie.id = index
                movie.title = item.get("title").asString
                movie.description = item.get("description").asString
                movie.studio = "${item.get("title").asString} ${ item.get("year").asString}"
                movie.cardImageUrl =
                    if (item.get("logo").isJsonNull){
                        "https://images-platform.99static.com//x3YrJa0EKrvFuLDBWRMILe4Uq08=/786x25:1301x540/fit-in/500x500/99designs-contests-attachments/38/38972/attachment_38972175"
                    }else{
                        item.get("logo").asString
                    }
                movie.backgroundImageUrl = "http://i.stack.imgur.com/vhoa0.jpg"
                movie.videoUrl = item.get("url").asString
                movie.vtype = "MOVIE"
                playList!!.add(movie)
                listRowAdapter!!.add(movie)
            }
        } // end of movies
        // Puts the playlist on the opened title so the first next or previous moves relative to
        // it.
        playList!!.setCurrentPosition(mVideo!!.id)

        // Must run after initializePlayer, since the rows adapter is built from mPlayerGlue's
        // controls row and presenter.
        adapter = initializeRelatedVideosRow()
    }

    private fun initializeRelatedVideosRow(): ArrayObjectAdapter {
        /*
         * To add a new row to the page, first create an ArrayObjectAdapter with a
         * ClassPresenterSelector that determines what View will be used to present
         * each item.
         */
        val rowsAdapter = ArrayObjectAdapter(ClassPresenterSelector().apply {
            // Maps the glue's controls-row class to its playback presenter so that row renders as
            // transport controls, while ListRow items get the ordinary card row.
            addClassPresenter(
                mPlayerGlue!!.controlsRow.javaClass,
                mPlayerGlue!!.playbackRowPresenter
            )
            addClassPresenter(ListRow::class.java, ListRowPresenter())
        })
        rowsAdapter.add(mPlayerGlue!!.controlsRow)

        /* To add a row to this adapter, prepare the object you want displayed in
         * our case, a ListRow, prepare the UI element (HeaderItem) to display
         * for the row and then associate the two (i.e. add the configured
         * ListRow onto the ArrayObjectAdapter).
         *
         * Once you have your ArrayObjectAdapter configured with your rows, you can
         * set it as the adapter that the current Fragment should use for display.
         */
        val header = HeaderItem("Related")
        // Reuses the listRowAdapter filled in onCreate, so the related row shows the same titles
        // as the playlist.
        rowsAdapter.add(ListRow(header, listRowAdapter))
        // Clicking a related card opens a new PlaybackActivity with that Movie as the "Movie"
        // extra, which onCreate here reads; clicks on anything that is not a Movie do nothing.
        setOnItemViewClickedListener { itemViewHolder, item, rowViewHolder, row ->
            if(item is Movie){
                val intent = Intent(requireActivity(),PlaybackActivity::class.java)
                intent.putExtra("Movie",item)
                startActivity(intent)
            }
        }

        return rowsAdapter
    }

    override fun onResume() {
        super.onResume()
        // onStop (API 24+) or onPause (API 23 and below) releases the player, so a later onResume
        // finds mPlayer null and rebuilds it; the first onResume keeps the one built in onCreate.
        if (mPlayer == null) {
            initializePlayer()
        }
    }

    override fun onPause() {
        super.onPause()

        // The ?. covers a glue already set to null by releasePlayer.
        if (mPlayerGlue?.isPlaying() == true) {
            mPlayerGlue!!.pause();
        }
        // On API 23 and below the player is released on pause, above that in onStop, so only one
        // of the two callbacks releases it.
        if (Util.SDK_INT <= 23) {
            releasePlayer()
        }
    }

    override fun onStop() {
        super.onStop()
        if (Util.SDK_INT > 23) {
            releasePlayer()
        }
    }

    private fun initializePlayer() {
        val loadControl: LoadControl = DefaultLoadControl.Builder().build()
        val trackSelector: TrackSelector = DefaultTrackSelector(requireActivity().applicationContext)
        mPlayer = SimpleExoPlayer.Builder(requireActivity().applicationContext)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .build();

        mPlayerAdapter = LeanbackPlayerAdapter(requireActivity(), mPlayer!!, UPDATE_DELAY)
        // Action ids passed to VideoPlayerGlue; live streams get a reduced set
        mPlayerGlue = VideoPlayerGlue(getActivity(), mPlayerAdapter,object :VideoPlayerGlue.OnActionClickedListener{
            override fun onPrevious() {
                // Plays whatever the playlist returns on the same player, without recreating the
                // glue.
                play(playList!!.previous())
            }

            override fun onNext() {
                play(playList!!.next())
            }
        }, if(mVideo!!.vtype == "LIVE") arrayListOf(
            1,
            4,
        ) else arrayListOf(
            1,
            2,
            3,
            4,
        ));
        // Binds the glue to this fragment so it uses the fragment's video surface and control
        // overlay.
        mPlayerGlue!!.host = VideoSupportFragmentGlueHost(this)
        mPlayerGlue!!.playWhenPrepared()
        mPlayerGlue!!.setControlsOverlayAutoHideEnabled(true);
        mPlayerGlue!!.title = mVideo?.title;
        mPlayerGlue!!.subtitle = mVideo?.description

        // Stretch the surface horizontally to honour the video's pixel aspect ratio
        mPlayer!!.addVideoListener(object : VideoListener {
            override fun onVideoSizeChanged(
                width: Int,
                height: Int,
                unappliedRotationDegrees: Int,
                pixelWidthHeightRatio: Float,
            ) {
                // Sets scaleX only when it differs; e.g. a ratio of 1.333 widens the surface by a
                // third, while square pixels give 1.0 and no stretch.
                if (surfaceView.scaleX != pixelWidthHeightRatio) {
                    surfaceView.scaleX = pixelWidthHeightRatio
                }
            }})

        // Starts the opened title; play relies on mPlayer and mPlayerGlue being set just above.
        play(mVideo!!)
    }
    private fun play(video: Movie) {
        // Stops the current stream before the new source is set, so a single player serves every
        // playlist move.
        mPlayer!!.stop()
        mPlayerGlue!!.title = video.title
        mPlayerGlue!!.subtitle = video.description
        prepareMedia(video)
        mPlayer?.playWhenReady = true

    }

    /**
     * Picks the source by mVideo's vtype: live URLs starting with "rtmp" go through the RTMP data
     * source, other live URLs are read as HLS, and anything else is read as a progressive file
     * over HTTP sent with a "TamilTV" user agent.
     */
    private fun prepareMedia(movie: Movie) {
        val dataSourceFactory: DataSource.Factory = DefaultHttpDataSource.Factory()
            .setUserAgent(Util.getUserAgent(requireActivity().applicationContext, "TamilTV"));
        val videoUrl = movie.videoUrl
        Log.i("APP URL",videoUrl!!)
        val mediaSource: BaseMediaSource
        if (mVideo!!.vtype.equals("LIVE",true)){
            // Live streams get no seeking: seek is switched off and the seek provider is cleared.
            mPlayerGlue!!.seekEnabled = false
            if (videoUrl.startsWith("rtmp")){
                val firstMediaItem = MediaItem.Builder().setUri(videoUrl).build()
                val rtmpDataSourceFactory = RtmpDataSourceFactory()
                mediaSource = ProgressiveMediaSource.Factory(rtmpDataSourceFactory)
                    .createMediaSource(firstMediaItem);
            }else {
                // FLAG_ALLOW_NON_IDR_KEYFRAMES lets the TS reader treat non-IDR keyframes as sync
                // points, so playback can start in segments that lack IDR frames.
                val extractorsFactory: HlsExtractorFactory =
                    DefaultHlsExtractorFactory(
                        DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES,
                        false
                    )
                val firstMediaItem = MediaItem.Builder().setUri(videoUrl).build()
                mediaSource = HlsMediaSource.Factory(dataSourceFactory)
                    .setExtractorFactory(extractorsFactory)
                    .createMediaSource(firstMediaItem)
            }
            mPlayerGlue!!.setSeekProvider(null);
            mPlayerGlue!!.setSeekEnabled(false);
        }else{
            val firstMediaItem = MediaItem.Builder().setUri(videoUrl).build()
            mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(firstMediaItem);
        }
        // Fills the surface, cropping edges instead of letterboxing when the aspect ratios differ.
        mPlayer?.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
        mPlayer?.setMediaSource(mediaSource)
        mPlayer?.prepare()
    }

    /**
     * Releases ExoPlayer resources and clears the player, glue and adapter so onResume builds
     * fresh ones; the null check makes a second call do nothing.
     */
    private fun releasePlayer() {
        if(mPlayer != null){
            mPlayer!!.release()
            mPlayer = null
            mTrackSelector = null
            mPlayerGlue = null
            mPlayerAdapter = null
        }
    }

    /**
     * These transport hooks just delegate to the glue and may only be called while it exists,
     * since the !! throws after releasePlayer.
     */
    fun skipToNext() {
        mPlayerGlue!!.next()
    }

    fun skipToPrevious() {
        mPlayerGlue!!.previous()
    }

    fun rewind() {
        mPlayerGlue!!.rewind()
    }

    fun fastForward() {
        mPlayerGlue!!.fastForward()
    }
}
