/*
 * Stand-in for ExoPlayer's leanback extension (extension-leanback), which no registry here serves:
 * a Leanback PlayerAdapter over an ExoPlayer Player, with the members this app's glue uses.
 */
package com.google.android.exoplayer2.ext.leanback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import androidx.leanback.media.PlaybackGlueHost;
import androidx.leanback.media.PlayerAdapter;
import androidx.leanback.media.SurfaceHolderGlueHost;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;

public final class LeanbackPlayerAdapter extends PlayerAdapter implements Runnable {
    private final Player player;
    private final int updatePeriodMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SurfaceHolderGlueHost surfaceHost;
    private boolean notifiedPrepared;

    private final Player.EventListener listener = new Player.EventListener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            notifyStateChanged();
            if (state == Player.STATE_ENDED) {
                getCallback().onPlayCompleted(LeanbackPlayerAdapter.this);
            }
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            notifyStateChanged();
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            getCallback().onError(LeanbackPlayerAdapter.this, error.type, error.getMessage());
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            getCallback().onDurationChanged(LeanbackPlayerAdapter.this);
            getCallback().onCurrentPositionChanged(LeanbackPlayerAdapter.this);
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            getCallback().onCurrentPositionChanged(LeanbackPlayerAdapter.this);
        }
    };

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            player.setVideoSurfaceHolder(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            player.clearVideoSurfaceHolder(holder);
        }
    };

    public LeanbackPlayerAdapter(Context context, Player player, int updatePeriodMs) {
        this.player = player;
        this.updatePeriodMs = updatePeriodMs;
    }

    @Override
    public void onAttachedToHost(PlaybackGlueHost host) {
        if (host instanceof SurfaceHolderGlueHost) {
            surfaceHost = (SurfaceHolderGlueHost) host;
            surfaceHost.setSurfaceHolderCallback(surfaceCallback);
        }
        player.addListener(listener);
        notifyStateChanged();
    }

    @Override
    public void onDetachedFromHost() {
        player.removeListener(listener);
        if (surfaceHost != null) {
            surfaceHost.setSurfaceHolderCallback(null);
            surfaceHost = null;
        }
        setProgressUpdatingEnabled(false);
    }

    @Override
    public void setProgressUpdatingEnabled(boolean enabled) {
        handler.removeCallbacks(this);
        if (enabled) {
            handler.post(this);
        }
    }

    /** Reports the position to the glue every updatePeriodMs while progress updating is on. */
    @Override
    public void run() {
        getCallback().onCurrentPositionChanged(this);
        getCallback().onBufferedPositionChanged(this);
        handler.postDelayed(this, updatePeriodMs);
    }

    @Override
    public void play() {
        // Here play only sets playWhenReady, whereas ExoPlayer's adapter also prepares an idle
        // player and restarts an ended one before playing.
        player.setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        player.setPlayWhenReady(false);
    }

    @Override
    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    @Override
    public boolean isPlaying() {
        int state = player.getPlaybackState();
        return state != Player.STATE_IDLE && state != Player.STATE_ENDED && player.getPlayWhenReady();
    }

    @Override
    public boolean isPrepared() {
        // Here prepared depends only on the playback state, whereas ExoPlayer's adapter, when its
        // host is a SurfaceHolderGlueHost, also waits for a surface to exist.
        return player.getPlaybackState() != Player.STATE_IDLE;
    }

    @Override
    public long getDuration() {
        long duration = player.getDuration();
        return duration == C.TIME_UNSET ? -1 : duration;
    }

    @Override
    public long getCurrentPosition() {
        return player.getPlaybackState() == Player.STATE_IDLE ? -1 : player.getCurrentPosition();
    }

    @Override
    public long getBufferedPosition() {
        return player.getBufferedPosition();
    }

    private void notifyStateChanged() {
        if (notifiedPrepared != isPrepared()) {
            notifiedPrepared = isPrepared();
            getCallback().onPreparedStateChanged(this);
        }
        getCallback().onPlayStateChanged(this);
        getCallback().onBufferingStateChanged(this, player.getPlaybackState() == Player.STATE_BUFFERING);
        getCallback().onDurationChanged(this);
        getCallback().onCurrentPositionChanged(this);
    }
}
