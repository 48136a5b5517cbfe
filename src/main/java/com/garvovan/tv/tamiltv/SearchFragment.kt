/*
 * Searches the channel list saved in preferences by name and shows the matches as one row of
 * playable cards. onCreate sets up the window background, the results adapter and click handling.
 * Each change to or submit of the query clears mRowsAdapter and sends the text through loadQuery
 * to loadRows. loadRows parses the saved "channels" JSON into Movie items. mRowsAdapter is the
 * state shared with the framework through getResultsAdapter, so it must exist before any query
 * arrives.
 */
package com.garvovan.tv.tamiltv

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.SearchSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ObjectAdapter
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.koushikdutta.ion.Ion
import com.pixplicity.easyprefs.library.Prefs

class SearchFragment : SearchSupportFragment(), SearchSupportFragment.SearchResultProvider {
    
    private val TAG = "SearchFragment"
    /**
     * Holds at most one ListRow, because every query clears it before loadRows adds a row.
     */
    private lateinit var mRowsAdapter: ArrayObjectAdapter //for search
    private lateinit var mBackgroundManager: BackgroundManager
    private lateinit var mMetrics: DisplayMetrics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mMetrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(mMetrics)
        mBackgroundManager = BackgroundManager.getInstance(activity)
        mBackgroundManager.attach(requireActivity().window)
        // The request is tied to this fragment, so Ion drops the callback once it is detached and
        // the error branch never reads a missing context.
        Ion.with(this).load("http://i.stack.imgur.com/vhoa0.jpg").asBitmap().setCallback { e, result ->
            if(e==null) {
                mBackgroundManager.setBitmap(result)
            }else{
                mBackgroundManager.drawable = ContextCompat.getDrawable(requireContext(), R.drawable.default_background)
            }
        }
        // Created before setSearchResultProvider registers this fragment, so getResultsAdapter
        // never reads an uninitialized lateinit.
        mRowsAdapter = ArrayObjectAdapter(ListRowPresenter())
        title = "Search Movies Channels..."
        setSearchResultProvider(this)
        // Only Movie items start playback, and the item is passed whole as the "Movie" extra.
        setOnItemViewClickedListener { _, item, _, row -> if (item is Movie) {
            val intent = Intent(requireActivity(), TempPlayerActivity::class.java)
            intent.putExtra("Movie", item)
            startActivity(intent)
        } }
    }

    override fun getResultsAdapter(): ObjectAdapter {
        return mRowsAdapter
    }

    /**
     * Runs on each keystroke, so the row is rebuilt from the saved JSON every time the text
     * changes.
     */
    override fun onQueryTextChange(query: String?): Boolean {
        Log.i(TAG, String.format("Search Query Text Submit %s", query))
        mRowsAdapter.clear()
        loadQuery(query)
        return true
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        Log.i(TAG, String.format("Search Query Text Submit %s", query))
        mRowsAdapter.clear()
        loadQuery(query)
        return true
    }

    fun loadQuery(query:String?){
        // A null query, an empty query and the literal "nil" all leave the adapter empty after the
        // caller's clear.
        if (query!=null && !TextUtils.isEmpty(query) && query!="nil"){
            loadRows(query)
        }
    }

    fun loadRows(query:String){
        // A missing preference falls back to "[]", which gives zero matches but still adds an
        // empty "TV Channels" row.
        val jsonArray= JsonParser().parse(Prefs.getString("channels","[]")).asJsonArray
        val listRowAdapter = ArrayObjectAdapter(CardPresenter())
        for ((i, channel:JsonElement) in jsonArray.withIndex()){
            val channelName = channel.asJsonObject.get("name").asString
            // The match is a case-insensitive substring test, so "sun" matches both "Sun TV" and
            // "SUN Music".
            if(channelName.contains(query,true)){
                val item=channel.asJsonObject
                val movie=Movie()
                // With Gson, a missing "channelID", "name" or "url" key makes get return null, and
                // the chained call then throws.
                movie.id=item.get("channelID").asInt
                movie.title=item.get("name").asString
                movie.description=item.get("name").asString
                movie.studio=item.get("name").asString
                // Only a JSON null logo gets the fixed placeholder; an absent "logo" key throws
                // instead.
                movie.cardImageUrl=if(item.get("logo").isJsonNull){"https://images-platform.99static.com//x3YrJa0EKrvFuLDBWRMILe4Uq08=/786x25:1301x540/fit-in/500x500/99designs-contests-attachments/38/38972/attachment_38972175"}else{item.get("logo").asString}
                movie.backgroundImageUrl="http://i.stack.imgur.com/vhoa0.jpg"
                movie.videoUrl=item.get("url").asString
                movie.vtype="LIVE"
                listRowAdapter.add(movie)
            }
        }

        // The header id is fixed because only one row is ever present.
        val header = HeaderItem(1, "TV Channels")
        mRowsAdapter.add(ListRow(header, listRowAdapter))
    }

    fun focusOnSearch(){

    }

}
