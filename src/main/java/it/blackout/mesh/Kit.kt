/*
 * Provides the shared building blocks of the interface: text styles, icons, cards, layout helpers
 * and person badges, all coloured from Theme. Most helpers are thin wrappers that fix sizes and
 * colours and forward to the general Txt, Ic or Card, so a change to those three spreads to every
 * screen. Sizes passed as plain Int are sp for text and dp for badges, converted where they are
 * used.
 */
package it.blackout.mesh

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Text ────────────────────────────────────────────────────────────────────

/** One line or paragraph of text in the app's palette; [size] and [lineHeight] are in sp. */
@Composable
fun Txt(
    text: String,
    size: Int = 16,
    weight: FontWeight = FontWeight.Normal,
    color: Color = Theme.text,
    modifier: Modifier = Modifier,
    align: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    lineHeight: Int? = null,
) {
    // A null align or lineHeight becomes Unspecified, so the platform default applies. Text that
    // runs past maxLines always ends in an ellipsis.
    Text(
        text,
        modifier,
        color = color,
        fontSize = size.sp,
        fontWeight = weight,
        textAlign = align ?: TextAlign.Unspecified,
        lineHeight = lineHeight?.sp ?: TextUnit.Unspecified,
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
    )
}

/**
 * [Txt] with its colour third: at most [n] lines (0 for no limit), and at least [m] dp tall,
 * the text centred in that height.
 */
@Composable
fun Txt(text: String, size: Int, color: Color, n: Int = 0, modifier: Modifier = Modifier, m: Int = 0) =
    Txt(
        text, size, color = color,
        modifier = if (m > 0) modifier.heightIn(min = m.dp).wrapContentHeight() else modifier,
        maxLines = if (n > 0) n else Int.MAX_VALUE,
    )

/** A short statement that stands on its own in a card. */
@Composable
fun TextH(text: String, color: Color = Theme.text) = Txt(text, 16, FontWeight.SemiBold, color, lineHeight = 22)

/** The title at the top of a tab, with an optional line under it and a third, dimmer one. */
@Composable
fun ScreenTitle(title: String, sub: String? = null, extra: String? = null) {
    // mergeDescendants turns the title and its lines into one screen-reader node, read together.
    Column(Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Txt(title, 30, FontWeight.Black, maxLines = 1, lineHeight = 36)
        // The subtitle may take two lines and the extra line only one; each is skipped when null.
        sub?.let { Txt(it, 14, color = Theme.dim, maxLines = 2) }
        extra?.let { Txt(it, 13, FontWeight.SemiBold, Theme.faint, maxLines = 1) }
    }
}

/** A small capitalised label over a group of controls. */
@Composable
fun Kicker(text: String) =
    Txt(text.uppercase(), 12, FontWeight.Bold, Theme.dim, maxLines = 1)

// ── Icons ───────────────────────────────────────────────────────────────────

/** A drawable from [R.drawable], tinted with [tint], [size] square. */
@Composable
fun Ic(@DrawableRes icon: Int, tint: Color = Theme.text, size: Dp = 24.dp, modifier: Modifier = Modifier) =
    Image(painterResource(icon), null, modifier.size(size), colorFilter = ColorFilter.tint(tint))

/** Icons by what they stand for, for the screens that name them so. */
object I {
    // Each name maps to a drawable resource id, so these can be passed wherever Ic or Tip expect
    // an Int drawable.
    const val gear = R.drawable.ic_settings
    const val check = R.drawable.ic_verified_user
    const val help = R.drawable.ic_sos
    const val bell = R.drawable.ic_notifications
    const val group = R.drawable.ic_group
    const val shield = R.drawable.ic_shield
}

/** A tip with its icon: what to try, in a line or two. */
@Composable
fun Tip(@DrawableRes icon: Int, text: String) {
    // The icon keeps its 20 dp, and the text sits 12 dp to its end.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Ic(icon, Theme.dim, 20.dp)
        // weight(1f) lets the text take the width the icon leaves and wrap there instead of
        // pushing the row wider.
        Txt(text, 15, color = Theme.dim, modifier = Modifier.weight(1f))
    }
}

// ── Cards and layout ────────────────────────────────────────────────────────

/**
 * A rounded card on [Theme.card]. [rightSide], when given, replaces the padding on the right.
 */
@Composable
fun Card(
    modifier: Modifier = Modifier,
    padding: Dp = 16.dp,
    gap: Dp = 10.dp,
    rightSide: Dp? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Padding comes after the background, so the colour fills the whole rounded card and only the
    // content is inset. rightSide changes just the end inset: 0.dp, for example, lets a trailing
    // control reach the card's edge.
    Column(
        modifier.fillMaxWidth()
            .background(Theme.card, RoundedCornerShape(22.dp))
            .padding(start = padding, top = padding, bottom = padding, end = rightSide ?: padding),
        verticalArrangement = Arrangement.spacedBy(gap),
        content = content,
    )
}

/** A [Card] headed by [title] when there is one, its rows [gap] apart. */
@Composable
fun Card(title: String?, gap: Dp, content: @Composable ColumnScope.() -> Unit) =
    Card(gap = gap) {
        // The kicker is simply the first child, so it sits the same gap above the rows as they sit
        // from each other.
        title?.let { Kicker(it) }
        content()
    }

/**
 * The shape of a big check-in card: both top corners rounded by [top], the bottom end by [end]
 * and the bottom start by [start], so the card leans to its start like a speech bubble.
 */
fun vaultShape(top: Dp, end: Dp, start: Dp): Shape =
    RoundedCornerShape(topStart = top, topEnd = top, bottomEnd = end, bottomStart = start)

/** A card of tappable rows: the rows bring their own padding. */
@Composable
fun RowCard(content: @Composable ColumnScope.() -> Unit) =
    Card(padding = 4.dp, gap = 0.dp, content = content)

/** A sample of something shown for looking at only, framed apart from the controls. */
@Composable
fun Preview(content: @Composable () -> Unit) {
    // The contentDescription names the whole frame, so a screen reader announces the sample as an
    // example.
    Box(
        Modifier.fillMaxWidth().background(Theme.tile, RoundedCornerShape(16.dp))
            .border(1.dp, Theme.line, RoundedCornerShape(16.dp)).padding(12.dp)
            .semantics { contentDescription = "Example" },
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** A grip that shows something can be dragged: two columns of dots, [w] by [h]. */
@Composable
fun Grab(w: Dp, h: Dp) {
    // Two columns are pushed to the edges, each holding three dots spread over the full height.
    // Each dot is a third of w, so with w = 12.dp every dot is 4.dp and the columns fill two
    // thirds of the width.
    Row(Modifier.size(w, h), horizontalArrangement = Arrangement.SpaceBetween) {
        repeat(2) {
            Column(Modifier.height(h), verticalArrangement = Arrangement.SpaceBetween) {
                repeat(3) { Box(Modifier.size(w / 3).background(Theme.faint, CircleShape)) }
            }
        }
    }
}

// ── People ──────────────────────────────────────────────────────────────────

/**
 * A person's round badge, [size] dp: red when they need help, green when safe. With [showName]
 * it carries the first letter of [name], otherwise a person.
 */
@Composable
fun Avatar(name: String, check: CheckIn? = null, size: Int = 40, showName: Boolean = false) {
    // Every CheckIn value other than HELP shows green; null means no check-in and gives the
    // neutral tile.
    val bg = when (check) {
        CheckIn.HELP -> Theme.help
        null -> Theme.tile
        else -> Theme.safe
    }
    // The foreground follows the background: the plain text colour on a tile, white on red, black
    // on green.
    val fg = if (check == null) Theme.text else if (check == CheckIn.HELP) Color.White else Color.Black
    Box(
        Modifier.size(size.dp).background(bg, CircleShape).semantics { contentDescription = name },
        contentAlignment = Alignment.Center,
    ) {
        // A blank name gives an empty first letter, which falls back to the person icon even with
        // showName.
        val first = name.trim().take(1).uppercase()
        // The letter is two fifths of the badge in integer division, so a 40 badge gets 16 sp
        // text; the icon is half the badge, 20 dp.
        if (showName && first.isNotEmpty()) Txt(first, size * 2 / 5, FontWeight.Bold, fg, maxLines = 1)
        else Ic(R.drawable.ic_person, fg, (size / 2).dp)
    }
}

/** The sixteen emoji of a person's key ([P256.emoji]), in four rows of four. */
@Composable
fun PersonEmoji(emoji: List<Int>, size: Int = 20) {
    Column(
        Modifier.fillMaxWidth().background(Theme.tile, RoundedCornerShape(16.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Four per row: sixteen values give four rows, and a count not divisible by four leaves a
        // shorter last row.
        emoji.chunked(4).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each value indexes Fingerprint.EMOJI, so it must lie within that list. Every
                // cell is 1.6 times the font size wide, 32 dp at size 20, which keeps the columns
                // lined up from row to row.
                row.forEach { i ->
                    Text(Fingerprint.EMOJI[i], color = Theme.text, fontSize = size.sp, modifier = Modifier.width((size * 1.6f).dp), textAlign = TextAlign.Center)
                }
            }
        }
    }
}
