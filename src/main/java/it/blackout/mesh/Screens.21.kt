package it.blackout.mesh

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

/**
 * Add a place to the board, optionally anchored to where you are now. The
 * kind and the note travel along; the position is requested when you hit
 * Share, or you can post without it. The place is public and disappears
 * after 7 days.
 */
@Composable
fun AddPlaceSheet(
    // Whether location can be used: decides whether to show the
    // "Allow location" button.
    allowed: Boolean,
    // The activity, to ask for location again.
    a: MainActivity,
    // Call to close the sheet.
    close: () -> Unit
) {
    val context = LocalContext.current
    var kind by remember { mutableStateOf(PlaceKind.entries.first()) }
    var note by remember { mutableStateOf("") }
    // Whether the place goes out with your position.
    var withSpot by remember(allowed) { mutableStateOf(allowed) }
    // While the position is being found.
    var sending by remember { mutableStateOf(false) }
    // Checked when the position arrives: while true, a late fix posts nothing and the sheet stays
    // open.
    var cancel by remember { mutableStateOf(false) }

    // A place needs a note or a position. While it has neither, Share is disabled and the hint at
    // the bottom shows. A note of only spaces counts as blank.
    val empty = note.isBlank() && !withSpot
    SheetPage {
        // Kind: two tiles a row, each with an icon and the word.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // With an odd number of kinds the last row holds a single tile.
            PlaceKind.entries.chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    row.forEach { k ->
                        val on = k == kind
                        Row(
                            // Hand cursor on hover, a press effect and radio semantics.
                            Modifier.weight(1f).pointerHoverIcon(PointerIcon.Hand).selectable(selected = on, interactionSource = null, indication = Press(0.97f, RoundedCornerShape(20.dp), 0.1f, haptic = 2), role = Role.RadioButton, onClick = { kind = k }).background(if (on) Color(0xFFFAFAFA) else Theme.card, RoundedCornerShape(20.dp)).padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Ic(kindIcon(k), if (on) Color.Black else Theme.text, size = 24.dp)
                            Spacer(Modifier.width(10.dp))
                            Txt(k.word, size = 17, weight = FontWeight.SemiBold, color = if (on) Color.Black else Theme.text)
                        }
                    }
                }
            }
        }
        InputField("Details", note, { note = it }, "Tap at the school gym, bring bottles", false, KeyboardOptions(capitalization = KeyboardCapitalization.Sentences))
        // Option to anchor the place on your position.
        Card {
            Row(
                Modifier.fillMaxWidth().pointerHoverIcon(PointerIcon.Hand).selectable(selected = withSpot, role = Role.Checkbox, onClick = { withSpot = !withSpot }).padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Txt("Add my position", weight = FontWeight.SemiBold)
                    Txt(if (withSpot) "at this spot: the place goes out with it" else "post it without a spot: you can mark it later", size = 13, color = Theme.dim)
                }
            }
        }
        // Shown only when a spot is wanted but location can't be used.
        if (withSpot && !allowed) {
            // Location can't be used: the place can still go out with its details.
            Txt("Location isn't allowed for DarkProof: the place can only go out with its details.", size = 14, color = Theme.help)
            GhostButton("Allow location", onClick = { a.askLocation() })
        }
        Txt("Anyone with DarkProof can see it, nearby or online. Once shared it can't be taken back, but it disappears after 7 days.", size = 14, color = Theme.dim)
        PrimaryButton(if (sending) "Finding your position\u2026" else "Share", enabled = !sending && !empty) {
            // Kind and note are read at tap time, so edits made while the position is found don't
            // change what gets posted.
            val k = kind
            val n = note.trim()
            // Without permission the place goes out with no spot even if the option is on, as the
            // help text above says.
            if (!withSpot || !allowed) { addPlace(k, n, null); close() }
            else {
                // Blocks a second tap from starting another request. If finding the position
                // fails, only this flag is cleared: nothing is posted and the sheet stays open, so
                // Share can be tried again.
                sending = true
                // One position fix is enough to anchor the place.
                getCurrentPosition(context, { s, acc -> sending = false; if (!cancel) { addPlace(k, n, Spot(s, acc)); close() } }, { sending = false })
            }
        }
        if (empty) Txt("Add details or your position, so people can find it.", size = 14, color = Theme.dim)
    }
}
