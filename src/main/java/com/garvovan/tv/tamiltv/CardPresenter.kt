/*
 * Cards are made focusable so the remote's D-pad can move onto them. Each bind sets the text and a
 * fixed 313 by 176 image size, then has Ion load the image into the card. Unbinding clears the
 * image so a reused card does not show an old picture.
 */
package com.garvovan.tv.tamiltv

import android.view.ViewGroup
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.koushikdutta.ion.Ion

/** Shows a Movie as an ImageCardView: its title, its studio as content text and its card image. */
class CardPresenter : Presenter() {
    private val CARD_WIDTH = 313
    private val CARD_HEIGHT = 176

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val cardView = ImageCardView(parent.context)
        cardView.isFocusable = true
        cardView.isFocusableInTouchMode = true
        return ViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        // Only Movie items are expected here; any other item type throws ClassCastException.
        val movie = item as Movie
        val cardView = viewHolder.view as ImageCardView
        cardView.titleText = movie.title
        cardView.contentText = movie.studio
        cardView.setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT)
        Ion.with(cardView.mainImageView).load(movie.cardImageUrl)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        (viewHolder.view as ImageCardView).mainImage = null
    }
}
