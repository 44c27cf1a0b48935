package com.miberix.redpillracoon

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// The app's colours; the first four carry the values of R.color.keep_*.
val KeepGold = Color(0xFFD4AF37)
val KeepParchment = Color(0xFFF1E3C6)
val KeepStone = Color(0xFF2B2622)
val KeepWood = Color(0xFF4A3426)
val KeepCrimson = Color(0xFF8B1E2D)
val KeepInk = Color(0xFF1E1A16)
val KeepRidge = Color(0xFF8C7A5B)

@Composable
fun KeepLogo(size: Dp) {
    Image(painterResource(R.drawable.logo), contentDescription = "Logo", modifier = Modifier.size(size))
}

/** Up to two initials from the first words of a title, e.g. "Notes to self" gives "NT"; blank gives "?". */
fun String.initialsOf(): String =
    trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
        .joinToString("") { it.first().uppercase() }.ifEmpty { "?" }

/** The time of day of an ISO-8601 timestamp, e.g. "14:05"; other text such as "now" as it is; blank gives "". */
fun shortTime(at: String): String {
    val s = at.trim()
    val instant = runCatching { Instant.parse(s) }.getOrNull() ?: return s
    return DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(instant)
}
