package it.blackout.mesh

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

/** Name keys for the given names, leaving out names that give an empty key. */
fun memberNameKeys(names: List<String>): Set<String> =
    names.map { Vouch.key(it) }.filterTo(HashSet()) { it.isNotEmpty() }

/** The first letter of a name in upper case, or "?" when the name is blank. */
fun initialOf(name: String): String =
    name.trim().take(1).uppercase(Locale.ROOT).ifEmpty { "?" }

/** The row that announces people asking to be let in. Invisible when nobody is
 *  asking. */
@Composable
fun JoinRow(requests: List<JoinRequest>, open: () -> Unit) {
    // Nothing is composed at all when there are no requests.
    if (requests.isEmpty()) return
    val n = requests.size
    val shape = RoundedCornerShape(20.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .tap(Press(0.98f, shape, lift = 0.05f, dim = 0.05f), onClick = open)
            .background(Theme.card, shape)
            .litEdge(shape)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Who is asking, as overlapping initials for the first three.
        Row(horizontalArrangement = Arrangement.spacedBy((-9).dp)) {
            // At most three initials are shown, while the count below covers every request.
            requests.take(3).forEach { r ->
                Box(
                    Modifier
                        .size(34.dp)
                        .background(Theme.card, CircleShape)
                        .padding(2.dp)
                        .background(Theme.tile, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { Txt(initialOf(r.name), 13, FontWeight.Bold) }
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Txt(
                if (n == 1) "1 person asks to join" else "$n people ask to join",
                16, FontWeight.SemiBold, maxLines = 1,
            )
            Txt("Let in only people you know", 14, color = Theme.dim, maxLines = 1)
        }
        Ic(R.drawable.ic_chevron_right, Theme.faint, 22.dp)
    }
}

/** Who is asking to be let in, and whether to trust them.
 *
 *  Approving can fail when not every member's keys have reached this device yet;
 *  that is reported with a toast.
 */
@Composable
fun JoinSheet(s: AppState, g: SavedGroup, close: () -> Unit) {
    val ctx = LocalContext.current
    // Re-derived on every tick.
    val requests = remember(s.tick, g) { MeshEngine.joinRequests(g.code) }
    // Holds the id of the one request being confirmed, or null. It is saveable, so the
    // confirmation survives recreation.
    var sure by rememberSaveable { mutableStateOf<String?>(null) }

    // Ids of requests approved here whose answer has not come back from the mesh yet.
    val letting = remember { mutableStateListOf<String>() }

    // Close the sheet once there is nothing left to answer.
    LaunchedEffect(requests.isEmpty()) { if (requests.isEmpty()) close() }

    // Name keys used by more than one request.
    val shared = remember(requests) {
        // Counts requests per name key. Two requests whose names give the same key are both
        // flagged, while a request whose key appears only once is never flagged.
        requests.groupingBy { Vouch.key(it.name) }.eachCount().filterValues { it > 1 }.keys
    }

    // Name keys of everyone already in the group, including you.
    val members = remember(s.tick, g, s.name) {
        // Your own name is added so a request copying it is flagged too. Names that give an empty
        // key are dropped, so they never match a member.
        memberNameKeys(MeshEngine.otherMembers(g.code).map { it.second } + s.name)
    }

    SheetPage("Asking to join", close) {
        Txt("Read the sixteen emoji with them, out loud or side by side. They must be the same on both phones.", 15, color = Theme.dim)

        requests.forEach { r ->
            key(r.id) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(Theme.card, RoundedCornerShape(22.dp))
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Computed once per request id, which assumes an id keeps the same public key.
                    val emoji = remember(r.id) { P256.emoji(r.pub) }
                    if (sure == r.id) {
                        Txt("Let ${r.name} in?", 18, FontWeight.Bold)
                        Txt(
                            "${r.name} reads everything written from now on.",
                            15, color = Theme.dim,
                        )
                        PersonEmoji(emoji, size = 24)
                        // The confirmation is cleared before approving, so the card falls back to
                        // its normal view and shows the progress line while waiting.
                        PrimaryButton("Yes, let ${r.name} in", onClick = {
                            sure = null
                            letting += r.id
                            MeshEngine.approveJoin(g.code, r.id) { ok ->
                                letting -= r.id
                                if (!ok) Toast.makeText(
                                    ctx,
                                    "Not everyone's keys have reached this ${Here.device} yet. Try again when they're in reach.",
                                    Toast.LENGTH_LONG,
                                ).show()
                            }
                        })
                        SecondaryButton("Cancel", onClick = { sure = null })
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                Modifier.size(44.dp).background(Theme.tile, CircleShape),
                                contentAlignment = Alignment.Center,
                            ) { Txt(initialOf(r.name), 18, FontWeight.Bold) }
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Txt(r.name, 17, FontWeight.SemiBold, maxLines = 1)
                                Txt("Not checked", 14, color = Theme.faint)
                            }
                        }
                        PersonEmoji(emoji, size = 24)

                        // Warn when the requested name collides with a member or
                        // with another request.
                        if (Vouch.key(r.name) in members) {
                            Txt("A member already uses this name. Compare the emoji.", 14, FontWeight.SemiBold)
                        }
                        if (Vouch.key(r.name) in shared) {
                            Txt("Another request uses this name. Compare the emoji.", 14, FontWeight.SemiBold)
                        }

                        // While an approval is in flight, show progress instead of
                        // the buttons.
                        if (r.id in letting) {
                            Txt("Letting ${r.name} in…", 15, FontWeight.SemiBold, color = Theme.dim)
                        } else {
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                PrimaryButton("Let in", Modifier.weight(1f), onClick = { sure = r.id })
                                // Clears the confirmation only if it belongs to this request, so
                                // another card's open confirmation stays.
                                SecondaryButton("Not now", Modifier.weight(1f), onClick = {
                                    if (sure == r.id) sure = null
                                    MeshEngine.declineJoin(g.code, r.id)
                                })
                            }
                        }
                    }
                }
            }
        }
    }
}
