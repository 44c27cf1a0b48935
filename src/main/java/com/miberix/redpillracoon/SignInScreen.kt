/*
 * Shows the sign-in form and keeps no state of its own: each field reads from and writes to
 * MainViewModel's username and password, the button calls vm.signIn(), and vm.busy and vm.error
 * set what the button and the message line show. The result of a sign-in reaches this screen only
 * through those two view-model values.
 */
package com.miberix.redpillracoon

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun SignInScreen(vm: MainViewModel) {
    // Both fields share one colour set. Ink text on a parchment fill stays readable against the
    // stone background, and the border turns from ridge to gold on the field that has focus.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = KeepInk,
        unfocusedTextColor = KeepInk,
        focusedContainerColor = KeepParchment,
        unfocusedContainerColor = KeepParchment,
        focusedBorderColor = KeepGold,
        unfocusedBorderColor = KeepRidge,
        focusedLabelColor = KeepInk,
        unfocusedLabelColor = KeepInk,
    )
    // spacedBy with CenterVertically puts 12dp between children and centres the whole stack
    // vertically when it is shorter than the screen. The 32dp padding keeps the full-width fields
    // off the screen edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(KeepStone)
            .padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        KeepLogo(size = 72.dp)
        Text("Redpill Raccoon", color = KeepGold, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
        // The field shows only vm.username, and every edit is written straight back. The view
        // model therefore holds the one copy of the text that signIn reads.
        OutlinedTextField(
            value = vm.username,
            onValueChange = { vm.username = it },
            label = { Text("Username", fontFamily = FontFamily.Serif) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            colors = fieldColors,
        )
        // Same write-back as the username field. PasswordVisualTransformation masks only what is
        // drawn, so vm.password still holds the plain text. KeyboardType.Password asks for a
        // password keyboard.
        OutlinedTextField(
            value = vm.password,
            onValueChange = { vm.password = it },
            label = { Text("Password", fontFamily = FontFamily.Serif) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
            colors = fieldColors,
        )
        // The button is disabled while vm.busy is true, so a second sign-in cannot start during
        // one that is running. The disabled colours switch it to ridge and parchment.
        Button(
            onClick = { vm.signIn() },
            enabled = !vm.busy,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = KeepGold,
                contentColor = KeepStone,
                disabledContainerColor = KeepRidge,
                disabledContentColor = KeepParchment,
            ),
        ) {
            Text("Sign in", fontFamily = FontFamily.Serif)
        }
        // A null error shows nothing. Any non-null text appears under the button in the theme's
        // error colour.
        vm.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, fontFamily = FontFamily.Serif)
        }
    }
}
