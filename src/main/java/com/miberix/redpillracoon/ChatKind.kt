/*
 * Kind of chat, saved by its name; unknown names load as DM.
 */
package com.miberix.redpillracoon

enum class ChatKind { DM, GROUP }
