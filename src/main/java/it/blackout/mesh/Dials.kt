package it.blackout.mesh

import androidx.annotation.DrawableRes
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The words of the four dials.
 * Bluetooth and Wi-Fi say how many phones we see, not which.
 */
object Dials {
    private fun phones(n: Int) = if (n == 1) "1 phone" else "$n phones"

    /**
     * Permission is checked before the switch, so a denied phone reads "Not allowed" even when
     * Bluetooth is off.
     */
    fun bluetooth(allowed: Boolean, switchedOn: Boolean, linked: Int): Dial = when {
        !allowed    -> Dial(false, false, "Not allowed")
        !switchedOn -> Dial(false, false, "Off")
        // Zero or negative counts fall through to "Looking".
        linked > 0  -> Dial(true, true, phones(linked))
        else        -> Dial(true, false, "Looking")
    }

    fun wifi(on: Boolean, linked: Int): Dial = when {
        !on        -> Dial(false, false, "Off")
        linked > 0 -> Dial(true, true, phones(linked))
        else       -> Dial(true, false, "Looking")
    }

    fun radio(paired: Boolean, connected: Boolean): Dial = when {
        connected -> Dial(true, true, "Linked")
        // Paired but not connected means the radio is out of reach.
        paired    -> Dial(true, false, "Not in reach")
        else      -> Dial(false, false, "Not paired")
    }

    /** Live once at least one relay is reached; says whether it goes through Tor. */
    fun internet(on: Boolean, relays: Int, throughTor: Boolean): Dial = when {
        !on         -> Dial(false, false, "Off")
        // Through Tor wins over Online; both need at least one relay.
        relays > 0 && throughTor -> Dial(true, true, "Through Tor")
        relays > 0  -> Dial(true, true, "Online")
        else        -> Dial(true, false, "Connecting")
    }
}

/**
 * The row of link buttons: Bluetooth, Wi-Fi, the radio and the internet. Each one reads at a glance
 * as on or off. Wi-Fi and the internet switch on at once but ask before they are switched off.
 */
@Composable
internal fun LinkDials(s: AppState, connections: () -> Unit) {
    // Read so the row recomposes whenever the tick moves.
    s.tick
    // Each sheet has its own flag so each asks its own question; both survive recomposition.
    var askOff by remember { mutableStateOf(false) }
    var askWifiOff by remember { mutableStateOf(false) }
    // Read once per composition; the tick bump after a switch recomposes the row, so these pick up
    // the new engine state.
    val n = MeshEngine.nostr
    val w = MeshEngine.wifi

    // Hidden dials drop out, and the ones left share the width equally through weight(1f).
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Bluetooth — where the phones nearby are.
        if (Here.bluetooth) {
            DialButton(
                R.drawable.ic_bluetooth, "Bluetooth",
                Dials.bluetooth(!s.permissionsMissing, !s.bluetoothOff, MeshEngine.bluetoothNodes().size),
                does = "Opens Connections",
                Modifier.weight(1f), connections,
            )
        }

        // Wi-Fi links: switched on at once, asked about before they are switched off.
        val wOn = w != null
        DialButton(
            R.drawable.ic_wifi, "Wi-Fi",
            Dials.wifi(wOn, w?.links?.linkCount() ?: 0),
            does = if (wOn) "Asks before switching Wi-Fi links off" else "Switches Wi-Fi links on",
            Modifier.weight(1f),
            {
                // wOn is the value from the last composition, so a tap acts on the state the dial
                // was showing.
                if (!wOn) {
                    Buzz.play(Buzz.On)
                    MeshEngine.setWifi(true)
                    // Without this bump the row would not recompose, and the dial would keep
                    // showing Wi-Fi as off.
                    s.tick = s.tick + 1
                } else askWifiOff = true
            },
        )

        // The off-grid radio — lit when a LoRa or MeshCore radio is paired.
        if (Here.radios) {
            val l = MeshEngine.lora
            val m = MeshEngine.meshcore
            // A missing radio counts as neither paired nor connected, so either radio being paired
            // is enough to light the dial.
            DialButton(
                R.drawable.ic_settings_input_antenna, "Radio",
                Dials.radio(
                    l?.paired == true || m?.paired == true,
                    l?.connected == true || m?.connected == true,
                ),
                does = "Opens Connections",
                Modifier.weight(1f), connections,
            )
        }

        // The internet — the way to everyone else. It asks before it is turned off.
        if (Here.internet) {
            DialButton(
                R.drawable.ic_public, "Internet",
                Dials.internet(n != null, n?.connected ?: 0, n?.throughTor == true),
                does = if (n != null) "Asks before switching the internet off" else "Switches the internet on",
                Modifier.weight(1f),
                {
                    if (n == null) {
                        Buzz.play(Buzz.On)
                        MeshEngine.setInternet(true)
                        // The same recompose bump as for Wi-Fi, so the dial shows the internet as
                        // on.
                        s.tick = s.tick + 1
                    } else askOff = true
                },
            )
        }
    }

    if (askWifiOff) {
        ChoiceSheet(
            question = "Switch Wi-Fi links off?",
            caption = "You lose the phones you reach over a Wi-Fi network until you switch it back on.",
            stay = "Keep it on", go = "Switch it off", icon = R.drawable.ic_wifi,
            onStay = { askWifiOff = false },
            onGo = {
                askWifiOff = false
                Buzz.play(Buzz.Off)
                MeshEngine.setWifi(false)
                s.tick = s.tick + 1
            },
            onDismiss = { askWifiOff = false },
        )
    }
    if (askOff) {
        ChoiceSheet(
            question = "Switch the internet off?",
            caption = "You keep the phones nearby. You lose anyone far away until you switch it back on.",
            stay = "Keep it on", go = "Switch it off", icon = R.drawable.ic_public,
            onStay = { askOff = false },
            onGo = {
                askOff = false
                Buzz.play(Buzz.Off)
                MeshEngine.setInternet(false)
                s.tick = s.tick + 1
            },
            onDismiss = { askOff = false },
        )
    }
}

/**
 * One link button: a coloured circle with its little pictogram, and the state underneath it.
 * Named and worded for TalkBack, which reads the state rather than the colour.
 */
@Composable
private fun DialButton(
    @DrawableRes icon: Int,
    name: String,
    d: Dial,
    does: String,
    modifier: Modifier,
    tap: () -> Unit,
) {
    val press = remember { MutableInteractionSource() }
    // The fill and the icon use the same 250 ms fade, so they change together: a near-white fill
    // takes a near-black icon.
    val tint by animateColorAsState(if (d.on) Color(0xFFFAFAFA) else Theme.tile, Motion.fade(250), label = "dial")
    val mark by animateColorAsState(if (d.on) Color(0xFF111111) else Theme.faint, Motion.fade(250), label = "dialIcon")

    Column(
        modifier
            .clickable(interactionSource = press, indication = null, onClickLabel = does, onClick = tap)
            .clearAndSetSemantics {
                // Clearing the children's semantics keeps TalkBack from reading the icon and the
                // two labels one by one; it hears a single "name, state".
                contentDescription = "$name, ${d.word}"
                role = Role.Button
            }
            .padding(vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 52 dp box around the 48 dp circle leaves 2 dp on each side, so the dot at the top
        // end overlaps the rim without being clipped.
        Box(Modifier.size(52.dp), contentAlignment = Alignment.Center) {
            // A white glow falls on the button that is on.
            Box(
                Modifier
                    .size(48.dp)
                    .then(if (d.on) Modifier.dropShadow(CircleShape, Shadow(radius = 9.dp, color = Color.White, spread = 0.dp, alpha = 0.28f)) else Modifier)
                    .indication(press, Press(down = 0.86f, dim = 0.06f, buzz = Buzz.None, bouncy = true))
                    .background(tint, CircleShape)
                    .litEdge(CircleShape, emphasis = if (d.on) 0.6f else 0.10f),
                contentAlignment = Alignment.Center,
            ) {
                Ic(icon, mark, 22.dp)
            }
            // A dial can be on without being live; only live gets the green dot and the green
            // state word.
            if (d.live) {
                // A ring in the card colour makes the dot read over whatever the button is filled with.
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .size(15.dp)
                        .background(Theme.card, CircleShape)
                        .padding(2.5.dp)
                        .background(Theme.safe, CircleShape),
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        Txt(name, 13, weight = FontWeight.SemiBold, maxLines = 1)
        // Two lines, because a weighted column can be too narrow for the state on one line.
        Txt(
            d.word, 12,
            color = if (d.live) Theme.safe else Theme.dim,
            maxLines = 2, lineHeight = 15, align = TextAlign.Center,
        )
    }
}
