package it.blackout.mesh

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

@Composable
private fun FindSheet(
    f: Sheet.Find,
    me: Spot?
) {
    val ctx = LocalContext.current
    var heading by remember { mutableStateOf<Float?>(null) }
    var compass by remember { mutableStateOf(true) }
    val allowed = Here.ok(ctx, PositionPermissions)
    SheetPage {
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            if (me == null) {
                Spacer(Modifier.height(40.dp))
                Txt(
                    if (allowed) "Finding your position\u2026" else "Allow location to see how far",
                    18,
                    FontWeight.SemiBold,
                    Theme.dim
                )
                if (!allowed) {
                    // If the context is not a MainActivity, the button does nothing.
                    GhostButton("Allow location") { (ctx as? MainActivity)?.askLocation() }
                }
            } else {
                val d = Geo.distance(me, f.spot)
                val b = Geo.bearing(me, f.spot)
                // Close enough once the distance is inside 15 m or either fix's accuracy, whichever is larger.
                val near = d <= maxOf(15, maxOf(me.accuracy ?: 0, f.spot.accuracy ?: 0))
                // Heading corrected to true north; without a heading the top of the device counts as north.
                val north = heading?.let { it + Compass.declination(me) } ?: 0f
                Box(
                    Modifier.size(240.dp).background(Theme.card, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    if (near) {
                        Ic(36, Theme.safe, 96.dp)
                    } else {
                        // The arrow turns by the bearing minus the corrected heading. For example,
                        // a bearing of 90 with north at 30 turns it 60 degrees clockwise.
                        Ic(37, Theme.text, 120.dp, Modifier.rotate((b - north).toFloat()))
                    }
                }
                Txt(if (near) "Very close" else Geo.meters(d), 44, FontWeight.Black)
                // The radius shown counts only this device's accuracy, never below 15 m. An
                // accuracy of 40 shows about 40 m.
                Txt(
                    if (near) {
                        "Within about ${Geo.meters(maxOf(15.0, (me.accuracy ?: 15).toDouble()))}. Look around or call out."
                    } else {
                        "${Geo.compassWord(b)} of you"
                    },
                    18,
                    color = Theme.dim
                )
            }
            Txt("Position from ${ago(f.ts)}", 15, color = Theme.dim)
            if (!compass) {
                Txt(
                    "This ${Here.device} has no compass right now, so the arrow assumes the top of the ${Here.device} points north.",
                    14,
                    color = Theme.dim
                )
            }
        }
        Card(pad = 16.dp) {
            // Locale.ROOT keeps a dot as the decimal separator whatever the device locale, so the
            // pair stays readable as "lat, lon". Five decimals is about 1 m of latitude.
            Txt(String.format(Locale.ROOT, "%.5f, %.5f", f.spot.lat, f.spot.lon), 14, color = Theme.dim)
        }
        SecondaryButton("Open in a map app", icon = 31) {
            // The coordinates appear twice: the path centres the map and q= asks the map app to
            // mark the spot.
            val geo = String.format(
                Locale.ROOT,
                "geo:%.5f,%.5f?q=%.5f,%.5f",
                f.spot.lat,
                f.spot.lon,
                f.spot.lat,
                f.spot.lon
            )
            // With no app able to handle a geo: URI, startActivity throws; the failure becomes a
            // toast instead of a crash.
            runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(geo))) }
                .onFailure { Toast.makeText(ctx, "No map app on this ${Here.device}", Toast.LENGTH_LONG).show() }
        }
    }
}
