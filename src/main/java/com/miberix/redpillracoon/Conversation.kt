package com.miberix.redpillracoon

/** A DM or group chat. */
data class Conversation(
    val id: String,
    val title: String,
    val kind: ChatKind,
    val stub: Boolean = false,
    /** Preview text for the chat; empty by default. */
    val preview: String = "",
    /** Messages of the chat; empty by default. */
    val messages: List<ChatLine> = emptyList(),
)
