/*
 * Draws the chat list from MainViewModel state and routes every user action back into that view
 * model. The Scaffold holds a top bar with the connection badge and a settings button, a compose
 * button, and either an empty-state column or a lazy list of ChatRow entries. Dialogs are composed
 * after the Scaffold so they overlay it, and each one is shown only while its vm flag is true.
 * NameDialog holds no state of its own: the text lives in vm.newTarget and the message in
 * vm.error, so a change on the vm side redraws the open dialog.
 */
package com.miberix.redpillracoon

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * TopAppBar is marked experimental in Material3, so this opt-in is required to call it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatListScreen(vm: MainViewModel) {
    // The content lambda receives pad, the space taken by the top bar; each branch below applies
    // it so its first row is not drawn under the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // The subtitle under the title is a fixed string; the live status comes
                        // only from vm.connectionState in the badge on the right.
                        Text("Redpill Raccoon")
                        Text(
                            "side chat · private relay",
                            color = KeepParchment.copy(alpha = 0.72f),
                            fontFamily = FontFamily.Serif,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                },
                actions = {
                    Text(
                        vm.connectionState,
                        modifier = Modifier
                            .padding(end = 4.dp)
                            .border(1.dp, KeepGold.copy(alpha = 0.72f), RoundedCornerShape(2.dp))
                            .padding(horizontal = 8.dp, vertical = 5.dp),
                        color = KeepGold,
                        fontFamily = FontFamily.Serif,
                        style = MaterialTheme.typography.labelSmall
                    )
                    IconButton(onClick = { vm.showSettings = true }) {
                        // This button only raises vm.showSettings; the settings dialog further
                        // down reads that flag on the next recomposition.
                        Icon(Icons.Default.Settings, contentDescription = "Settings")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = KeepWood,
                    titleContentColor = KeepGold,
                    actionIconContentColor = KeepGold
                )
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = { vm.showNewDm = true },
                shape = CircleShape,
                containerColor = KeepGold,
                contentColor = KeepStone
            ) {
                // The compose button only raises showNewDm, so it opens the DM dialog and never
                // the group dialog.
                Icon(Icons.Default.Edit, contentDescription = "New")
            }
        },
        containerColor = KeepStone
    ) { pad ->
        if (vm.conversations.isEmpty()) {
            // Background is set before padding, so the stone color fills the full area behind the
            // insets. The 32dp margin then adds to pad rather than replacing it.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(KeepStone)
                    .padding(pad)
                    .padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The logo, headline and hint stack in order and are centered vertically as a
                // group by the Column arrangement above.
                KeepLogo(size = 72.dp)
                Text(
                    "No chats yet.",
                    color = KeepGold,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Serif,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    "Tap compose for a DM. Groups live here too.",
                    color = KeepParchment,
                    fontFamily = FontFamily.Serif,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        } else {
            // The 96dp bottom content padding lets the last row scroll above the floating compose
            // button instead of ending underneath it.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(KeepStone)
                    .padding(pad),
                contentPadding = PaddingValues(bottom = 96.dp)
            ) {
                // Keying by id keeps each row tied to its conversation when the list reorders.
                // LazyColumn throws if two conversations share an id.
                items(vm.conversations, key = { it.id }) { chat ->
                    ChatRow(chat = chat, onClick = { vm.openChat(chat.id) })
                }
            }
        }
    }

    // The DM and group dialogs share vm.newTarget. Dismiss clears it so the other dialog does not
    // open with leftover text. Only dismiss here lowers showNewDm; confirm does not, so the dialog
    // stays while the flag is true. Both show vm.error, which dismiss clears too.
    if (vm.showNewDm) {
        NameDialog(
            title = "New message",
            label = "Username",
            placeholder = "friend",
            confirm = "Open",
            value = vm.newTarget,
            onValue = { vm.newTarget = it },
            onDismiss = {
                vm.showNewDm = false
                vm.newTarget = ""
                vm.error = null
            },
            onConfirm = { vm.startDm() },
            error = vm.error
        )
    }

    if (vm.showNewGroup) {
        // Same wiring as the DM dialog, including the shared newTarget and error; it differs only
        // in its labels and in calling vm.startGroup() on confirm.
        NameDialog(
            title = "New group",
            label = "Group name",
            placeholder = "Night crew",
            confirm = "Create",
            value = vm.newTarget,
            onValue = { vm.newTarget = it },
            onDismiss = {
                vm.showNewGroup = false
                vm.newTarget = ""
                vm.error = null
            },
            onConfirm = { vm.startGroup() },
            error = vm.error
        )
    }

    // Settings: who is signed in, with New group and Sign out. Close or a tap outside lowers the flag.
    if (vm.showSettings) {
        // This dialog has no dismiss button; its single confirm button is labelled Close and does
        // the same as a tap outside.
        AlertDialog(
            onDismissRequest = { vm.showSettings = false },
            confirmButton = {
                TextButton(onClick = { vm.showSettings = false }) {
                    Text("Close", color = KeepGold, fontFamily = FontFamily.Serif)
                }
            },
            title = { ChatListScreenTitle(vm) },
            text = { Row { ChatListScreenActions(vm) } },
            shape = RoundedCornerShape(6.dp),
            containerColor = KeepWood
        )
    }
}

/**
 * A single tappable line for one conversation: a round avatar with initials, then a title line and
 * a one-line preview. The whole padded row is the click target, and onClick is supplied by the
 * caller.
 */
@Composable
private fun ChatRow(chat: Conversation, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The avatar is clipped to a circle before the border is drawn, so both follow the circle.
        // Group chats get a crimson fill and direct chats a wood fill.
        Surface(
            modifier = Modifier
                .size(50.dp)
                .clip(CircleShape)
                .border(1.dp, KeepGold.copy(alpha = 0.7f), CircleShape),
            color = if (chat.kind == ChatKind.GROUP) KeepCrimson else KeepWood
        ) {
            Box(contentAlignment = Alignment.Center) {
                // Only the initialsOf() result is shown inside the 50dp circle, so its length
                // decides how much of the 16sp text fits.
                Text(
                    chat.title.initialsOf(),
                    color = KeepGold,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Serif
                )
            }
        }

        // weight(1f) gives the text column all the width left after the 50dp avatar and 14dp gap.
        // Without a bounded width, ellipsis would never trigger.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title also takes weight(1f), so a long title shrinks and ends in an ellipsis
                // while the Group tag keeps its full width. The leading spaces in "  Group"
                // provide the gap between them.
                Text(
                    chat.title,
                    modifier = Modifier.weight(1f),
                    color = KeepParchment,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Serif,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (chat.kind == ChatKind.GROUP) {
                    Text(
                        "  Group",
                        color = KeepGold,
                        fontFamily = FontFamily.Serif,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            // ifBlank replaces both empty and whitespace-only previews. For example, "" on a group
            // shows "Group chat", and "   " on a direct chat shows "No messages yet".
            Text(
                chat.preview.ifBlank { if (chat.kind == ChatKind.GROUP) "Group chat" else "No messages yet" },
                color = KeepParchment.copy(alpha = 0.7f),
                fontFamily = FontFamily.Serif,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * A single-field dialog whose text, confirm action and error all come from the caller. Cancel,
 * back and a tap outside all call the same onDismiss, so the caller's cleanup runs in every case.
 */
@Composable
private fun NameDialog(
    title: String,
    label: String,
    placeholder: String,
    confirm: String,
    value: String,
    onValue: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    error: String?
) {
    // The field uses a parchment container with ink text so it stays readable on the wood dialog.
    // The error colors reuse the same ink and parchment, so an error changes the outline and
    // message but not the text itself.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = KeepInk,
        unfocusedTextColor = KeepInk,
        focusedContainerColor = KeepParchment,
        unfocusedContainerColor = KeepParchment,
        errorTextColor = KeepInk,
        errorContainerColor = KeepParchment,
        cursorColor = KeepInk,
        focusedBorderColor = KeepGold,
        unfocusedBorderColor = KeepRidge,
        focusedLabelColor = KeepGold,
        unfocusedLabelColor = KeepInk,
        focusedPlaceholderColor = KeepInk.copy(alpha = 0.5f),
        unfocusedPlaceholderColor = KeepInk.copy(alpha = 0.5f)
    )
    // When error is non-null, the field is marked as an error and the message appears as
    // supporting text. When it is null, error?.let yields no lambda, so no supporting line is
    // drawn.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // The confirm label comes from the caller, such as Open or Create. Pressing it
                // only calls onConfirm, and closing the dialog is left to the caller.
                Text(confirm, color = KeepGold, fontFamily = FontFamily.Serif)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel is always shown and calls the same onDismiss as onDismissRequest.
                Text("Cancel", color = KeepParchment, fontFamily = FontFamily.Serif)
            }
        },
        title = { Text(title, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif) },
        text = {
            OutlinedTextField(
                value = value,
                onValueChange = onValue,
                label = { Text(label, fontFamily = FontFamily.Serif) },
                placeholder = { Text(placeholder, fontFamily = FontFamily.Serif) },
                singleLine = true,
                isError = error != null,
                supportingText = error?.let { { Text(it, fontFamily = FontFamily.Serif) } },
                modifier = Modifier.fillMaxWidth(),
                colors = fieldColors
            )
        },
        shape = RoundedCornerShape(6.dp),
        containerColor = KeepWood,
        titleContentColor = KeepGold,
        textContentColor = KeepParchment
    )
}
