/*
 * Provides the app's modal surfaces: a full-height sheet, a short sheet, a two-answer choice sheet
 * with an optional countdown, and a plain alert dialog. The sheets all go through Overlay and the
 * panel modifier. Overlay is a focusable Popup over the whole window with a dimmed backdrop that
 * dismisses on a tap. The panel modifier consumes taps, so they never reach that backdrop.
 * ChoiceSheet builds on SmallSheet and this kit's buttons, while Confirm uses Material's
 * AlertDialog instead.
 */
package it.blackout.mesh

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.delay

/** Lays a popup over the whole window. */
private object WholeWindow : PopupPositionProvider {
    /**
     * Always the window origin: the overlay fills the window, so the anchor and the content size
     * play no part.
     */
    override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize) =
        IntOffset.Zero
}

/**
 * Dims the window and holds [panel] above it. A tap on the dimmed part or Escape calls
 * [onDismiss]; taps on the panel stay with the panel.
 */
@Composable
private fun Overlay(onDismiss: () -> Unit, panel: @Composable BoxScope.() -> Unit) {
    // Read through rememberUpdatedState because the pointerInput(Unit) tap detector is never
    // restarted and would otherwise keep the first onDismiss.
    val dismiss by rememberUpdatedState(onDismiss)
    // A focusable popup takes key input, so the back and Escape dismiss requests reach
    // onDismissRequest.
    Popup(WholeWindow, onDismissRequest = { dismiss() }, properties = PopupProperties(focusable = true)) {
        // Padding is applied after the tap detector, so the 20 dp margin round the panel still
        // counts as backdrop and dismisses.
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f))
                .pointerInput(Unit) { detectTapGestures { dismiss() } }
                .padding(20.dp),
            contentAlignment = Alignment.Center,
            content = panel,
        )
    }
}

/** A panel that swallows taps, so they don't reach the dimmed window behind it. */
private fun Modifier.panel(maxWidth: Int): Modifier = this
    .widthIn(max = maxWidth.dp).fillMaxWidth()
    .background(Theme.card, RoundedCornerShape(28.dp))
    .border(1.dp, Theme.line, RoundedCornerShape(28.dp))
    .pointerInput(Unit) { detectTapGestures { } }

/**
 * A full sheet: [title] and a close button over [content], which scrolls. Without [close] it
 * has no close button and stays until its caller takes it away.
 */
@Composable
fun SheetPage(title: String? = null, close: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    // Without close the dismiss request does nothing, so backdrop taps and Escape leave the sheet
    // in place.
    Overlay({ close?.invoke() }) {
        // The sheet is capped at 640 dp wide and fills the height left inside the overlay's
        // padding.
        Column(Modifier.panel(640).fillMaxHeight()) {
            Row(Modifier.fillMaxWidth().padding(start = 24.dp, end = 14.dp, top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                // The title box takes the row's spare width, so the close button stays at the end
                // even when there is no title.
                Box(Modifier.weight(1f)) {
                    title?.let { Txt(it, 22, FontWeight.Black, maxLines = 2, modifier = Modifier.semantics { heading() }) }
                }
                if (close != null) RoundIcon(R.drawable.ic_close, 44.dp, desc = "Close", onClick = close)
            }
            // weight(1f) gives the content the height under the header, where it scrolls while the
            // header stays fixed.
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp, 12.dp, 24.dp, 24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                content = content,
            )
        }
    }
}

/** A short sheet around its [content], which brings its own title and buttons. */
@Composable
fun SmallSheet(onDismiss: () -> Unit = {}, content: @Composable ColumnScope.() -> Unit) {
    Overlay(onDismiss) {
        // Narrower than SheetPage and only as tall as its content; it scrolls once the content is
        // taller than the space allowed.
        Column(
            Modifier.panel(520).verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = content,
        )
    }
}

/**
 * A question with two answers: [confirm], red when [danger], and [cancel]. With a [countdown]
 * the sheet answers [cancel] by itself after that many seconds, counting down on the button.
 * [content] goes between the text and the buttons.
 */
@Composable
fun ChoiceSheet(
    title: String,
    text: String,
    confirm: String,
    cancel: String = "Cancel",
    countdown: Int = 0,
    danger: Boolean = false,
    @DrawableRes icon: Int? = null,
    onCancel: () -> Unit,
    onDismiss: () -> Unit = onCancel,
    onConfirm: () -> Unit,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // Seconds left, starting at countdown; remembered, so the count survives recomposition.
    var left by remember { mutableIntStateOf(countdown) }
    // Holds the latest onCancel, so the timer, started only once, still calls the current
    // callback.
    val cancelNow by rememberUpdatedState(onCancel)
    // Keyed on Unit, the timer starts once when the sheet enters composition and is cancelled if
    // the sheet leaves first. A countdown of 3 shows 3, 2, 1 and 0, one second apart, and then
    // calls onCancel.
    if (countdown > 0) LaunchedEffect(Unit) {
        while (left > 0) { delay(1000); left-- }
        cancelNow()
    }
    SmallSheet(onDismiss) {
        icon?.let { Ic(it, if (danger) Theme.help else Theme.text, 36.dp) }
        Txt(title, 21, FontWeight.Black, lineHeight = 26, modifier = Modifier.semantics { heading() })
        Txt(text, 15, color = Theme.dim, lineHeight = 21)
        content()
        // danger changes only the confirm button's colours; both kinds call onConfirm.
        if (danger) DangerButton(confirm, onClick = onConfirm) else PrimaryButton(confirm, onClick = onConfirm)
        // The label reads the live left, so it recomposes every second, for example "Cancel (3)".
        SecondaryButton(if (countdown > 0) "$cancel ($left)" else cancel, onClick = onCancel)
    }
}

/** [ChoiceSheet] under the names the link dials use: stay is the cancel, go the confirm. */
@Composable
fun ChoiceSheet(
    question: String,
    caption: String,
    stay: String,
    go: String,
    @DrawableRes icon: Int? = null,
    onStay: () -> Unit,
    onGo: () -> Unit,
    onDismiss: () -> Unit = onStay,
) = ChoiceSheet(question, caption, go, stay, icon = icon, onCancel = onStay, onDismiss = onDismiss, onConfirm = onGo)

/** Asks before doing [confirm]: its button is red when [danger]; Cancel and a tap outside dismiss. */
@Composable
fun Confirm(title: String, text: String, confirm: String, danger: Boolean = false, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Unlike the sheets, this is Material's AlertDialog, so a tap outside arrives through
    // onDismissRequest and the Cancel button calls the same onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onConfirm) { Txt(confirm, 16, FontWeight.Bold, if (danger) Theme.help else Theme.text) } },
        dismissButton = { TextButton(onDismiss) { Txt("Cancel", 16, FontWeight.SemiBold, Theme.dim) } },
        title = { Txt(title, 20, FontWeight.Bold) },
        text = { Txt(text, 15, color = Theme.dim, lineHeight = 21) },
        containerColor = Theme.card,
    )
}
