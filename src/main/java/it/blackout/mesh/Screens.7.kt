package it.blackout.mesh

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlin.comparisons.compareBy

private data class Shared(val place: Place, val who: String, val ts: Long, val key: String) {
    /**
     * Anything not FRESH counts as old. The list has already dropped EXPIRED entries, so here old
     * means between fresh and expired.
     */
    val old get() = Place.freshness(ts) != Freshness.FRESH
}

/** Age by eye: how long ago something happened and how fresh that is. */
@Composable private fun Age(ts: Long, expired: Boolean, size: Int = 14) {
    Txt(Dates.ago(ts) + if (expired) " · older than a day" else "", size, if (expired) Theme.dim else Theme.accent)
}

/** Turn a place's stored spot into a provenance [Spot]. */
private fun Place.toSpot(me: Spot?): Spot? {
    val s = spot ?: return null
    // A null radius means the mark was dropped by hand. 0 to 500 inclusive counts as approximate,
    // and anything else, including a negative radius, counts as an area. For example, 500 gives
    // APPROXIMATE and 501 gives AREA. The distance from us is left null while our own position is
    // unknown.
    return Spot(s.lat, s.lon, note, when (radiusM) {
        null -> SpotSource.DROPPED
        in 0..500 -> SpotSource.APPROXIMATE
        else -> SpotSource.AREA
    }, ts, me?.let { Geo.distanceKm(it, s) })
}

/** Where you are right now as a plain spot. */
@Composable private fun rememberMySpot(): Spot? = Here.fix?.let { fix ->
    val ctx = LocalContext.current
    // This has no keys, so the area name is looked up once and kept while the fix moves. An empty
    // name falls back to "Current area".
    val name = remember { Here.place(ctx, fix).first.ifEmpty { "Current area" } }
    Spot(fix.lat, fix.lon, name, SpotSource.CURRENT, fix.at)
}

/** Places shared in public messages, as a list with kind filters or on a map. */
@Composable fun PlacesTab(s: AppState, messages: List<Message>, open: (Sheet) -> Unit) {
    var filter by rememberSaveable { mutableStateOf<PlaceKind?>(null) }
    val me = rememberMySpot()
    val all = remember(messages) {
        messages.filter { it.public && Place.freshness(it.ts) != Freshness.EXPIRED }
            .mapNotNull { m ->
                Place.of(m.text)?.let {
                    // Own messages are recognised by device id and labelled "you". The message id
                    // is kept as the key.
                    Shared(it, if (m.sender == MeshEngine.deviceId) "you" else m.name, m.ts, m.id)
                }
            }
    }
    // In compareBy, false sorts before true, so places that are not old come first. A place
    // without a spot gets Double.MAX_VALUE, which puts it after every located place of the same
    // freshness.
    val shown = remember(all, filter, me) {
        val f = all.filter { filter == null || it.place.kind == filter }
        // Fresh before old; then nearest first when we know where we are; then newest first.
        if (me == null) f.sortedWith(compareBy<Shared> { it.old }.thenByDescending { it.ts })
        else f.sortedWith(
            compareBy<Shared> { it.old }
                .thenBy { sh -> sh.place.spot?.let { Geo.distance(me, it) } ?: Double.MAX_VALUE }
                .thenByDescending { it.ts }
        )
    }
    // The map is shown only when the user chose it and a map is available. Otherwise the list is
    // shown even if placesMap is set.
    if (s.placesMap && Here.map) {
        var center by remember { mutableStateOf<Spot?>(null) }
        val people = remember(messages) { Person.all(messages, MeshEngine.deviceId) }
        // Old places are grey pins. People are white with no check-in, red and flagged as help for
        // HELP, and green for any other check-in.
        val pins = remember(all, people) {
            all.mapNotNull { sh ->
                sh.place.spot?.let {
                    Pin(
                        sh.place.kind.word + if (sh.place.note.isNotEmpty()) ": " + Cut.units(sh.place.note, 40) else "",
                        it, sh.ts, if (sh.old) "#6B6B6B" else "#FFFFFF", kindIcon(sh.place.kind),
                    )
                }
            } + people.mapNotNull { p ->
                p.spot?.let {
                    Pin(
                        p.name, it, p.spotTs,
                        when (p.checkIn) {
                            null -> "#FFFFFF"
                            CheckIn.HELP -> "#FF453B"
                            else -> "#33D64A"
                        },
                        help = p.checkIn == CheckIn.HELP,
                    )
                }
            }
        }
        Column(
            Modifier.fillMaxSize().padding(horizontal = 20.dp)
                .padding(top = 8.dp, bottom = if (Here.tabBar) 100.dp else 20.dp),
            Arrangement.spacedBy(12.dp),
        ) {
            ScreenTitle("Places", "Shared by anyone with DarkProof, nearby or online")
            PillSwitch("List", "Map", true) { s.placesMap = it }
            StreetMap(pins, me, Modifier.fillMaxWidth().weight(1f), open) { center = it }
            Txt("Map data \u00a9 OpenStreetMap contributors \u00b7 OpenFreeMap \u00b7 OpenMapTiles", 12, color = Theme.dim)
            OfflineMapCard(me, center)
        }
        // Returning here keeps the list from also being composed under the map.
        return
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)
            .padding(top = 8.dp, bottom = if (Here.tabBar) 120.dp else 24.dp),
        Arrangement.spacedBy(16.dp),
    ) {
        ScreenTitle("Places", "Shared by anyone with DarkProof, nearby or online")
        // The switch is hidden when no map is available, so the list cannot be left.
        if (Here.map) PillSwitch("List", "Map", false) { s.placesMap = it }
        Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
            FilterChip("All", null, filter == null) { filter = null }
            PlaceKind.entries.forEach { k ->
                FilterChip(k.word, kindIcon(k), filter == k) { filter = k }
            }
        }
        PrimaryButton("Share a place", icon = 1) { open(Sheet.AddPlace) }
        if (shown.isEmpty()) Card {
            Body("Nothing has been shared yet.", 15, Theme.dim)
        } else Card(null, 8.dp) {
            shown.forEachIndexed { i, sh ->
                if (i > 0) Rule()
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    Col(4) {
                        Txt(sh.place.kind.word, 16, color = if (sh.old) Theme.dim else Theme.ink)
                        if (sh.place.note.isNotEmpty()) Body(sh.place.note, 15)
                        Txt("From ${sh.who}", 14, color = Theme.dim)
                        Age(sh.ts, sh.old)
                    }
                    val spot = sh.place.spot
                    if (me != null && spot != null) Txt(Dates.metres(Geo.distance(me, spot)), 14, color = Theme.accent)
                }
            }
        }
        // The hint shows only while our position is unknown and at least one place could be sorted
        // by distance.
        if (me == null && all.any { it.place.spot != null })
            Txt("Finding your position to sort places by distance\u2026", 14, color = Theme.dim)
        Txt("Places disappear 7 days after they were shared. Older than a day, they are greyed out.", 14, color = Theme.dim)
    }
}

/**
 * m is both the minimum row height in dp and the value passed on to Txt. The on/off text uses n +
 * 1.
 */
@Composable private fun Toggle(label: String, on: Boolean, tap: () -> Unit, n: Int = 0, m: Int = 64) =
    Ink(tap) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = m.dp).padding(horizontal = 18.dp, vertical = 6.dp),
            Arrangement.SpaceBetween, Alignment.CenterVertically,
        ) {
            Txt(label, 18, Theme.ink, n = n, m = m)
            Txt(if (on) "On" else "Off", 18, if (on) Theme.accent else Theme.mute, n = n + 1, m = m)
        }
    }

/**
 * A total of zero takes priority. With a total above zero and no others, every live message is
 * mine.
 */
private data class Pulse(val total: Int, val others: Int, val nearby: Int, val last: Long) {
    val summarize: String get() = when {
        total == 0 -> "Nobody has said anything here yet."
        others == 0 -> "Only you have said something here so far."
        else -> "People here are talking."
    }
}

/** How much is being said nearby, and how recently. Counts only, never who. */
@Composable private fun VicinityPulse() {
    val ds by Driver.states.collectAsState()
    val msgs by MeshEngine.messages.collectAsState()
    val me = rememberMySpot()
    val now = Dates.now
    // The window is read again whenever the position changes.
    val window = remember(me) { Triage.window }
    // Now is read on every composition but used only when devices, messages or the fix time
    // change.
    val p = remember(ds, msgs, me?.at) {
        // A message is live if it is not a decoy, is no older than the window, and is public or
        // sent from this device. Others excludes mine, and nearby counts driver states that are
        // not gateways.
        val live = msgs.filter { !it.decoy && now - it.ts <= window && (it.public || it.sender == MeshEngine.deviceId) }
        Pulse(live.size, live.count { !it.mine }, ds.count { !it.isGateway }, live.maxOfOrNull { it.ts } ?: 0L)
    }
    Col(8) {
        Statistic(p.others, "People around", "Not counting you.")
        Statistic(p.total, p.summarize)
        Statistic(p.nearby, "Devices reaching the mesh around here")
        // When there are no live messages, last is 0 and this line is skipped.
        p.last.takeIf { it > 0 }?.let { Txt("Last thing said here: ${Dates.ago(it)}.", 15, Theme.dim) }
        Body("This stays on the phone. BlackoutMesh counts what you can already hear over the radio; it never asks any place for anything.", 15, Theme.dim)
    }
}

/** One activity, with the geography of where it applies. */
@Composable private fun Usage(u: Use) {
    Card(null, 8, Co { Txt(u.title, 18, semibold = true); Body(u.detail, 15, Theme.dim); Txt(u.scope, 14, Theme.accent) })
}

/** Our position verified by a peer that produced its own, and whose chain reaches us. */
private data class Endorsed(val peer: String, val ourFix: Spot, val theirFix: Spot, val hops: Int, val km: Double, val at: Long) {
    /**
     * Positions agree up to and including 50 km. At 50.0 they agree, and at 50.1 they do not.
     */
    val agree get() = km <= 50
}

private data class PeerPlace(val place: Place, val peer: String, val mapped: Boolean, val ts: Long)

/** Places other peers have shared in the last week, the latest of each kind. */
@Composable private fun OthersPlaces(open: (Sheet) -> Unit) {
    val all by MeshEngine.messages.collectAsState()
    val here = rememberMySpot()
    val now = Dates.now
    /**
     * Only other people's public, non-decoy reports from the last 7 days are kept. Each kind then
     * keeps its newest report, and the kinds are ordered newest first.
     */
    val recent = remember(all) {
        all.filter { it.public && !it.decoy && !it.mine && now - it.ts <= 7 * Dates.day }
            .mapNotNull { m ->
                Place.of(m.text)?.let {
                    // A blank sender name is shown as "Someone". Mapped depends only on the text
                    // starting with Place.MAP.
                    PeerPlace(it, if (m.name.isBlank()) "Someone" else m.name, m.text.startsWith(Place.MAP), m.ts)
                }
            }
            .groupBy { it.place.kind }
            .mapNotNull { (_, v) -> v.maxByOrNull { it.ts } }
            .sortedByDescending { it.ts }
    }
    /**
     * With nothing recent, the whole card is omitted rather than shown empty.
     */
    if (recent.isEmpty()) return
    Ink { open(Sheet.Folder("Reports from your area", false)) }.accessible("Every report from your area") {
        Col(6) {
            Txt("Reports from your area", 18)
            recent.forEachIndexed { i, p ->
                if (i > 0) Rule()
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    Col {
                        Txt("${p.place.kind.icon}  ${p.place.kind.word}", 14, semibold = true)
                        if (p.place.note.isNotEmpty()) Txt(Cut.units(p.place.note, 40), 14)
                        Txt("From ${p.peer}" + (if (p.mapped) " · nearby" else "") + " · " + Dates.ago(p.ts), 14, Theme.dim)
                    }
                    // Distance is in km and is converted to metres. An empty string means no
                    // distance row is drawn.
                    val dist = if (here != null && p.place.spot != null)
                        Dates.metres(Geo.distanceKm(here, p.place.spot) * 1000) else ""
                    if (dist.isNotEmpty()) Txt(dist, 14, Theme.accent, n = 2)
                }
            }
            // This counts matching messages before place parsing and the per-kind grouping. Five
            // reports over two kinds give n = 5 against two rows, so the line appears. The filter
            // must stay identical to the one in recent, or the comparison stops meaning anything.
            all.count { it.public && !it.decoy && !it.mine && now - it.ts <= 7 * Dates.day }.let { n ->
                if (n > recent.size) Txt("$n reports across your mesh, the latest of each.", 14, Theme.dim)
            }
        }
    }
}

/** Where a report is on the map, and how trustworthy that point is. */
@Composable private fun ReportMapSection(spot: Spot?, dropped: Spot?, continent: String) {
    val here = rememberMySpot()
    // A mark dropped by you takes precedence over the report's own spot.
    val shown = dropped ?: spot
    if (shown == null) Body("No position attached, so this has not been put on the map yet.", 15, Theme.dim)
    else {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            // A mark you dropped yourself is labelled as yours.
            Txt(if (dropped != null) SpotSource.DROPPED.text + " by you" else shown.source.text, 14, Theme.dim)
            Txt("Place the mark again", 14, Theme.accent, modifier = Modifier.ink { })
        }
        Txt(continent + hereDistance(here, shown), 14, Theme.dim)
    }
    if (dropped != null) Txt("The mesh does not learn your position. The map only stretches under your finger.", 14, Theme.dim)
}

/** Movements of your contacts you have seen repeated, written out instead of drawn. */
private data class Route(val name: String, val lines: List<String>, val count: Int)

@Composable private fun ActivityCard(activity: Activity, mine: Boolean, person: Person?, end: () -> Unit) {
    val s = LocalSemantic.current
    Card(tinted = mine || activity.endorsed) {
        Col(6) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Txt(activity.text, 18, semibold = true)
                Txt(if (activity.endorsed) "Confirmed nearby" else "Ultimo: ${Dates.ago(activity.ts)}".ifEmpty { "Reported by you" },
                    14, if (activity.endorsed) s.safe else Theme.dim)
            }
            Col(4) {
                activity.spot?.let {
                    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                        Txt("Located: " + spotLine(it), 14, Theme.dim, 6, modifier = Modifier.weight(1f))
                        PillButton("See where", Ico.place, Theme.accent) { Open.where(it) }
                        var sure by remember { mutableStateOf(false) }
                        TextButton(content = { Txt("Use here", 14) }, onClick = { sure = true })
                        if (sure) AlertDialog(onDismissRequest = { sure = false }, title = { Txt("Add it to your places?") },
                            text = { Txt("BlackoutMesh does not know who sent this, so it lands in your labelled places as approximate to be checked, not as the sender's exact point. If the shared point is off, drop your own mark instead of editing this.") },
                            confirmButton = { TextButton(onClick = { sure = false; Home.add = prefill(Place(it.label(), PlaceKind.OTHER, SpotSource.APPROXIMATE, it)) }) { Txt("Add it") } },
                            dismissButton = { TextButton(onClick = { sure = false }) { Txt("Cancel") } })
                    }
                }
                // An empty result from Dates.until reads as "not announced".
                Txt("Until " + Dates.until(activity.until).ifEmpty { "not announced" }, 14, Theme.dim, 6)
            }
            if (mine) TextButton(content = { Txt("End this activity") }, onClick = end)
        }
    }
}

/** The trail of some questions, written down in one place. */
@Composable private fun Sourced(kind: Landed) = row("Source") {
    // Assessed once per kind.
    val assessed = remember(kind) { SourceOw.assess(kind) }
    Body("These answers are written down case by case, and the same language has to say when they have run out. See $Where.", 14, Theme.dim)
    Body(assessed.fact, 14)
    Body("Anyone shall be able to verify this.", 14, Theme.dim)
    Body("If this changes, the answer changes and the possibility of finding out does not.", 14, Theme.dim)
}

/** Whole-app foreground tracker for the inactivity lock. */
private object Foreground {
    var on = false
    var since = 0L          // epoch ms when it left the foreground
    var asked = false       // a DarkProof question is out there
    var answered = false    // the user has come back
}
