/*
 * Names the three screens AppRoot chooses between, held by the view model.
 */
package com.miberix.redpillracoon

enum class AppScreen { SignIn, Chats, Conversation }
