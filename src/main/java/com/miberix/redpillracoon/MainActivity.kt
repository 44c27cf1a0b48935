/*
 * Hosts the Compose UI. The activity gets the shared view model, and AppRoot picks a screen from
 * its screen state, recomposing whenever that state changes.
 */
package com.miberix.redpillracoon

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModelProvider

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Made before composition, so the state that its init sets is seen by its background work.
        val vm = ViewModelProvider(this)[MainViewModel::class.java]
        setContent { AppRoot(vm) }
    }
}

@Composable
private fun AppRoot(vm: MainViewModel) {
    // Back is handled here only on a conversation, where it returns to the list; on other screens
    // the system default applies.
    BackHandler(enabled = vm.screen == AppScreen.Conversation) { vm.backToChats() }
    when (vm.screen) {
        AppScreen.SignIn -> SignInScreen(vm)
        AppScreen.Chats -> ChatListScreen(vm)
        AppScreen.Conversation -> ConversationScreen(vm)
    }
}
