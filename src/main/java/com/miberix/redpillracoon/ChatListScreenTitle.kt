/*
 * Builds the chat list title. A 36 dp logo sits beside a column that holds a bold serif "Chats"
 * heading. Below the heading, the signed-in JID is shown in small serif parchment text at 80%
 * opacity.
 */
package com.miberix.redpillracoon

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ChatListScreenTitle(vm: MainViewModel) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment     = Alignment.CenterVertically
    ) {
        KeepLogo(size = 36.dp)
        Column(
            verticalArrangement   = Arrangement.Top,
            horizontalAlignment   = Alignment.Start
        ) {
            Text("Chats", color = KeepGold, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
            // Show the local part of the signed-in JID, or a fallback when it is blank
            val jidDisplay = vm.signedJid.substringBefore("@").ifBlank { "chat.example" }
            Text(
                text = jidDisplay,
                style = MaterialTheme.typography.bodySmall,
                color = KeepParchment.copy(alpha = 0.8f),
                fontFamily = FontFamily.Serif
            )
        }
    }
}
