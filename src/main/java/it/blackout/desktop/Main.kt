package it.blackout.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.Popup
import it.blackout.mesh.EmptyScreen
import it.blackout.mesh.HighRisk
import it.blackout.mesh.KeyProtect
import it.blackout.mesh.MainActivity
import it.blackout.mesh.MeshEngine
import it.blackout.mesh.Theme
import it.blackout.mesh.WifiLink
import it.blackout.mesh.Wipe
import kotlinx.coroutines.delay
import java.awt.Dimension
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import kotlin.system.exitProcess
import org.jetbrains.skia.Image

fun main(args: Array<String>) {
    // Runs the self test and exits with its result, without opening a window.
    if ("--self-test" in args) exitProcess(SelfTest.run())

    // Dark title bar appearance on macOS.
    if ((System.getProperty("os.name") ?: "").startsWith("Mac")) {
        System.setProperty("apple.awt.application.appearance", "NSAppearanceNameDarkAqua")
    }

    // `--window-test` opens the real window without network discovery.
    val windowTest = "--window-test" in args
    if (windowTest) WifiLink.discovery = null

    // A window test does not use the secure key store.
    KeyProtect.secureStore = !windowTest
    window(windowTest)
}

private fun window(windowTest: Boolean) = application {
    // Remembered so the activity is created once, not on every recomposition.
    val a = remember { Desktop.activity(relays = !windowTest) }
    // On Windows the window stays hidden until the title bar has been darkened, or at most 2.5 seconds
    var open by remember { mutableStateOf(!TitleBar.onWindows) }
    LaunchedEffect(Unit) {
        delay(2500)
        open = true
    }
    val icon = remember { appIcon() }
    val state = rememberWindowState(size = DpSize(1360.dp, 860.dp))
    // The engine is shut down before the application exits.
    Window(onCloseRequest = { MeshEngine.shutdown(); exitApplication() }, state = state, visible = open, title = "DarkProof", icon = icon) {
        LaunchedEffect(Unit) {
            // In high-risk mode, regaining focus makes the engine keep less
            window.addWindowFocusListener(object : WindowAdapter() {
                override fun windowGainedFocus(ev: WindowEvent) {
                    if (HighRisk.on(a)) MeshEngine.keepLess()
                }
            })
            window.minimumSize = Dimension(900, 620)
            var took = TitleBar.Answer(error = "not Windows")
            var whatHappened = "not asked"
            if (TitleBar.onWindows) {
                // Masking drops the alpha byte and keeps 24-bit RGB, so 0xFF1A1A1A becomes
                // 0x1A1A1A.
                val colour = Theme.bg.toArgb() and 0xFFFFFF
                val lineColour = Theme.line.toArgb() and 0xFFFFFF
                if (!open) {
                    // the native handle only exists once the peer has been created
                    took = runCatching {
                        // Creating the peer while the window is still hidden gives it a native
                        // handle, so the title bar can be darkened before the first frame shows.
                        if (!window.isDisplayable) window.addNotify()
                        TitleBar.darken(window.windowHandle, colour, lineColour)
                    }.getOrElse { TitleBar.Answer(error = it.toString()) }
                    whatHappened = "asked before the window opened"
                    // Showing the window here comes before the 2.5 second fallback, which then
                    // only sets a value already true.
                    open = true
                }
                // if the bar is not dark yet, ask once more after the window is shown
                if (!took.isDark()) {
                    // The 400 ms wait gives the now-visible window time to settle before the
                    // second request, which passes an extra true flag.
                    delay(400)
                    val firstAnswer = took
                    took = runCatching { TitleBar.darken(window.windowHandle, colour, lineColour, true) }
                        .getOrElse { TitleBar.Answer(error = it.toString()) }
                    whatHappened = "asked after the window opened; before it: $firstAnswer"
                }
            }
            // Normal runs stop here; a window test exits the process with its result code.
            if (!windowTest) return@LaunchedEffect
            exitProcess(WindowTest.run(window, a, took, whatHappened))
        }
        App(a)
    }
}

/** Loads the application icon from the classpath. */
fun appIcon(): Painter {
    // The !! throws if icon.png is not on the classpath, so startup fails without the icon.
    val skiko = object {}.javaClass.getResourceAsStream("/icon.png")!!
        .use { it.readBytes() }
    return BitmapPainter(Image.makeFromEncoded(skiko).toComposeImageBitmap())
}

@Composable fun App(a: MainActivity) {
    CompositionLocalProvider(LocalContext provides a) {
        Box(Modifier.fillMaxSize().background(Theme.bg)) {
            DesktopApp(a)
            // Later children of the Box draw on top, so the empty screen covers the app while
            // Wipe.erased is set.
            Wipe.erased?.let { whenHandSeen -> EmptyScreen(whenHandSeen) { Wipe.emptySeen() } }
            // Inside this block, a is the toast text and shadows the activity.
            Toasts.text?.let { a ->
                // In a popup of its own, so it shows above the sheets, which are popups too.
                Popup(alignment = Alignment.BottomCenter) {
                Box(
                    Modifier.padding(start = 24.dp, end = 24.dp, bottom = 96.dp)
                        .clip(RoundedCornerShape(22.dp)).background(Theme.text)
                        .padding(horizontal = 18.dp, vertical = 11.dp),
                ) { Text(a, color = Color.Black, fontSize = 14.sp, lineHeight = 20.sp) }
                }
            }
        }
    }
}
