package it.blackout.mesh

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

// The send sheet: preview, size, optional caption and the send button. A reply goes to
// the quoted message's group.
@Composable
private fun ColumnScope.SendPhotoSheetContent(
    img: androidx.compose.ui.graphics.ImageBitmap?,
    jpeg: ByteArray,
    to: Message?,
    ctx: android.content.Context,
    s: AppState,
    close: () -> Unit,
    caption: androidx.compose.runtime.MutableState<String>,
) {
    if (img != null) {
        androidx.compose.foundation.Image(
            bitmap = img,
            contentDescription = "Photo",
            modifier = Modifier
                .fillMaxWidth().aspectRatio(Photo.shape(img.width, img.height))
                .clip(androidx.compose.foundation.shape.RoundedCornerShape(22.dp)),
            contentScale = androidx.compose.ui.layout.ContentScale.Crop,
        )
    }
    // Integer division by 1000, so 45,999 bytes shows "45 KB" and anything under 1000 bytes shows
    // "0 KB".
    Txt("${jpeg.size / 1000} KB, small enough to hop phone to phone.", 14, color = Theme.dim)

    // Optional caption, capped at 200 characters.
    val captionValue = caption.value
    // Longer input, pasted text included, is cut to its first 200 characters.
    val onCaption = remember { { value: String -> caption.value = value.take(200) } }
    InputField(
        "Caption",
        captionValue,
        onCaption,
        "Bridge is out",
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
    )

    Txt("Only your group can see it. Phones without the newest DarkProof show \u201C\uD83D\uDCF7 Photo\u201D instead.", 14, color = Theme.dim)

    if (to != null) {
        Txt(
            "Replying to " + if (to.sender == MeshEngine.deviceId) "yourself" else Quote.name(to, MeshEngine.deviceId),
            14, fontWeight = FontWeight.SemiBold,
        )
    }

    // The caption is not a key because it is read through its State when clicked.
    val onSend = remember(ctx, to, s, jpeg, close) { {
        // If the mesh is not ready, nothing happens and the sheet stays open.
        if (meshReady(ctx)) {
            // The pending reply is cleared only when this photo answers one.
            if (to != null) s.replying = null
            // The send runs on a plain thread so it stays off the UI thread. The caption is read
            // here at click time, not when the lambda was built. A reply goes to the quoted
            // message's group; a new photo passes a null group.
            Thread { MeshEngine.send(Photo.text(caption.value), jpeg = jpeg, group = to?.group, to = to) }.start()
            close()
        }
    } }
    PrimaryButton("Send photo", onClick = onSend)
}

@Composable
private fun ColumnScope.ViewPhotoSheetContent(img: androidx.compose.ui.graphics.ImageBitmap?) {
    if (img != null) {
        // Fit shows the whole photo, while the send preview crops to fill its frame.
        androidx.compose.foundation.Image(
            bitmap = img,
            contentDescription = "Photo",
            modifier = Modifier
                .fillMaxWidth().aspectRatio(Photo.shape(img.width, img.height))
                .clip(androidx.compose.foundation.shape.RoundedCornerShape(16.dp)),
            contentScale = androidx.compose.ui.layout.ContentScale.Fit,
        )
    }
}

// Formats a timestamp as relative time.
internal fun situationAgo(it: Long): String = ago(it)

@Composable
private fun ColumnScope.askTabMenu(ready: Boolean, turns: SnapshotStateList<*>, menu: androidx.compose.runtime.MutableState<Boolean>, m: AiModel?, choose: androidx.compose.runtime.MutableState<Boolean>) {
    // Starting over needs a ready model, at least one turn and no reply in progress.
    val canNew = ready && turns.isNotEmpty() && !LocalAi.busy
    val onNew = remember { { menu.value = false; LocalAi.newConversation() } }
    DropdownMenuItem(
        text = { Txt("New conversation", 16, color = if (canNew) Theme.text else Theme.faint) },
        onClick = onNew,
        enabled = canNew,
    )
    // Reopens the model picker.
    val onChoose = remember { { menu.value = false; choose.value = true } }
    DropdownMenuItem(
        text = { Txt("AI model: ${m?.title ?: "none yet"}", 16) },
        onClick = onChoose,
    )
    // Each item is keyed on its switch so it keeps its own click handler, which closes the menu
    // before flipping.
    Here.aiSwitches.forEach { sw ->
        val onFlip = remember(sw) { { menu.value = false; sw.flip() } }
        DropdownMenuItem(
            text = { Txt(sw.label, 16) },
            onClick = onFlip,
        )
    }
}
