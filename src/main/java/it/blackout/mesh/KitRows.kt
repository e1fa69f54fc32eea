/*
 * Builds the rows and inputs that take a choice or text: switch rows, segmented pickers, status
 * chips and text boxes. The visible switch never takes input itself. The row around it owns the
 * toggle and its press feedback, so one tap target and one screen-reader node cover the whole row.
 * Segmented options and the two-way pill share one generic picker, and the text inputs share one
 * styled BasicTextField.
 */
package it.blackout.mesh

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Switches ────────────────────────────────────────────────────────────────

/** A switch that only shows [on]: green when on, grey when off. The row around it takes the tap. */
@Composable
fun Toggle(on: Boolean) = Switch(
    on, null,
    colors = SwitchDefaults.colors(
        checkedThumbColor = Color.White, checkedTrackColor = Theme.safe, checkedBorderColor = Theme.safe,
        uncheckedThumbColor = Theme.dim, uncheckedTrackColor = Theme.tile, uncheckedBorderColor = Theme.line,
    ),
)

/**
 * A row that flips [checked] when tapped anywhere: an optional icon, [title] and [sub] under it,
 * the switch at the end. Dimmed and still while [enabled] is false.
 */
@Composable
fun ToggleRow(
    @DrawableRes icon: Int?,
    title: String,
    checked: Boolean,
    sub: String? = null,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit,
) {
    // The row, not the switch, is the toggle target: it reports the Switch role and calls onChange
    // with the flipped value. While disabled, the hover icon also falls back to the default
    // pointer.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).alpha(if (enabled) 1f else 0.4f)
            .pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default)
            .toggleable(checked, null, rowPress, enabled, Role.Switch, onChange)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spacer is inside the let, so rows without an icon start their text at the padding
        // edge.
        icon?.let { Ic(it, Theme.text, 22.dp); Spacer(Modifier.width(16.dp)) }
        // weight(1f) gives the text all the width left beside the switch, which keeps the switch
        // pinned to the end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Txt(title, 17, FontWeight.SemiBold)
            sub?.let { Txt(it, 14, color = Theme.dim) }
        }
        Spacer(Modifier.width(8.dp))
        // Toggle has no change handler, so taps on the switch fall through to the row's
        // toggleable.
        Toggle(checked)
    }
}

/** [ToggleRow] without an icon, [sub] last. */
@Composable
fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit, sub: String? = null) =
    ToggleRow(null, title, checked, sub, onChange = onChange)

// ── Choices ─────────────────────────────────────────────────────────────────

/**
 * One of [options], side by side in a capsule; the chosen one sits on the light pill. A tap on
 * another calls [onSelected].
 */
@Composable
private fun <T> SegmentedOptions(options: List<T>, selected: T, label: (T) -> String, onSelected: (T) -> Unit) {
    // selectableGroup marks the row as one radio group for screen readers, and the 4 dp padding
    // leaves a rim of tile round the pill.
    Row(
        Modifier.fillMaxWidth().background(Theme.tile, CircleShape).padding(4.dp).selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Options are compared with ==, so selected must equal one of them, or no option sits on
        // the pill.
        options.forEach { opt ->
            val on = opt == selected
            // Each option takes an equal share of the width. A tap on the chosen one does nothing,
            // so the Buzz tick and onSelected fire only on a real change.
            Box(
                Modifier.weight(1f).heightIn(min = 40.dp)
                    .pointerHoverIcon(PointerIcon.Hand)
                    .selectable(on, null, rowPress, true, Role.RadioButton) { if (!on) { Buzz.play(Buzz.Tick); onSelected(opt) } }
                    .background(if (on) Theme.pill else Color.Transparent, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The chosen label is dark on the light pill, and the others are dim on the tile.
                Txt(label(opt), 14, FontWeight.SemiBold, if (on) Color(0xFF111111) else Theme.dim, maxLines = 1)
            }
        }
    }
}

/** Two choices, [left] and [right], as [SegmentedOptions]; [rightOn] tells which is chosen. */
@Composable
fun PillSwitch(left: String, right: String, rightOn: Boolean, set: (Boolean) -> Unit) =
    SegmentedOptions(listOf(false, true), rightOn, { if (it) right else left }, set)

/** A short word in [color] on a faint wash of it. */
@Composable
fun Chip(text: String, color: Color) {
    // The wash is the same colour at 16 percent alpha, so one colour gives both the background and
    // the text.
    Box(Modifier.background(color.copy(alpha = 0.16f), CircleShape).padding(horizontal = 10.dp, vertical = 4.dp)) {
        Txt(text, 13, FontWeight.SemiBold, color, maxLines = 1)
    }
}

/** A person's last check-in as a [Chip]; nothing when there is none. */
@Composable
fun StatusPill(state: CheckIn?) = when (state) {
    // null draws nothing and takes no space, and every value other than HELP shows Safe.
    null -> {}
    CheckIn.HELP -> Chip("Needs help", Theme.help)
    else -> Chip("Safe", Theme.safe)
}

// ── Typing ──────────────────────────────────────────────────────────────────

/**
 * A text box in [shape] showing [placeholder] while empty. With [onSend], Enter sends and
 * Shift+Enter starts a new line.
 */
@Composable
fun TextBox(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    singleLine: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(16.dp),
    onSend: (() -> Unit)? = null,
) {
    // onPreviewKeyEvent sees Enter before the text field does. With onSend set, an unshifted Enter
    // key-down is consumed and never becomes a newline; with Shift held, or with no onSend, the
    // key passes on to the field. A multi-line box grows to at most six lines.
    BasicTextField(
        value, onChange,
        modifier.heightIn(min = 52.dp).background(Theme.tile, shape)
            .onPreviewKeyEvent { e ->
                if (onSend != null && e.key == Key.Enter && e.type == KeyEventType.KeyDown && !e.isShiftPressed) { onSend(); true }
                else false
            },
        textStyle = TextStyle(color = Theme.text, fontSize = 16.sp),
        keyboardOptions = keyboardOptions,
        singleLine = singleLine,
        maxLines = if (singleLine) 1 else 6,
        cursorBrush = SolidColor(Theme.text),
        decorationBox = { inner ->
            Box(Modifier.padding(horizontal = 18.dp, vertical = 15.dp)) {
                // The placeholder is drawn in the same padded box as the field, so the cursor
                // starts where the placeholder does; it shows only while value is empty.
                if (value.isEmpty()) Txt(placeholder, 16, color = Theme.faint, maxLines = 1)
                inner()
            }
        },
    )
}

/** A [TextBox] with its [label] over it. */
@Composable
fun InputField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    singleLine: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Txt(label, 14, FontWeight.SemiBold)
        // The box fills the column's width, and the label sits 6 dp above it.
        TextBox(value, onChange, placeholder, singleLine, keyboardOptions, Modifier.fillMaxWidth())
    }
}
