package it.blackout.mesh

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext

val LocalPhotoPicker = staticCompositionLocalOf<(() -> Unit)?> { null }

/**
 * Checks run in this order and the first match wins, so removal hides a closed invite, and a
 * closed invite hides rejoining or joining. Returns null when none apply.
 */
fun groupNote(g: SavedGroup): Pair<String, String>? = when {
    MeshEngine.removed(g.code) -> "You were removed from ${g.name}" to
        "You can still read what's here, but you can't write or see anything new. To come back, ask for a new invite."
    MeshEngine.inviteClosed(g.code) -> "This invite no longer works" to
        "The group has a new code. Ask someone in ${g.name} for a new invite."
    MeshEngine.rejoining(g.code) -> "Rejoining ${g.name}…" to
        "You've been away for more than a week. A phone that's in the group needs to be in reach, nearby or online."
    MeshEngine.joining(g.code) -> "Asking to join ${g.name}…" to
        "An admin of the group has to let you in, and their phone needs to be in reach, nearby or online. You can write here once they have."
    else -> null
}

@Composable
fun rowExtras(
    m: Message, s: AppState, everyone: Boolean, shown: Map<String, Message>,
    held: Map<String, Message>, flash: Boolean, open: (Sheet) -> Unit, reply: () -> Unit,
    jump: (String) -> Unit, finder: Boolean = false
): RowExtras = RowExtras(
    remember(m, shown, held) {
        if (everyone) null else quoteOf(m, shown, held, MeshEngine.deviceId)
    },
    remember(s.tick, s.moderated, m) { if (m.public) emptyList() else MeshEngine.chips(m) },
    remember(s.tick, m) { !m.public && MeshEngine.canAnswer(m) },
    flash,
    remember(m) { { e: String -> chipPicked(m, e) } },
    reply,
    jump,
    remember(m, open) {
        { if (!m.public && m.sender == MeshEngine.deviceId) open(Sheet.Journey(m.id)) }
    },
    finder,
    // Whether a timed notice from someone else is still kept under the quiet rules.
    remember(s.tick, m) {
        // Only a Notice.Clock has a deadline; any other notice, or none, gives false here.
        val d = (m.notice as? Notice.Clock)?.deadline
        d != null && !m.public && m.sender != MeshEngine.deviceId &&
            QuietBook.keeps(MeshEngine.quietState(m.group, m.sender), d, m.verified)
    },
    s.notificationsOff
)

@Composable
fun AskEveryone(g: SavedGroup, close: () -> Unit) {
    val ctx = LocalContext.current
    Confirm("Ask if everyone is safe?", "Everyone in ${g.name} gets “Is everyone safe?” with one-tap answers.",
        "Ask", false, remember(close, ctx) {
            {
                // The sheet closes first, even when the mesh isn't ready and nothing is sent.
                close()
                if (meshReady(ctx)) {
                    // The send runs on its own thread, and the Toast shows without waiting for it.
                    Thread { MeshEngine.send(AreYouSafe().text) }.start()
                    Toast.makeText(ctx, asked(null), Toast.LENGTH_LONG).show()
                }
            }
        }, close
    )
}

fun asked(to: String?): String = ChatReach.asked(to, Links.now().any)

fun photoChosen(ctx: Context, uri: Uri?, open: (Sheet) -> Unit) {
    // A null uri does nothing and shows no message.
    if (uri == null) return
    Thread {
        val jpeg = PhotoShrinker.jpeg(ctx, uri)
        // Shrinking runs off the main thread, but the Toast and the sheet must be posted back to
        // the main looper. A null result means the photo couldn't be read.
        Handler(Looper.getMainLooper()).post {
            if (jpeg == null)
                Toast.makeText(ctx, "This photo can't be read", Toast.LENGTH_LONG).show()
            else open(Sheet.SendPhoto(jpeg))
        }
    }.start()
}

@Composable
private fun AddTray(
    photo: () -> Unit, voice: () -> Unit, safeSent: Int, safe: () -> Unit, help: () -> Unit,
    ask: () -> Unit, timer: () -> Unit, close: () -> Unit
) {
    SmallSheet(close) {
        AddTrayRows(safeSent, voice, photo, safe, help, ask, timer, this)
    }
}
