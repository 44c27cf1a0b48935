/*
 * Shows one conversation, taken from the view model's active chat: a top bar with title and back
 * button, an optional error line, the message list or an empty placeholder, and a composer row.
 * All state lives in MainViewModel. The draft is written back on every keystroke, and send() is
 * called from both the keyboard Send action and the send button. The view model's xmppReady, draft
 * and busy values together decide whether the send button is enabled. The list scrolls to the
 * newest message whenever the message count changes.
 */
package com.miberix.redpillracoon

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ConversationScreen(vm: MainViewModel) {
    val chat = vm.active
    val listState = rememberLazyListState()
    // The effect is keyed on the message count, so it runs on first composition and again each
    // time the count changes. A message whose text changes while the count stays the same does not
    // trigger a scroll. A null chat gives a null key.
    LaunchedEffect(chat?.messages?.size) {
        // The last index is count minus one, so 5 messages give 4. An empty list or a null chat
        // gives -1, and the guard then skips scrolling.
        val last = (chat?.messages?.size ?: 0) - 1
        if (last >= 0) listState.animateScrollToItem(last)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { ConversationTitle(chat) },
                navigationIcon = { ConversationNavIcon(vm) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = KeepWood,
                    navigationIconContentColor = KeepGold,
                    titleContentColor = KeepGold,
                ),
            )
        },
        containerColor = KeepStone,
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(KeepStone)
                .padding(inner)
                .imePadding(),
        ) {
            // The error line is drawn above everything else, so it still shows when the chat is
            // null.
            vm.error?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    fontFamily = FontFamily.Serif,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                )
            }
            // With no active chat, only this text is shown and the composer is left out, so
            // nothing can be sent.
            if (chat == null) {
                Text(
                    "Chat missing",
                    Modifier.padding(16.dp),
                    color = KeepParchment,
                    fontFamily = FontFamily.Serif,
                )
            } else {
                // Messages
                if (chat.messages.isEmpty()) {
                    // weight(1f) makes the placeholder take all the height left in the Column,
                    // which keeps the composer pinned to the bottom, just as the LazyColumn does.
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .padding(28.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            KeepLogo(size = 56.dp)
                            // Group chats get a different empty-state wording from direct chats.
                            Text(
                                if (chat.kind == ChatKind.GROUP) "Group isn’t open yet." else "No messages yet.",
                                color = KeepParchment,
                                style = MaterialTheme.typography.bodyMedium,
                                fontFamily = FontFamily.Serif,
                            )
                        }
                    }
                } else {
                    // The list shares listState with the scroll effect above, so the effect's
                    // scroll calls move this list. weight(1f) gives the list the remaining height
                    // above the composer.
                    LazyColumn(
                        state = listState,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 14.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Items are built by index with no stable key, so Compose tracks rows by
                        // position in the list.
                        items(chat.messages.size) { i -> Bubble(chat.messages[i]) }
                    }
                }

                // Composer
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(KeepWood)
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The field is disabled only when xmppReady is false; while busy it stays
                    // editable. Its keyboard Send action calls vm.send() without the draft and
                    // busy checks used by the button below.
                    OutlinedTextField(
                        value = vm.draft,
                        onValueChange = { vm.draft = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { DraftPlaceholder(chat) },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(onSend = { vm.send() }),
                        enabled = vm.xmppReady,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = KeepInk,
                            unfocusedTextColor = KeepInk,
                            disabledTextColor = KeepInk.copy(alpha = 0.5f),
                            focusedContainerColor = KeepParchment,
                            unfocusedContainerColor = KeepParchment,
                            disabledContainerColor = KeepParchment.copy(alpha = 0.7f),
                            cursorColor = KeepInk,
                            focusedBorderColor = KeepGold,
                            unfocusedBorderColor = KeepRidge,
                        ),
                        shape = RoundedCornerShape(8.dp),
                    )
                    // This enabled expression matches the one in SendGlyph, so the icon's tint
                    // agrees with whether a tap does anything. If one expression changes, the
                    // other must change with it.
                    IconButton(
                        onClick = { vm.send() },
                        enabled = vm.xmppReady && vm.draft.isNotBlank() && !vm.busy,
                    ) {
                        // The glyph reads the same view-model state itself rather than receiving
                        // the enabled flag.
                        SendGlyph(vm)
                    }
                }
            }
        }
    }
}

/**
 * Draws one message as a rounded bubble, with an optional small timestamp below it. Outgoing lines
 * are aligned to the end in gold and incoming lines to the start in parchment.
 */
@Composable
private fun Bubble(line: ChatLine) {
    val mine = line.outgoing
    // When shortTime returns an empty string, the timestamp row is skipped entirely (see the check
    // below).
    val t = shortTime(line.at)
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        // The bubble is capped at 300dp wide. The corner nearest the bottom on the sender's side
        // is cut to 4dp, forming a tail: bottom-end for outgoing lines, bottom-start for incoming
        // ones.
        Text(
            line.body,
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(
                    RoundedCornerShape(
                        topStart = 18.dp,
                        topEnd = 18.dp,
                        bottomEnd = if (mine) 4.dp else 18.dp,
                        bottomStart = if (mine) 18.dp else 4.dp,
                    )
                )
                .background(if (mine) KeepGold else KeepParchment)
                .padding(horizontal = 13.dp, vertical = 8.dp),
            color = if (mine) KeepStone else KeepInk,
            style = MaterialTheme.typography.bodyMedium,
            fontFamily = FontFamily.Serif,
        )
        if (t.isNotEmpty()) {
            Text(
                t,
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                fontSize = 11.sp,
                color = KeepParchment.copy(alpha = 0.65f),
                fontFamily = FontFamily.Serif,
            )
        }
    }
}

/**
 * Falls back to "Chat" when no conversation is active. Long titles are cut to one line with an
 * ellipsis.
 */
@Composable
private fun ConversationTitle(chat: Conversation?) {
    Text(chat?.title ?: "Chat", fontFamily = FontFamily.Serif, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * The back arrow returns to the chat list through backToChats().
 */
@Composable
private fun ConversationNavIcon(vm: MainViewModel) {
    IconButton(onClick = { vm.backToChats() }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
}

/**
 * The hint reads "Message the group" for group chats, and otherwise names the contact by the chat
 * title.
 */
@Composable
private fun DraftPlaceholder(chat: Conversation) {
    Text(if (chat.kind == ChatKind.GROUP) "Message the group" else "Message ${chat.title}", fontFamily = FontFamily.Serif)
}

/** Gold while the message can go, dimmed otherwise. */
@Composable
private fun SendGlyph(vm: MainViewModel) {
    // This must stay identical to the send button's enabled condition. Sending is ready only when
    // XMPP is ready, the draft has non-whitespace text and no operation is busy.
    val ready = vm.xmppReady && vm.draft.isNotBlank() && !vm.busy
    Icon(
        Icons.AutoMirrored.Filled.Send,
        contentDescription = "Send",
        tint = if (ready) KeepGold else KeepParchment.copy(alpha = 0.4f),
    )
}
