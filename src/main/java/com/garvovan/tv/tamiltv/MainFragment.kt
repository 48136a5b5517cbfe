/*
 * onCreate draws both rows from Prefs at once, then starts one Ion request per key. Each
 * successful reply stores the raw array and redraws both rows, so the screen can be rebuilt twice,
 * once per list, in either order. A click on a Movie card opens PlaybackActivity with that Movie
 * as the "Movie" extra, and the search icon opens SearchActivity.
 */
package com.garvovan.tv.tamiltv

import android.content.Intent
import android.os.Bundle
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import com.google.gson.JsonParser
import com.koushikdutta.ion.Ion
import com.pixplicity.easyprefs.library.Prefs

/**
 * Fetches the channel and movie lists from the list server into Prefs ("channels", "movies") and
 * shows them as a "TV Channels" and a "Movies" row. Until a fetch succeeds, and when it fails, the
 * rows show what Prefs held before.
 */
class MainFragment : BrowseSupportFragment() {
    /**
     * showRows empties and refills this one adapter, so each redraw rebuilds both rows.
     */
    private val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.app_name)
        adapter = rowsAdapter
        // Drawing before any fetch shows the stored lists at once; with nothing stored, the "[]"
        // default leaves both rows empty.
        showRows()
        setOnSearchClickedListener {
            startActivity(Intent(requireActivity(), SearchActivity::class.java))
        }
        onItemViewClickedListener = OnItemViewClickedListener { _, item, _, _ ->
            if (item is Movie) {
                val intent = Intent(requireActivity(), PlaybackActivity::class.java)
                intent.putExtra("Movie", item)
                startActivity(intent)
            }
        }
        for (key in listOf("channels", "movies")) {
            // The URL is the list_server string with the key appended, so that string has to end
            // where "channels" or "movies" can follow.
            Ion.with(requireContext()).load(getString(R.string.list_server) + key).asJsonArray()
                .setCallback { e, result ->
                    if (e == null) {
                        Prefs.putString(key, result.toString())
                        showRows()
                    }
                }
        }
    }

    private fun showRows() {
        rowsAdapter.clear()
        rowsAdapter.add(ListRow(HeaderItem(0, "TV Channels"), cards("channels", "LIVE")))
        rowsAdapter.add(ListRow(HeaderItem(1, "Movies"), cards("movies", "MOVIE")))
    }

    /** Builds the cards as PlaybackVideoFragment builds its related row: id is the array index. */
    private fun cards(key: String, vtype: String): ArrayObjectAdapter {
        val cards = ArrayObjectAdapter(CardPresenter())
        val live = vtype == "LIVE"
        // Every element must be an object holding "logo" and "url", plus "name" for channels or
        // "title", "description" and "year" for movies; a missing key makes get return null and
        // the call throws. The id is the index, so the second movie gets id 1.
        for ((index, element) in JsonParser().parse(Prefs.getString(key, "[]")).asJsonArray.withIndex()) {
            val item = element.asJsonObject
            val movie = Movie()
            movie.id = index
            movie.title = item.get(if (live) "name" else "title").asString
            movie.description = if (live) movie.title else item.get("description").asString
            movie.studio = if (live) movie.title else "${movie.title} ${item.get("year").asString}"
            movie.cardImageUrl =
                if (item.get("logo").isJsonNull) {
                    "https://images-platform.99static.com//x3YrJa0EKrvFuLDBWRMILe4Uq08=/786x25:1301x540/fit-in/500x500/99designs-contests-attachments/38/38972/attachment_38972175"
                } else {
                    item.get("logo").asString
                }
            movie.backgroundImageUrl = "http://i.stack.imgur.com/vhoa0.jpg"
            movie.videoUrl = item.get("url").asString
            movie.vtype = vtype
            cards.add(movie)
        }
        return cards
    }
}
