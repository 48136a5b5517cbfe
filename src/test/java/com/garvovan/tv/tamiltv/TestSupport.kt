package com.garvovan.tv.tamiltv

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Three stored channels with channelIDs 1 to 3; the last has no category and plays over rtmp. */
const val CHANNELS = """[
  {"channelID":1,"name":"Sun TV","category":"Entertainment","logo":null,"url":"http://localhost:9/sun.m3u8"},
  {"channelID":2,"name":"Sun News","category":"News","logo":null,"url":"http://localhost:9/news.m3u8"},
  {"channelID":3,"name":"Isaiaruvi","category":null,"logo":null,"url":"rtmp://localhost/live/isai"}]"""

fun movie(id: Int, title: String, url: String, vtype: String = "LIVE") =
    Movie().also { it.id = id; it.title = title; it.description = title; it.videoUrl = url; it.vtype = vtype }

/** Runs the main looper, moving its clock on, until done() holds or the real time runs out. */
fun idleUntil(timeoutMs: Long = 15000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        if (System.currentTimeMillis() > end) return false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        Thread.sleep(20)
    }
    return true
}

fun <T : View> View.allOf(type: Class<T>): List<T> =
    (if (type.isInstance(this)) listOf(type.cast(this)) else emptyList()) +
        ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).allOf(type) } } ?: emptyList())
