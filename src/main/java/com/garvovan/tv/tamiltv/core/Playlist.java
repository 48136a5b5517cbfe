/*
 * Keeps an ordered list of movies with a cursor index, and steps that cursor forward or backward,
 * wrapping around at either end.
 */
package com.garvovan.tv.tamiltv.core;

import com.garvovan.tv.tamiltv.Movie;

import java.util.ArrayList;
import java.util.List;

public class Playlist {
    private List<Movie> playlist;
    private int currentPosition;

    public void clear() {
        playlist.clear();
    }

    public void add(Movie movie) {
        playlist.add(movie);
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public int size() {
        return playlist.size();
    }

    /**
     * With size 3 and position 2, this wraps to position 0; on an empty list get(0) throws
     * IndexOutOfBoundsException.
     */
    public Movie next() {
        if (currentPosition + 1 < size()) {
            return playlist.get(++currentPosition);
        } else {
            // wrap around to the first item
            currentPosition = 0;
            return playlist.get(0);
        }
    }

    /**
     * At position 0 with 3 items, this jumps to index 2.
     */
    public Movie previous() {
        if ((currentPosition - 1) >= 0) {
            return playlist.get(--currentPosition);
        } else {
            currentPosition = playlist.size() - 1;
            return playlist.get(playlist.size() - 1);
        }
    }

    {
        // Runs before any method is called, so the list is never null.
        playlist = new ArrayList<>();
        currentPosition = 0;
    }
}
