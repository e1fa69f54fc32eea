/*
 * Compose screens guide the user toward a group member asking for help, using only how strong
 * their Bluetooth signal is. FinderSheet looks the person up from the messages, then shows one of
 * three bodies: a device with no Bluetooth, Bluetooth switched off, or LiveFinder. LiveFinder
 * starts signal readings while it is on screen and polls them once a second. Readings pass through
 * an AtomicReference inbox into a FinderMath.Tracker, and FinderWords turns each step into a Shown
 * value that FinderBody and FinderRing draw. When FinderFake.readings is present, that list
 * replaces the live signal.
 */
package it.blackout.mesh

import android.widget.Toast
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.delay

/**
 * Colour of ticks that are off, blended toward the tint as a tick lights; the resting rings use it
 * too.
 */
private val Unlit = Color(0xFF2B2B2B)

/**
 * Radii of the band circles as fractions of the ring's half size, all inside the ticks' inner edge
 * at 0.81. Circle i lights when shown.level is above i, so level 2 lights 0.765 and 0.715 from the
 * outside in.
 */
private val BandRings = listOf(0.765f, 0.715f, 0.665f)

/**
 * True when the trial is on and p asks for help, is not a report and has a
 * finder link to read.
 */
fun findable(p: Person?, trial: Boolean): Boolean = trial && p != null &&
    !p.isReport() && p.checkIn == CheckIn.HELP && p.finder != null

@Composable
fun FinderSheet(
    s: AppState, a: MainActivity, messages: List<Message>, id: String, close: () -> Unit,
) {
    val code = s.group?.code
    // Keyed on messages, id and s.tick, so the person is looked up again as messages arrive or the
    // tick moves. It is null when no one with this id is found.
    val p = remember(messages, id, s.tick) { peopleOf(a, messages, code).find { it.id == id } }
    // The link is kept only while the person still asks for help and is not a report. Once they
    // check in otherwise, the else branch shows the ended card instead of a finder.
    val link = p?.finder?.takeIf { p.checkIn == CheckIn.HELP && !p.isReport() }
    SheetPage(FinderWords.title(p?.name ?: "Someone"), close) {
        if (p != null && link != null) {
            when {
                // The device check comes before the switched-off check, so a device without
                // Bluetooth never offers to turn it on.
                !Here.bluetooth -> FinderOnComputer(FinderAsker.of(p))
                s.bluetoothOff -> FinderBluetoothOff(
                    FinderAsker.of(p), remember(a) { { a.turnOnBluetooth() } },
                )
                else -> LiveFinder(p, link, withThem = remember(a, s, p, code, close) {
                    {
                        // When the mesh is not ready the tap does nothing and the sheet stays
                        // open.
                        if (meshReady(a)) {
                            val to = s.group?.name ?: "your group"
                            // The send runs on its own thread, off the composition thread; the
                            // toast below shows at once without waiting for it.
                            Thread { MeshEngine.send(FinderWords.withThem(p.name), group = code) }.start()
                            // Links.now().any is read at the moment of the tap and only chooses
                            // the wording; the message is handed to MeshEngine.send either way.
                            Toast.makeText(a,
                                if (Links.now().any) "Sent to $to"
                                else "Saved. It goes out when a phone or the internet is in reach.",
                                Toast.LENGTH_LONG).show()
                            close()
                        }
                    }
                })
            }
        } else {
            // Reached when the person is gone or no longer findable; the flag picks the ended text
            // for someone who checked in safe.
            Card { Txt(FinderWords.ended(p?.name ?: "Someone", p?.checkIn == CheckIn.SAFE), 16, color = Theme.dim) }
        }
    }
}

@Composable
private fun LiveFinder(p: Person, link: String, withThem: () -> Unit) {
    KeepScreenOn()
    val name by rememberUpdatedState(p.name)
    // When non-null, these canned readings drive the screen in place of Bluetooth, one entry per
    // second.
    val fake = remember { FinderFake.readings }
    // The RSSI callback writes the latest value here. The loop takes and clears it each second, so
    // only the newest of several readings counts, and a second with none yields null.
    val inbox = remember { AtomicReference<Int?>() }
    // The first frame shows no reach, no role and no step until the loop's first pass.
    var shown by remember { mutableStateOf(FinderWords.shown(p.name, FinderReach.NONE, FinderRole.NONE, null)) }
    var debug by remember { mutableStateOf<String?>(null) }
    // Signal readings run only while this screen is shown.
    WhileOnScreen(link) {
        // With fake readings, or with no ble, nothing is started and the inbox stays empty.
        if (fake == null) MeshEngine.ble?.startRssi(link) { inbox.set(it) }
        // The returned lambda is the cleanup that WhileOnScreen runs when the screen goes away.
        return@WhileOnScreen { if (fake == null) MeshEngine.ble?.stopRssi() }
    }
    // Keyed on link, so a new link restarts both the tracker and the second count from zero.
    LaunchedEffect(link) {
        val t = FinderMath.Tracker()
        var second = 0L
        while (true) {
            val reach = if (fake != null) FinderReach.BLUETOOTH else MeshEngine.finderReach(link)
            val role = if (fake != null) FinderRole.FAKE else (MeshEngine.ble?.rssiRole() ?: FinderRole.NONE)
            // With fake readings, second 0 reads entry 0; past the end of the list, getOrNull
            // gives null.
            val raw = if (fake != null) fake.getOrNull(second.toInt()) else inbox.getAndSet(null)
            // A reading is passed only while reach is Bluetooth; otherwise the tracker gets null
            // for that second, even if a value sat in the inbox.
            val step = t.step(second, if (reach == FinderReach.BLUETOOTH) raw else null)
            // name comes from rememberUpdatedState, so a renamed person shows the new name without
            // restarting this loop.
            shown = FinderWords.shown(name, reach, role, step)
            second++
            delay(1000)
        }
    }
    // Buzz when the shown word changes, but not for the first word.
    var felt by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(shown.word) {
        // felt starts null, so the first word sets it without a buzz. Later changes buzz Confirm
        // when shown.here, else Tick.
        if (felt != null && felt != shown.word) Buzz.play(if (shown.here) Buzz.Confirm else Buzz.Tick)
        felt = shown.word
    }
    FinderBody(shown, FinderAsker.of(p), debug, withThem)
}

@Composable
fun FinderBody(shown: FinderWords.Shown, asker: FinderAsker, debug: String? = null, withThem: (() -> Unit)?) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
        FinderRing(shown)
        // The trend and note lines appear only when FinderWords supplies them.
        shown.trend?.let { Txt(it, 15, FontWeight.SemiBold, Theme.text, align = TextAlign.Center) }
        shown.note?.let { Txt(it, 15, color = Theme.dim, align = TextAlign.Center) }
        if (debug != null) Txt(debug, 12, color = Theme.faint, align = TextAlign.Center, maxLines = 2)
    }
    FinderCard(asker) {
        Txt("Bluetooth can't tell direction, only stronger or weaker. Walls and people weaken it.", 14, color = Theme.dim)
        // Passing null for withThem hides the button, as the computer and Bluetooth-off screens
        // do.
        if (withThem != null) PrimaryButton(FinderWords.withThem(asker.name), onClick = withThem)
    }
}

@Composable
fun FinderRing(shown: FinderWords.Shown) {
    // The tick count is animated as a float, so the ring fills smoothly between whole counts.
    val lit by animateFloatAsState(shown.ticks.toFloat(), Motion.fade(450), label = "ticks")
    val tint by animateColorAsState(if (shown.here) Theme.safe else Color.White, Motion.fade(300), label = "tint")
    Box(Modifier.size(272.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize().clearAndSetSemantics {}) {
            val r = size.minDimension / 2
            val n = 36
            val outer = r * 0.96f
            val inner = r * 0.81f
            val w = 3.8.dp.toPx()
            for (i in 0 until n) {
                // Angles start at minus 90 degrees, so tick 0 sits at the top and later ticks run
                // clockwise in screen coordinates.
                val ang = Math.toRadians(i * 360.0 / n - 90.0)
                val cx = cos(ang).toFloat()
                val cy = sin(ang).toFloat()
                // Each tick's brightness is lit minus its index, clamped to 0 to 1. With lit at
                // 4.5, ticks 0 to 3 are full, tick 4 is half blended and the rest stay Unlit.
                val on = (lit - i).coerceIn(0f, 1f)
                val c = if (on <= 0f) Unlit else lerp(Unlit, tint, on)
                drawLine(c,
                    Offset(center.x + cx * inner, center.y + cy * inner),
                    Offset(center.x + cx * outer, center.y + cy * outer),
                    strokeWidth = w, cap = StrokeCap.Round)
            }
            BandRings.forEachIndexed { i, f ->
                val on = shown.level > i
                // Lit bands use the tint at 0.55 alpha when here and at 0.3 otherwise; unlit bands
                // are a faint white.
                val c = if (on) tint.copy(alpha = if (shown.here) 0.55f else 0.3f) else Color.White.copy(alpha = 0.06f)
                drawCircle(c, radius = r * f, style = Stroke(width = 1.5.dp.toPx()))
            }
        }
        // The canvas's semantics are cleared, and this column is a polite live region, so a screen
        // reader hears the word and line as they change.
        Column(Modifier.widthIn(max = 170.dp).semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Words over 8 characters drop from size 34 to 26 so they fit one line inside the
            // ring.
            val big = if (shown.word.length > 8) 26 else 34
            Txt(shown.word, big, FontWeight.Black, if (shown.here) Theme.safe else Theme.text,
                align = TextAlign.Center, maxLines = 1, lineHeight = big + 4)
            Txt(shown.line, 14, FontWeight.Medium, Theme.dim, Modifier.widthIn(max = 150.dp),
                maxLines = 3, lineHeight = 18, align = TextAlign.Center)
        }
    }
}

@Composable
fun FinderCard(asker: FinderAsker, more: @Composable ColumnScope.() -> Unit) {
    Card(padding = 16.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(asker.name, CheckIn.HELP, 48)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Txt(FinderWords.card(asker.name), 17, FontWeight.SemiBold, maxLines = 2)
                Txt(asker.line(), 14, color = Theme.dim, maxLines = 1)
            }
        }
        // Extra content from the caller goes under the avatar row, inside the same card.
        more()
    }
}

/** Shown when this device has no Bluetooth to read the signal with. */
@Composable
fun FinderOnComputer(asker: FinderAsker) {
    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Box(Modifier.size(72.dp).background(Theme.tile, CircleShape), contentAlignment = Alignment.Center) {
            val i = 7
            Ic(i, Theme.text, 32.dp)
        }
        Txt(FinderWords.desktop(asker.name), 17, FontWeight.SemiBold, align = TextAlign.Center)
    }
    FinderCard(asker) { Preview { Desktop() } }
}

/** Shown while Bluetooth is off, with a button to turn it on. */
@Composable
private fun FinderBluetoothOff(asker: FinderAsker, turnOn: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(Modifier.size(72.dp).background(Theme.tile, CircleShape), contentAlignment = Alignment.Center) {
            val i = 7
            Ic(i, Theme.dim, 32.dp)
        }
        Txt("Turn on Bluetooth to search.", 17, FontWeight.SemiBold, align = TextAlign.Center)
        GhostButton("Turn on Bluetooth", fill = true, onClick = turnOn)
    }
    FinderCard(asker) { Preview { OfflineBand() } }
}

/** The finder's ring at rest, small and unlit, with [label] under it: a sample, not a reading. */
@Composable
private fun RestingRing(label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Canvas(Modifier.size(72.dp).clearAndSetSemantics {}) {
            val r = size.minDimension / 2
            // The same geometry as FinderRing: 36 ticks 10 degrees apart, starting at the top, but
            // all Unlit, with thinner strokes.
            for (i in 0 until 36) {
                val ang = Math.toRadians(i * 10.0 - 90.0)
                val cx = cos(ang).toFloat()
                val cy = sin(ang).toFloat()
                drawLine(Unlit,
                    Offset(center.x + cx * r * 0.81f, center.y + cy * r * 0.81f),
                    Offset(center.x + cx * r * 0.96f, center.y + cy * r * 0.96f),
                    strokeWidth = 1.5.dp.toPx(), cap = StrokeCap.Round)
            }
            // All band circles are drawn faint, as no level is ever lit here.
            BandRings.forEach { f ->
                drawCircle(Color.White.copy(alpha = 0.06f), radius = r * f, style = Stroke(width = 1.dp.toPx()))
            }
        }
        Txt(label, 13, color = Theme.dim, align = TextAlign.Center)
    }
}

/** What the finder looks like from a computer: the ring stays dark, it reads no signal. */
@Composable
private fun Desktop() = RestingRing("Signal readings only on a phone")

/** The ring while Bluetooth is off: no band can light. */
@Composable
private fun OfflineBand() = RestingRing("No signal while Bluetooth is off")
