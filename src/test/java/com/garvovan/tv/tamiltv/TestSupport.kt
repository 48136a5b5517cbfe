package com.garvovan.tv.tamiltv

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ObjectAdapter
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Three stored channels with channelIDs 1 to 3; the last has no category and plays over rtmp. */
const val CHANNELS = """[
  {"channelID":1,"name":"Sun TV","category":"Entertainment","logo":null,"url":"http://localhost:9/sun.m3u8"},
  {"channelID":2,"name":"Sun News","category":"News","logo":null,"url":"http://localhost:9/news.m3u8"},
  {"channelID":3,"name":"Isaiaruvi","category":null,"logo":null,"url":"rtmp://localhost/live/isai"}]"""

/**
 * vtype defaults to LIVE; description copies the title, as MainFragment does for channels.
 */
fun movie(id: Int, title: String, url: String, vtype: String = "LIVE") =
    Movie().also { it.id = id; it.title = title; it.description = title; it.videoUrl = url; it.vtype = vtype }

/** Runs the main looper, moving its clock on, until done() holds or the real time runs out. */
fun idleUntil(timeoutMs: Long = 15000, done: () -> Boolean): Boolean {
    // Real time bounds the wait: each pass moves the looper clock 200 ms but sleeps only 20 ms, so
    // background requests can answer.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        if (System.currentTimeMillis() > end) return false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        Thread.sleep(20)
    }
    return true
}

/** Each row's header and its cards' titles. */
fun ObjectAdapter.rows(): List<Pair<String, List<String?>>> = (0 until size()).map { i ->
    val row = get(i) as ListRow
    row.headerItem.name to (0 until row.adapter.size()).map { (row.adapter.get(it) as Movie).title }
}

/** A press of a remote's key, as the window hands it on. */
fun Activity.press(keyCode: Int) {
    // Both down and up are sent, as PlaybackActivity acts only on down but consumes both.
    dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
    dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
}

/**
 * Depth-first: this view first, then each child's subtree in order.
 */
fun <T : View> View.allOf(type: Class<T>): List<T> =
    (if (type.isInstance(this)) listOf(type.cast(this)) else emptyList()) +
        ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).allOf(type) } } ?: emptyList())
