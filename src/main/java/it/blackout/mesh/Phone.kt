package it.blackout.mesh

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import it.blackout.desktop.Opener
import java.awt.image.BufferedImage
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jetbrains.skia.Image

// Desktop stand-ins for android-only UI helpers. They keep the shared UI compiling;
// where the desktop has an equivalent, it is used instead.

@Composable
internal fun KeepScreenOn() { /* no-op on the desktop */ }
/**
 * Calm mode is never active on the desktop, so there is no reason to give.
 */
internal fun calmNow(c: Context) = false
internal fun calmWhy(c: Context): String? = null

/** Hover tooltip shown after a short delay. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun HoverTip(text: String, content: @Composable () -> Unit) {
    TooltipArea(
        tooltip = {
            Box(
                Modifier.background(Color(0xFF343436), RoundedCornerShape(10.dp))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                contentAlignment = Alignment.TopStart,
            ) { Txt(text, 13, maxLines = 2) }
        },
        delayMillis = 500,
        content = content,
    )
}

/** Nothing to mark as a glass source on the desktop. */
internal fun Modifier.glassSource(): Modifier = this

/** No elevation on the desktop — a soft gradient gives the "glass" depth. */
internal fun Modifier.glass(shape: Shape, from: Color, to: Color): Modifier =
    background(Brush.horizontalGradient(listOf(from, to)), shape)

/**
 * Any check that the SDK is at least some level always passes here.
 */
internal fun androidSdk() = Int.MAX_VALUE
internal fun batteryPercent(c: Context): Int? = null // no battery notion on the desktop

internal fun clock(c: Context, ts: Long): String =
    DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(ts))

/** "Today", "Yesterday", or the date. */
internal fun dayLabel(c: Context, ts: Long, now: Long = System.currentTimeMillis()): String {
    // The day key is the pair of year and day of year, so equal pairs mean the same calendar day.
    fun day(t: Long) = Calendar.getInstance().apply { timeInMillis = t }
        .let { it.get(Calendar.YEAR) to it.get(Calendar.DAY_OF_YEAR) }
    val today = day(System.currentTimeMillis())
    return when {
        day(ts) == today -> "Today"
        // A timestamp is from yesterday when one day (86,400,000 ms) later falls on today's
        // calendar day. This works across Dec 31 to Jan 1 because the key includes the year.
        day(ts + 86_400_000L) == today -> "Yesterday"
        else -> SimpleDateFormat(
            if (day(ts).first == day(now).first) "EEEE, MMMM d" else "EEEE, MMMM d, yyyy",
        ).format(Date(ts))
    }
}

/** Copy to the system clipboard and show a quick confirmation. */
internal fun copyText(c: Context, label: String, text: String, sensitive: Boolean = false,
                      done: String = "Copied") {
    Opener.copy(text)
    Toast.makeText(c, done, Toast.LENGTH_SHORT).show()
}

/** Decode a photo; null when it fails or a side is outside 1..4096 px. */
internal fun decodePhoto(jpeg: ByteArray, maxSide: Int = 1280): Bitmap? = runCatching {
    // Only the header size is read here, so an oversized image is rejected before
    // Image.makeFromEncoded decodes its pixels.
    val size = Data.makeFromBytes(jpeg).use { d -> Codec.makeFromData(d).use { it.width to it.height } }
    // Because runCatching is inline, this return leaves decodePhoto itself with null. Any
    // exception from the codec or the decode also ends as null through getOrNull.
    if (size.first !in 1..4096) return null
    if (size.second !in 1..4096) return null
    Bitmap(Image.makeFromEncoded(jpeg).toComposeImageBitmap())
}.getOrNull()

/** Encode text as a QR code bitmap (desktop QR generation via ZXing), sized in real pixels. */
internal fun qrBitmap(text: String, size: Int = 720): Bitmap {
    // ZXing scales the modules to fill size×size, so every pixel below maps to one matrix cell.
    // MARGIN 1 keeps a one-module quiet zone, and level M restores about 15% damage.
    val matrix = QRCodeWriter().encode(
        text, BarcodeFormat.QR_CODE, size, size,
        mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.MARGIN to 1),
    )
    val img = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
    for (y in 0 until size) for (x in 0 until size) {
        // BitMatrix is indexed x then y. Set modules become opaque black 0xFF000000, and -0x1 is
        // opaque white 0xFFFFFFFF.
        img.setRGB(x, y, if (matrix[x, y]) 0xFF000000.toInt() else -0x1)
    }
    return Bitmap(img.toComposeImageBitmap())
}

/** Scanning a group invite with the camera — not available on the desktop. */
internal fun scanInvite(c: Context, got: (SavedGroup) -> Unit) {
    Toast.makeText(c, "Scanning isn't on the desktop yet. Paste the invite link or type the code.", Toast.LENGTH_LONG).show()
}

/** Desktop has no camera: the user is pointed to comparing the emoji instead. */
internal fun scanCode(c: Context, got: (String) -> Unit) {
    Toast.makeText(c, "This device has no camera. Compare the emoji instead.", Toast.LENGTH_LONG).show()
}
