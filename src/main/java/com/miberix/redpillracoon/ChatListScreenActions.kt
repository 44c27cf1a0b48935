/*
 * Adds two gold icon buttons to a row: one sets the view model's showNewGroup flag and the other
 * calls signOut. Both are disabled while vm.busy is true, so neither action can start during
 * ongoing work.
 */
package com.miberix.redpillracoon

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
fun RowScope.ChatListScreenActions(vm: MainViewModel) {
    IconButton(onClick = { vm.showNewGroup = true }, enabled = !vm.busy) {
        Icon(Icons.Default.GroupAdd, contentDescription = "New group", tint = KeepGold)
    }
    IconButton(onClick = { vm.signOut() }, enabled = !vm.busy) {
        Icon(Icons.Default.Logout, contentDescription = "Sign out", tint = KeepGold)
    }
}
