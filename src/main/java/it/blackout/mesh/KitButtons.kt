/*
 * Builds the app's button family on one private body, ButtonBody, which each public button calls
 * with its own colours, text size, shape and minimum height. Taps go through the shared tap
 * modifier with a remembered Press, and disabled buttons drop to 40 percent opacity. RoundIcon and
 * CircleAction build their own boxes from the same tap and litEdge helpers, for buttons led by an
 * icon.
 */
package it.blackout.mesh

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The body every button shares: [text] in [fg] on [bg], an optional icon before it, an optional
 * [edge] line. Dimmed and deaf to taps while [enabled] is false.
 */
@Composable
private fun ButtonBody(
    text: String,
    modifier: Modifier,
    enabled: Boolean,
    @DrawableRes icon: Int?,
    size: Int,
    bg: Color,
    fg: Color,
    edge: Color? = null,
    shape: Shape = RoundedCornerShape(18.dp),
    minHeight: Dp = 52.dp,
    onClick: () -> Unit,
) {
    // Order matters here. alpha comes first, so a disabled button dims as a whole. The border
    // follows the background, so the edge is drawn over the fill. Padding comes last, so it insets
    // only the content. The Press is remembered per shape, so a new one is built only when the
    // shape changes.
    Row(
        modifier.heightIn(min = minHeight).alpha(if (enabled) 1f else 0.4f)
            .tap(remember(shape) { Press(0.97f, shape) }, enabled, onClick = onClick)
            .background(bg, shape)
            .then(if (edge != null) Modifier.border(1.dp, edge, shape) else Modifier)
            .padding(horizontal = 18.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and the text share the fg colour and sit centred together, 8 dp apart.
        icon?.let { Ic(it, fg, 20.dp) }
        // The label may take up to two lines, centred, so a long label wraps before it is cut.
        Txt(text, size, FontWeight.Bold, fg, maxLines = 2, align = TextAlign.Center)
    }
}

/** The main action of a screen: black on white, full width. */
@Composable
fun PrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    @DrawableRes icon: Int? = null,
    size: Int = 16,
    onClick: () -> Unit,
) = ButtonBody(text, modifier.fillMaxWidth(), enabled, icon, size, Theme.text, Color.Black, onClick = onClick)

/** A second choice beside or under the main one: [color] on a tile, full width. */
@Composable
fun SecondaryButton(
    text: String,
    modifier: Modifier = Modifier,
    @DrawableRes icon: Int? = null,
    color: Color = Theme.text,
    onClick: () -> Unit,
) = ButtonBody(text, modifier.fillMaxWidth(), true, icon, 16, Theme.tile, color, onClick = onClick)

/** Something that can't be taken back: white on red, full width. */
@Composable
fun DangerButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) =
    ButtonBody(text, modifier.fillMaxWidth(), true, null, 16, Theme.help, Color.White, onClick = onClick)

/** A quiet action inside a row or card: outlined, on a tile when [fill] is set, as wide as its text. */
@Composable
fun GhostButton(text: String, enabled: Boolean = true, fill: Boolean = false, onClick: () -> Unit) =
    ButtonBody(
        text, Modifier, enabled, null, 15, if (fill) Theme.tile else Color.Transparent, Theme.text, Theme.line,
        RoundedCornerShape(14.dp), 40.dp, onClick,
    )

/** A way out that needs no weight: text only, under the buttons. */
@Composable
fun TextAction(text: String, onClick: () -> Unit) =
    ButtonBody(text, Modifier.fillMaxWidth(), true, null, 16, Color.Transparent, Theme.dim, minHeight = 44.dp, onClick = onClick)

/** One of two or more answers side by side, [fg] on [bg], as a capsule. */
@Composable
fun CapsuleChoice(text: String, bg: Color, fg: Color, modifier: Modifier = Modifier, onClick: () -> Unit) =
    ButtonBody(text, modifier, true, null, 16, bg, fg, shape = CircleShape, minHeight = 48.dp, onClick = onClick)

/**
 * A round icon button of [size]. It has no text, so the first word of [desc] is written under the
 * icon, which is only a placeholder shape; [desc] is also its name for a screen reader.
 */
@Composable
fun RoundIcon(
    @DrawableRes icon: Int,
    size: Dp = 44.dp,
    tint: Color = Theme.text,
    background: Color = Theme.tile,
    desc: String? = null,
    onClick: () -> Unit,
) {
    // desc names both the tap and the node for screen readers; contentDescription is set only when
    // desc is non-null.
    Box(
        Modifier.size(size)
            .tap(remember { Press(0.92f, CircleShape, bouncy = true) }, label = desc, onClick = onClick)
            .background(background, CircleShape)
            .litEdge(CircleShape)
            .semantics { desc?.let { contentDescription = it } },
        contentAlignment = Alignment.Center,
    ) {
        // Takes the first word of desc, keeps letters and digits only, and cuts it to eight
        // characters: "Close sheet" gives "Close", and "Add-contact now" gives "Addconta".
        val word = desc?.substringBefore(' ')?.filter { it.isLetterOrDigit() }?.take(8)
        // Below 40 dp there is no room for the word, so only the icon is drawn, at a larger 45
        // percent. The default 44 dp shows the word.
        if (word.isNullOrEmpty() || size < 40.dp) Ic(icon, tint, size * 0.45f)
        else Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // With a word, the icon shrinks to about a third of the button, 14 dp at 44 dp, to
            // leave room for the 9 sp text.
            Ic(icon, tint, size * 0.32f)
            Txt(word, 9, FontWeight.SemiBold, tint, maxLines = 1)
        }
    }
}

/**
 * One action of the add tray: an icon in a circle of [color] with [label] under it. A [moment]
 * rings the circle while a safe check-in is being sent.
 */
@Composable
fun CircleAction(
    @DrawableRes icon: Int,
    label: String,
    modifier: Modifier = Modifier,
    color: Color = Theme.tile,
    moment: SafeMoment? = null,
    onClick: () -> Unit,
) {
    // A luminance above 0.4 counts as light, so the icon is black on light circles and white on
    // dark ones.
    val fg = if (color.luminance() > 0.4f) Color.Black else Color.White
    // The tap covers the circle and the label together, and the 72 dp minimum width gives short
    // labels a wider target.
    Column(
        modifier.widthIn(min = 72.dp).tap(remember { Press(0.95f, RoundedCornerShape(16.dp)) }, role = Role.Button, onClick = onClick)
            .padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // safeRing is added only while moment is non-null, so idle actions carry no extra
        // modifier.
        Box(
            Modifier.size(60.dp)
                .then(if (moment != null) Modifier.safeRing(moment, CircleShape) else Modifier)
                .background(color, CircleShape).litEdge(CircleShape),
            contentAlignment = Alignment.Center,
        ) { Ic(icon, fg, 26.dp) }
        // The label keeps the default text colour rather than fg, because it sits under the
        // circle, not on it.
        Txt(label, 13, FontWeight.SemiBold, maxLines = 2, align = TextAlign.Center)
    }
}
