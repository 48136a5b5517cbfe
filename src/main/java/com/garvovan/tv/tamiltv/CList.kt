package com.garvovan.tv.tamiltv

/** One row of the live player's channel pad; a null category is shown as "Other". */
data class CList(
    val channelID: Int,
    val channelName: String,
    val channelLogo: String,
    val videoUrl: String,
    val channelCategory: String?
)
