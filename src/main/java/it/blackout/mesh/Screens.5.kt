package it.blackout.mesh

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun Status(d: Delivery?, time: String?, journey: (() -> Unit)? = null) {
    // A null delivery gives no status text, so only the time is shown.
    val tail = when (d) {
        is Delivery.Delivered -> {
            val names = d.readers.map { it.name }
            // Three or more readers collapse to a count, e.g. 5 readers gives "Delivered to 5
            // people".
            val who = when (names.size) {
                1 -> names[0]
                2 -> "${names[0]} and ${names[1]}"
                else -> "${names.size} people"
            }
            "Delivered to $who"
        }
        Delivery.Sent -> "Sent"
        Delivery.Waiting -> "Waiting for a phone or internet"
        null -> null
    }
    // The row is tappable only when journey is given; otherwise the modifier chain is left
    // unchanged.
    Row(
        modifier = Modifier.padding(top = 3.dp, end = 12.dp)
            .fillMaxWidth()
            .wrapContentWidth(Alignment.End)
            .then(journey?.let { Modifier.tap(Press(0.97f, RoundedCornerShape(8.dp), 0.3f, haptic = 0), label = "How it got there", onClick = it) } ?: Modifier),
        horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically,
    ) {
        // The separator is added only when a status follows, so a row shows "12:04 · Sent" or just
        // "12:04".
        if (time != null) Txt(time + (if (tail != null) " · " else ""), 13, color = Theme.dim)
        if (d is Delivery.Delivered) { Ic(R.drawable.ic_shield, Theme.dim, 14.dp); Spacer(Modifier.width(4.dp)) }
        if (tail != null) Txt(tail, 13, color = Theme.dim, lines = 1)
    }
}

// helpers --------------------------------------------------------------------

@DrawableRes
fun kindIcon(k: PlaceKind): Int = when (k) {
    PlaceKind.WATER -> R.drawable.ic_drop
    PlaceKind.SHELTER -> R.drawable.ic_house
    PlaceKind.CHARGING -> R.drawable.ic_bolt
    PlaceKind.MEDICAL -> R.drawable.ic_cross
}

@Composable
fun KindIcon(k: PlaceKind) {
    Box(Modifier.size(48.dp).background(Theme.tile, CircleShape), contentAlignment = Alignment.Center) { Ic(kindIcon(k), Theme.text, 24.dp) }
}
