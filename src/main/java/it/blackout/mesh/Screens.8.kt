package it.blackout.mesh

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * This order is the chip order; only kinds listed here can be picked.
 */
private val KINDS = listOf(
    PlaceKind.WATER to R.drawable.ic_drop,
    PlaceKind.LIGHT to R.drawable.ic_mesh,
    PlaceKind.HEAT to R.drawable.ic_flame,
    PlaceKind.MEDICAL to R.drawable.ic_help,
    PlaceKind.REST to R.drawable.ic_home,
    PlaceKind.LISTENING to R.drawable.ic_bell,
    PlaceKind.ELECTRICITY to R.drawable.ic_signal,
    PlaceKind.TRADE to R.drawable.ic_doc,
)

@Composable
fun AddPlaceSheet(close: () -> Unit) {
    val ctx = LocalContext.current
    // The cast throws unless the sheet is shown from MainActivity, which supplies sharePlace.
    val activity = ctx as MainActivity
    var kind by rememberSaveable { mutableStateOf(PlaceKind.WATER) }
    var note by rememberSaveable { mutableStateOf("") }
    var withSpot by rememberSaveable { mutableStateOf(true) }
    // Held with remember, not rememberSaveable, so a recreated sheet starts with no pending share.
    var sending by remember { mutableStateOf(false) }
    var cancel by remember { mutableStateOf<(() -> Unit)?>(null) }
    // Stop a pending share when the sheet leaves the composition.
    DisposableEffect(Unit) { onDispose { cancel?.invoke() } }
    // Reading Perms.version makes this re-check the location permission after it changes.
    val allowed = Perms.version.let { Locator.allowed(ctx) }
    // Nothing to share when the note is blank and no location will be attached. A blank note with
    // location on but permission denied still counts as empty.
    val empty = note.isBlank() && (!withSpot || !allowed)

    SheetPage("Share a place", close) {
        fun post() {
            // Re-checks what the button already checks, so a second tap while a share is pending
            // sends nothing.
            if (!empty && !sending) {
                sending = true
                // Keeps the returned handle so onDispose can cancel the share; the callback clears
                // sending and closes the sheet.
                cancel = activity.sharePlace(kind, note, withSpot) { sending = false; close() }
            }
        }

        Txt(
            "What do you have or need? Review it, then share it to the radios in range — on your mesh only, never a server.",
            12, color = Theme.text60,
        )
        SheetSection("Type") {
            KINDS.forEach { (k, icon) ->
                val on = k == kind
                FilterChip(k.label, icon, on) { Haptic.tick(); kind = k }
            }
        }
        SheetField("What should people know?",
            "e.g. Roof has rain catchments — reachable via the side gate." +
                "\nDrink options: No. Aid: 2 portions at the food kitchen, collect Mon–Fri.") {
            BasicTextField(
                value = note, onValueChange = { note = it },
                textStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 13.sp, color = Theme.text),
                cursorBrush = SolidColor(Theme.accent), modifier = Modifier.fillMaxWidth().height(143.dp).padding(14.dp),
                decorationBox = { inner ->
                    Box { if (note.isEmpty()) Txt("Describe the place and any access details…", 13, weight = FontWeight.Normal, color = Theme.text20); inner() }
                },
            )
        }
        SheetSection("Anchor location") {
            Toggle("Share with location", withSpot) { withSpot = it }
            Spacer(Modifier.height(6.dp))
            Txt(
                when {
                    !withSpot -> "Shared as text only — no coordinates sent."
                    !allowed -> "Enable location to anchor this place."
                    else -> "A ~65 m anchor is attached so others in range can find it."
                },
                11, color = Theme.text38,
            )
        }
        Spacer(Modifier.height(4.dp))
        AccentButton(
            "Share place", enabled = !empty && !sending,
            icon = if (sending) R.drawable.ic_sync else R.drawable.ic_announce,
            modifier = Modifier.fillMaxWidth(),
            onClick = { Haptic.tick(); post() },
        )
        Spacer(Modifier.height(20.dp))
    }
}

@Composable
private fun FilterChip(label: String, @DrawableRes icon: Int?, on: Boolean, tap: () -> Unit) {
    // A minimum height of 48 dp keeps the chip a comfortable touch target.
    Row(
        modifier = Modifier.heightIn(min = 48.dp).pointerHoverIcon(PointerIcon.Hand)
            .selectable(selected = on, interactionSource = null, indication = Press(0.94f, haptic = 2), role = Role.Tab, onClick = tap)
            .background(if (on) Color(0xFFFAFAFA) else Theme.tile, CircleShape)
            .litEdge(CircleShape, if (on) .6f else .10f)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null icon leaves out the icon and its spacer, so the label sits alone.
        icon?.let {
            Ic(it, tint = if (on) Color.Black else Theme.text, 18.dp)
            Spacer(Modifier.width(6.dp))
        }
        Txt(label, 16, FontWeight.SemiBold, if (on) Color.Black else Theme.text)
    }
}
