package it.blackout.mesh

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext

// Declared elsewhere in Screens.kt and used here:
//   @Composable fun WhileOnScreen(key: Any? = null, start: () -> () -> Unit)
//   @Composable fun rememberMySpot(): Spot
//   private fun findSheetHeading(compass: MutableState<Boolean>, heading: MutableState<Float?>, h: Float)
//   @Composable private fun ColumnScope.findSheetBody(f: Sheet.Find, ctx: Context, me: Spot, allowed: Boolean, heading: MutableState<Float?>, compass: MutableState<Boolean>)
//   @Composable private fun ColumnScope.sendPhotoBody(img: ImageBitmap?, jpeg: ByteArray, to: Message?, ctx: Context, s: AppState, close: () -> Unit, caption: MutableState<String>)
//   @Composable private fun ColumnScope.viewPhotoBody(img: ImageBitmap?)

@Composable
fun FindSheet(f: Sheet.Find, close: () -> Unit) {
    val ctx = LocalContext.current
    val me = rememberMySpot()
    val heading = remember { mutableStateOf<Float?>(null) }
    val compass = remember { mutableStateOf(true) }
    // Watches the compass only while this sheet is shown; the function returned by Compass.watch
    // stops it.
    WhileOnScreen {
        Compass.watch(ctx) { h -> findSheetHeading(compass, heading, h) }
    }
    // Reading the version makes this recompose when permissions change.
    Perms.version
    val allowed = Locator.allowed(ctx)
    SheetPage(f.title, close) {
        findSheetBody(f, ctx, me, allowed, heading, compass)
    }
}

@Composable
fun SendPhotoSheet(s: AppState, jpeg: ByteArray, close: () -> Unit) {
    val ctx = LocalContext.current
    // Resolved once when the sheet opens, so later changes to the reply target aren't picked up;
    // null when not replying or the message id isn't in the group.
    val to = remember {
        s.replying?.let { (g, id) -> MeshEngine.groupRows(g).firstOrNull { it.id == id } }
    }
    val caption = remember { mutableStateOf("") }
    // Decoded again only for a different array, since arrays compare by reference as keys; null if
    // the bytes don't decode.
    val img = remember(jpeg) { decodePhoto(jpeg)?.asImageBitmap() }
    SheetPage("Send photo", close) {
        sendPhotoBody(img, jpeg, to, ctx, s, close, caption)
    }
}

@Composable
fun ViewPhotoSheet(jpeg: ByteArray, close: () -> Unit) {
    val img = remember(jpeg) { decodePhoto(jpeg)?.asImageBitmap() }
    SheetPage("Photo", close) { viewPhotoBody(img) }
}
