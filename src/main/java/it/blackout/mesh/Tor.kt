package it.blackout.mesh

import android.content.Context
import it.blackout.desktop.TitleBar
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Starts a bundled Tor client, follows its output, and offers its SOCKS port
 * once it has fully bootstrapped.
 */
object Tor {

    /** Service that answers whether a request came through Tor. */
    const val CHECK_URL = "https://check.torproject.org/api/ip"

    private fun prefs(c: Context) = c.getSharedPreferences("mesh", 0)

    /** Whether Tor is wanted; on by default. */
    fun enabled(c: Context): Boolean = prefs(c).getBoolean("tor", true)
    fun setEnabled(c: Context, on: Boolean) = prefs(c).edit().putBoolean("tor", on).apply()

    /** The bundled tor binary in the compose resources, made executable if needed. */
    fun program(): File? {
        val dir = System.getProperty("compose.application.resources.dir") ?: return null
        val f = File(dir, "tor/" + if (TitleBar.onWindows) "tor.exe" else "tor")
        if (!f.isFile) return null
        if (!TitleBar.onWindows && !f.canExecute()) f.setExecutable(true)
        return f
    }

    /** The command that starts Tor, or null if there is no tor to start. */
    @Volatile var command: () -> List<String>? = { program()?.let { listOf(it.path) } }

    @Volatile private var process: Process? = null
    @Volatile private var port = 0
    @Volatile private var connected = false
    @Volatile private var startedAt = 0L
    private var hooked = false

    /** Tor's last status, for showing to a person. */
    @Volatile var said = "not started"
        private set

    @Synchronized
    fun start(c: Context) {
        // A running instance is left alone; only a dead or absent one is replaced.
        if (process?.isAlive == true) return
        val now = System.currentTimeMillis()
        // Do not start again within 10 seconds of the last start.
        if (now - startedAt < 10_000) return
        val cmd = command()
        if (cmd == null) { said = "this copy of DarkProof has no Tor"; return }
        // Set only after a command is found, so a missing tor does not start the 10-second wait.
        startedAt = now
        connected = false
        try {
            val dir = File(c.applicationContext.filesDir, "tor").apply { mkdirs() }
            val torrc = File(dir, "torrc").apply { if (!exists()) writeText("") }
            // Find a free loopback port for tor's SOCKS listener.
            val free = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
            val args = arrayOf(
                "-f", torrc.path,
                "--SocksPort", "127.0.0.1:$free",
                "--DataDirectory", dir.path,
                // Never relay for others.
                "--ClientOnly", "1",
                // To our own pipe, where the output thread reads it.
                "--Log", "notice stdout",
                // Tor quits on its own when this process goes away.
                "--__OwningControllerProcess",
                ProcessHandle.current().pid().toString(),
            )
            val p = ProcessBuilder(cmd + args.toList()).apply {
                // Run from the program's own directory.
                File(cmd.first()).parentFile?.takeIf { it.isDirectory }?.let(::directory)
                redirectErrorStream(true)
            }.start()
            // Set before the output thread starts, so its process === p checks refer to this
            // instance.
            process = p; port = free; said = "starting"
            // Stop tor when the JVM exits.
            if (!hooked) {
                hooked = true
                Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
            }
            // Must be drained, or a full pipe stalls tor. When it ends the instance is down.
            Thread({
                runCatching {
                    p.inputStream.bufferedReader().forEachLine { line ->
                        // Bootstrap progress is looked for anywhere in the line, not only at its start.
                        val at = line.indexOf("Bootstrapped ")
                        if (at >= 0) {
                            said = line.substring(at).take(120)
                            // Lines from a replaced or stopped instance never mark the current one
                            // connected.
                            if (process === p && line.startsWith("Bootstrapped 100%", at)) connected = true
                        } else if ("[err]" in line || "[warn]" in line) {
                            said = line.substringAfter("] ").take(160)
                        }
                    }
                }
                // Only the current instance reports its end; after stop, process is already null.
                if (process === p) { connected = false; said = "ended: $said" }
            }, "tor-output").apply { isDaemon = true }.start()
        } catch (e: Exception) {
            said = "could not be started: $e"
        }
    }

    @Synchronized
    fun stop(c: Context) {
        val p = process ?: return
        // Cleared first, so the old output thread neither reports "ended" nor changes the
        // connection state.
        process = null
        connected = false
        port = 0
        // Lets a following start go ahead at once.
        startedAt = 0L
        said = "stopped"
        // Waiting for the end happens off the caller's thread.
        p.destroy()
        Thread({ if (!p.waitFor(3, TimeUnit.SECONDS)) p.destroyForcibly() }, "tor-stop")
            .apply { isDaemon = true }.start()
    }

    /**
     * Null until bootstrap reached 100%, while the process is still alive and has a port.
     */
    fun socksPort(): Int? =
        if (connected && process?.isAlive == true && port > 0) port else null

    /** Whether the check service's answer says the request came through Tor. */
    fun isTor(json: String): Boolean =
        runCatching { JSONObject(json).getBoolean("IsTor") }.getOrDefault(false)

    /** Asks [CHECK_URL] through [client] and logs the address it saw. */
    fun check(client: OkHttpClient, label: String = ""): Boolean = runCatching {
        client.newCall(Request.Builder().url(CHECK_URL).build()).execute().use {
            // Reads at most 4096 bytes without consuming the response body.
            val body = it.peekBody(4096).string()
            DebugTools.log(
                "tor check $label: " + runCatching { JSONObject(body).optString("IP") }.getOrDefault("?"),
            )
            it.isSuccessful && isTor(body)
        }
    }.onFailure { DebugTools.log("tor check $label failed: $it") }.getOrDefault(false)

    /**
     * Runs tor with `--version`. Returns its version line, if it ended cleanly,
     * and a description of the run for a person.
     */
    fun version(): Pair<String?, String> = runCatching {
        val cmd = command() ?: return null to "this copy has no Tor"
        val program = File(cmd.first())
        val p = ProcessBuilder(cmd + "--version")
            .redirectErrorStream(true).apply {
                program.parentFile?.takeIf { it.isDirectory }?.let(::directory)
            }.start()
        // Blocks until tor closes its output, so the 30-second wait only starts after that.
        val all = p.inputStream.bufferedReader().readText()
        val done = p.waitFor(30, TimeUnit.SECONDS)
        if (!done) p.destroyForcibly()
        val found = all.lines().firstOrNull { it.startsWith("Tor version") }?.trim()?.take(120)
            // Only trusted if tor ended cleanly.
            .takeIf { done && p.exitValue() == 0 }
        found to buildString {
            append(program.name)
            append(if (program.isFile) " is there" else " is missing")
            append(if (program.canExecute()) " and may be run" else " and may not be run")
            append("; it ")
            // exitValue is read only when done, since it throws for a process still running.
            append(if (done) "ended with ${p.exitValue()}" else "did not end in 30 seconds")
            // The first non-blank lines of the output.
            val text = all.lines().filter { it.isNotBlank() }.take(4).joinToString(" / ").take(400)
            append(" and said: "); append(text.ifEmpty { "nothing" })
        }
    }.getOrElse { null to "it could not be started: $it" }
}
