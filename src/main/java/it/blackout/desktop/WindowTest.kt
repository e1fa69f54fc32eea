package it.blackout.desktop

import androidx.compose.ui.awt.ComposeWindow
import it.blackout.mesh.Invite
import it.blackout.mesh.MainActivity
import it.blackout.mesh.MeshEngine
import it.blackout.mesh.SavedGroup
import it.blackout.mesh.Sheet
import java.awt.Robot
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * A self-running check that the application really is in a window and looks the way we think it does.
 *
 * It starts the engine, sends a message so the window has something in it, brings the window
 * to the front and then photographs the screen at the window's own position. The checks are
 * made on the recorded pixels, and the report is written to window-test.txt next to the pictures,
 * so the result can be judged by reading a text file.
 */
object WindowTest {

	private fun say(out: StringBuilder, s: String) {
		out.append(s).append('\n')
		println(s)
	}

	private fun luma(rgb: Int): Int {
		val r = (rgb shr 16) and 0xff
		val g = (rgb shr 8) and 0xff
		val b = rgb and 0xff
		// BT.601 weights summing to 1000, so white gives 255.
		return (299 * r + 587 * g + 114 * b) / 1000
	}

	/** Mean brightness of the caption band of a Windows window, 0..255. */
	fun caption(picture: BufferedImage, barHeight: Int): Int {
		// Skips 4 rows at the bottom and uses 28 rows when the reported height is 12 or less. With
		// a 31-high bar, rows 4..26 are averaged.
		val bottom = (if (barHeight > 12) barHeight else 28).coerceAtMost(picture.height) - 4
		var sum = 0L; var n = 0
		// Only the middle fifth of the width is read. A 1000-wide picture gives columns 400..599.
		for (y in 4 until maxOf(bottom, 5)) for (x in picture.width * 2 / 5 until picture.width * 3 / 5) {
			sum += luma(picture.getRGB(x, y)); n++
		}
		// An empty sample reads as fully bright, so it never counts as dark.
		return if (n == 0) 255 else (sum / n).toInt()
	}

	/** Counts the pixels brighter than 200. */
	fun bright(picture: BufferedImage): Int {
		var n = 0
		for (y in 0 until picture.height) for (x in 0 until picture.width)
			if (luma(picture.getRGB(x, y)) > 200) n++
		return n
	}

	private suspend fun photograph(window: ComposeWindow): BufferedImage = withContext(Dispatchers.IO) {
		// Clipped to the window's own screen, because the capture is taken in screen coordinates.
		val bounds = window.bounds.intersection(window.graphicsConfiguration.bounds)
		Robot().createScreenCapture(bounds)
	}

	/**
	 * Polls every 50 ms. After 30 s it throws, which the catch in run turns into exit code 1.
	 */
	private suspend fun await(what: String, ok: () -> Boolean) {
		val deadline = System.currentTimeMillis() + 30_000
		while (!ok()) {
			if (System.currentTimeMillis() >= deadline) throw IllegalStateException("timed out waiting for $what")
			delay(50)
		}
	}

	/** Runs the test and returns the process exit code. */
	suspend fun run(window: ComposeWindow, a: MainActivity, bar: TitleBar.Answer, asked: String): Int {
		val out = StringBuilder()
		var code: Int
		try {
			say(out, "window test on ${System.getProperty("os.name")} ${System.getProperty("os.version")}, Java ${System.getProperty("java.version")}")
			say(out, "title bar: $bar ($asked)")

			// A group already set means the data folder is in use, so nothing is started in it.
			if (a.state.group != null) {
				say(out, "REFUSED: this data folder is in use. Set DARKPROOF_HOME to an empty folder.")
				return 2
			}

			val group = Invite.newCode()
			MeshEngine.found(a, group)
			a.started("Desktop", SavedGroup("My group", group))
			await("the engine to start") { MeshEngine.router != null && !MeshEngine.joining(group) }

			withContext(Dispatchers.IO) {
				MeshEngine.send("Hello from a real window on ${System.getProperty("os.name")}")
			}
			// Waits until our own message is kept, so the chat picture has something in it.
			await("the message to be kept") {
				MeshEngine.snapshot().any { it.sender == MeshEngine.deviceId }
			}

			window.toFront()
			// Gives the window time to come forward and redraw before the photograph.
			delay(3_000)

			val screen = window.graphicsConfiguration.bounds
			say(out, "screen ${screen.width} x ${screen.height}; window ${window.width} x ${window.height} " +
				"at ${window.x}, ${window.y}; title bar ${window.insets.top} high; " +
				"drawn with ${window.renderApi}")

			val chat = photograph(window)
			ImageIO.write(chat, "png", File(Home.folder(), "window-1-chat.png"))

			// Open the settings sheet and photograph it too.
			a.state.sheet = Sheet.Settings
			delay(1_500)
			val settings = photograph(window)
			ImageIO.write(settings, "png", File(Home.folder(), "window-2-settings.png"))
			a.state.sheet = null

			val lit = bright(chat)
			val barLit = caption(chat, window.insets.top)
			say(out, "picture: $lit bright dots, title bar brightness $barLit of 255")

			// The blank-picture check comes first, so an unphotographable screen is never reported
			// as a title bar failure.
			return when {
				// A picture with hardly anything bright in it means the screen itself could not
				// be photographed. Say so and judge nothing.
				lit < 400 -> 4.also {
					say(out, "NOT CHECKED: the picture shows no window, so this computer's screen can't be photographed")
				}
				TitleBar.onWindows && !bar.isDark() -> 3.also {
					say(out, "FAILED: Windows did not accept the dark title bar")
				}
				TitleBar.onWindows && barLit > DARK -> 3.also {
					say(out, "FAILED: the title bar is not dark in the picture")
				}
				else -> 0.also { say(out, "WINDOW TEST OK") }
			}
		} catch (t: Throwable) {
			say(out, "FAILED: $t")
			t.stackTrace.take(12).forEach { say(out, "    at $it") }
			code = 1
			return code
		} finally {
			// This runs on every return, including the refusal and exceptions. A failed write does
			// not change the exit code.
			runCatching { File(Home.folder(), "window-test.txt").writeText(out.toString()) }
			runCatching { MeshEngine.shutdown() }
		}
	}

	/** A caption brighter than this on Windows is not dark, and a failure. */
	const val DARK = 90
}
