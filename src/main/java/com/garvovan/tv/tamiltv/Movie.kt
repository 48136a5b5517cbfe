package com.garvovan.tv.tamiltv

import java.io.Serializable

/**
 * A channel or a movie as the screens show and play it, passed between them under the "Movie"
 * extra. vtype is "LIVE" or "MOVIE"; id is the channelID or the position in the stored list.
 */
class Movie : Serializable {
    /**
     * Every field must stay serializable, since the whole object travels as an Intent extra.
     */
    var id: Int = 0
    var title: String? = null
    var description: String? = null
    var studio: String? = null
    var cardImageUrl: String? = null
    var backgroundImageUrl: String? = null
    var videoUrl: String? = null
    var vtype: String? = null
}
