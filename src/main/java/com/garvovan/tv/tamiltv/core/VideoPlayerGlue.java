/*
 * Rewind and fast forward clicks are caught here and turned into seeks, so the base glue never
 * handles them. Skip clicks go on to the base class, which calls next() or previous(), and those
 * hand over to the listener. rewind and fastForward are public so that key handling outside the
 * controls can seek by the same step.
 */
package com.garvovan.tv.tamiltv.core;

import android.content.Context;

import androidx.leanback.media.PlaybackTransportControlGlue;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.PlaybackControlsRow;

import com.google.android.exoplayer2.ext.leanback.LeanbackPlayerAdapter;

import java.util.List;

/**
 * Playback controls over a LeanbackPlayerAdapter. The primary actions come from the ids it is given:
 * 1 skip previous, 2 rewind, 3 fast forward, 4 skip next. Skipping is left to the listener, which
 * picks the neighbouring item; rewind and fast forward seek a fixed step within the stream.
 */
public class VideoPlayerGlue extends PlaybackTransportControlGlue<LeanbackPlayerAdapter> {
    private static final long SEEK_STEP_MS = 10000;

    public interface OnActionClickedListener {
        void onPrevious();

        void onNext();
    }

    private final OnActionClickedListener mActionListener;
    private final List<Integer> mActionIds;

    public VideoPlayerGlue(Context context, LeanbackPlayerAdapter playerAdapter,
                           OnActionClickedListener actionListener, List<Integer> actionIds) {
        super(context, playerAdapter);
        mActionListener = actionListener;
        mActionIds = actionIds;
    }

    @Override
    protected void onCreatePrimaryActions(ArrayObjectAdapter adapter) {
        // Buttons follow the list's order. An id outside 1 to 4 adds nothing, and a repeated id
        // adds its button twice, so a list of 1 and 4 gives only the two skip buttons.
        for (int id : mActionIds) {
            if (id == 1) {
                adapter.add(new PlaybackControlsRow.SkipPreviousAction(getContext()));
            } else if (id == 2) {
                adapter.add(new PlaybackControlsRow.RewindAction(getContext()));
            } else if (id == 3) {
                adapter.add(new PlaybackControlsRow.FastForwardAction(getContext()));
            } else if (id == 4) {
                adapter.add(new PlaybackControlsRow.SkipNextAction(getContext()));
            }
        }
    }

    @Override
    public void onActionClicked(Action action) {
        if (action instanceof PlaybackControlsRow.RewindAction) {
            rewind();
        } else if (action instanceof PlaybackControlsRow.FastForwardAction) {
            fastForward();
        } else {
            super.onActionClicked(action);
        }
    }

    @Override
    public void next() {
        mActionListener.onNext();
    }

    @Override
    public void previous() {
        mActionListener.onPrevious();
    }

    public void rewind() {
        seekBy(-SEEK_STEP_MS);
    }

    public void fastForward() {
        seekBy(SEEK_STEP_MS);
    }

    /**
     * The target is clamped to zero and, when the duration is known, to the duration: at 5000 ms a
     * rewind gives -5000 and seeks to 0, and at 55000 of 60000 a fast forward stops at 60000. A
     * duration of -1 or 0 leaves only the lower bound.
     */
    private void seekBy(long stepMs) {
        long position = getCurrentPosition() + stepMs;
        if (getDuration() > 0) {
            position = Math.min(position, getDuration());
        }
        seekTo(Math.max(0, position));
    }

    /** Lets Kotlin callers write seekEnabled for isSeekEnabled and setSeekEnabled. */
    public boolean getSeekEnabled() {
        return isSeekEnabled();
    }
}
