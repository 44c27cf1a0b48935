package com.miberix.redpillracoon

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

@Composable
private fun AppRoot(vm: MainViewModel) {
    // Back is intercepted only inside a conversation, returning to the chat list. Other screens
    // get the default back behaviour.
    BackHandler(enabled = vm.screen == AppScreen.Conversation) { vm.backToChats() }
    when (vm.screen) {
        AppScreen.SignIn -> SignInScreen(vm)
        AppScreen.Chats -> ChatListScreen(vm)
        AppScreen.Conversation -> ConversationScreen(vm)
    }
}
