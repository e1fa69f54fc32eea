package it.blackout.desktop

import it.blackout.mesh.Invite
import it.blackout.mesh.MeshEngine
import it.blackout.mesh.SavedGroup
import it.blackout.mesh.Socks5
import it.blackout.mesh.Tor
import it.blackout.mesh.WifiLink
import okhttp3.OkHttpClient
import java.io.File

/**
 * Checks, on this computer, that the engine starts, keeps messages and
 * listens for phones, and that the bundled AI engine and Tor run here.
 *
 * It needs an unused data folder and fails if the folder already holds a
 * group. Whether Tor reaches its network is only reported, never failed.
 * The report is printed and written to self-test.txt in the data folder;
 * the result is 0 on success and 1 on failure.
 */
object SelfTest {

    fun run(): Int {
        val out = StringBuilder()
        // Each line is printed now and also kept for self-test.txt.
        fun say(s: String) { out.appendLine(s); println(s) }

        // Any failure, including a timeout, stops the remaining steps and is reported. Shutdown
        // sits inside, so it runs only when every step before it passed.
        val outcome = runCatching {
            // No Wi-Fi discovery here.
            WifiLink.discovery = null
            val activity = Desktop.activity(relays = false)
            if (activity.state.group != null) {
                error("this data folder is in use: set DARKPROOF_HOME to an empty folder")
            }

            say("data folder ready on ${System.getProperty("os.name")} " +
                "${System.getProperty("os.arch")}, Java ${System.getProperty("java.version")}")

            // A new code each run, so no earlier group is reused.
            val code = Invite.newCode()
            MeshEngine.found(activity, code)
            activity.started("Self test", SavedGroup("Self test", code))
            await("the engine to start") { MeshEngine.router != null }
            say("engine started: keys made, database open")

            // Messages are sent only after joining ends.
            await("the group's first key") { !MeshEngine.joining(code) }
            MeshEngine.send("group message")
            MeshEngine.send("everyone message", everyone = true)
            await("both messages to be kept") {
                // Exactly two, since the folder started empty and only these were sent from this
                // device.
                MeshEngine.snapshotAll().count { it.sender == MeshEngine.deviceId } == 2
            }
            say("a group message and an Everyone message sealed, signed and kept")

            // Zero or no port means the link is not bound yet.
            await("the network link to listen") { (MeshEngine.wifi?.links?.port ?: 0) > 0 }
            val port = MeshEngine.wifi?.links?.port
            say("listening for phones on port $port")

            // The AI engine, if this copy carries one, must start here.
            if (Llama.program() == null) {
                say("no AI engine in this copy")
            } else {
                val llama = Llama.version()
                // A program that is found but has no version does not run here; this fails the
                // test.
                if (llama == null) error(
                    "the AI engine in this copy does not run on this computer: " +
                        Llama.whyNot())
                say("AI engine runs: $llama")
            }

            // The graphics card's engine is only reported, never failed.
            val resources = System.getProperty("compose.application.resources.dir")
            // Checked only when the resources folder bundles llama-gpu.
            if (resources != null && File(resources, "llama-gpu").isDirectory) {
                val gpu = when {
                    Llama.program(graphics = true) == null ->
                        "in this copy, and not offered on this computer " +
                            "(it has no Vulkan, which comes with a graphics card's driver)"
                    else -> Llama.version(graphics = true)?.let { "runs: $it" }
                        ?: "does not start on this computer: ${Llama.whyNot(graphics = true)}"
                }
                say("AI engine for the graphics card: $gpu")
            }

            // Tor, if this copy carries it, must start here.
            if (Tor.program() == null) {
                say("no Tor in this copy")
            } else {
                val (tor, whyTor) = Tor.version()
                if (tor == null) error(
                    "the Tor in this copy does not run on this computer: $whyTor")
                say("Tor runs: $tor")
                // On request, whether Tor reaches its network from here;
                // the outcome is reported only.
                if (System.getenv("DARKPROOF_SELF_TEST_TOR") == "1") {
                    val noted = System.currentTimeMillis()
                    Tor.start(activity)
                    // Start is repeated every 250 ms until a port appears or 90 seconds pass,
                    // about 360 tries.
                    while (Tor.socksPort() == null
                            && System.currentTimeMillis() - noted < 90_000) {
                        Thread.sleep(250)
                        Tor.start(activity)
                    }
                    val port = Tor.socksPort()
                    if (port == null) {
                        say("Tor did not get through to its network from here in 90 seconds; " +
                            "it last said: ${Tor.said}")
                    } else {
                        val tor = OkHttpClient.Builder()
                            .socketFactory(Socks5.factory(port, "self-test"))
                            .dns(Socks5.noDns).build()
                        // Whole seconds: 4_900 ms prints 4.
                        say("Tor connected in ${(System.currentTimeMillis() - noted) / 1000} " +
                            "s; the Tor Project says traffic leaves through Tor: " +
                            Tor.check(tor, "self-test"))
                    }
                    // Reached whether or not Tor got through.
                    Tor.stop(activity)
                }
            }
            MeshEngine.shutdown()
        }.onFailure {
            say("FAILED: $it")
            // Only the first 12 frames are reported.
            it.stackTrace.take(12).forEach { frame -> say("    at $frame") }
        }

        val ok = outcome.isSuccess
        say(if (ok) "SELF-TEST OK" else "SELF-TEST FAILED")
        // A failed write is ignored; the result still comes from the checks.
        runCatching {
            File(Home.folder(), "self-test.txt").writeText(out.toString())
        }
        return if (ok) 0 else 1
    }

    private fun await(what: String, ok: () -> Boolean) {
        val until = System.currentTimeMillis() + 30_000
        // The condition is checked before the deadline, so one already true returns without
        // sleeping.
        while (!ok()) {
            if (System.currentTimeMillis() >= until) {
                error("timed out waiting for $what")
            }
            Thread.sleep(50)
        }
    }
}
