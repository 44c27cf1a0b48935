/*
 * One chat message; outgoing is true only for lines sent here.
 */
package com.miberix.redpillracoon

data class ChatLine(
    val from: String,
    val body: String,
    val at: String,
    val outgoing: Boolean = false,
)
