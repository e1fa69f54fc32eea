package it.blackout.desktop

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.Call
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The local AI engine, run as a helper program (llama-server) that answers over HTTP
 * on a loopback port. Every request carries a bearer key made fresh for this one
 * process, and the port is checked to belong to that process before a question is sent.
 */
class Llama private constructor(
    private val process: Process,
    internal val port: Int,
    private val key: String,
    private val said: Tail,
) : Closeable {
    /**
     * stop() and close() cancel from another thread while chat() runs, so the current call must be
     * visible across threads.
     */
    @Volatile private var call: Call? = null

    val alive get() = process.isAlive

    /** The engine's process id. */
    val pid get() = process.pid()

    private fun request(path: String) = Request.Builder()
        .url("http://127.0.0.1:$port$path")
        .header("Authorization", "Bearer $key")

    private fun loaded(): Boolean = runCatching {
        http.newCall(request("/health").build()).execute().use { it.code == 200 }
    }.getOrDefault(false)

    /** Someone is accepting on the engine's port: the TCP accept queue completes
     * connections on its own, so our connect succeeding proves a listener, not which
     * program it is. */
    private fun bound(): Boolean = runCatching {
        Socket().use { it.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 200) }
        true
    }.getOrDefault(false)

    /** True while every listener on the engine's port is the process we started; unknown
     * counts as true. */
    private fun ownsPort(): Boolean {
        // An empty set also passes, because all() on nothing is true.
        val owners = listenersOn(port) ?: return true
        return owners.all { it == process.pid() }
    }

    /** Stream one reply: each time, [onText] receives everything shown so far. */
    fun chat(
        system: String,
        history: List<Pair<String, String>>,
        question: String,
        maxTokens: Int,
        onText: (String) -> Unit,
    ): String {
        val messages = JSONArray()
        messages.put(JSONObject().put("role", "system").put("content", system))
        for ((role, content) in history) messages.put(JSONObject().put("role", role).put("content", content))
        messages.put(JSONObject().put("role", "user").put("content", question))
        val payload = JSONObject()
            .put("messages", messages)
            .put("stream", true)
            .put("max_tokens", maxTokens)
            .put("temperature", 0.7)
            .put("top_k", 40)
            .put("top_p", 0.95)
        // The bearer key and the question go out only while the port is still our child's. A later
        // taker of the port would otherwise receive both.
        if (!ownsPort()) throw IOException("The AI engine's address is no longer held by its own engine; the question was not sent.")
        val call = http.newCall(
            request("/v1/chat/completions").post(payload.toString().toRequestBody(JSON)).build()
        )
        this.call = call
        val out = StringBuilder()
        var truncated = false
        try {
            call.execute().use { response ->
                if (response.code != 200) {
                    val detail = response.body?.string().orEmpty()
                    throw IOException("The AI engine answered ${response.code}. " + detail.take(200))
                }
                val reader = response.body!!.source()
                while (true) {
                    val line = reader.readUtf8Line() ?: break
                    if (!line.startsWith("data:")) continue
                    // "data:" is 5 characters. The rest, trimmed, is one JSON chunk or [DONE].
                    val data = line.substring(5).trim()
                    if (data == "[DONE]") break
                    // Each piece is parsed on its own, and a piece that does not parse is
                    // skipped. Only an explicit "length" finish_reason marks the answer as
                    // cut off.
                    val choice = runCatching {
                        JSONObject(data).optJSONArray("choices")?.optJSONObject(0)
                    }.getOrNull() ?: continue
                    if (choice.optString("finish_reason") == "length") truncated = true
                    val delta = choice.optJSONObject("delta") ?: continue
                    // A JSON null content counts as no text, whatever optString would give for it.
                    val piece = if (delta.isNull("content")) "" else delta.optString("content")
                    if (piece.isEmpty()) continue
                    out.append(piece)
                    // onText always gets the whole stripped text, not the new piece. A thinking
                    // marker can hide text already sent, so earlier output may shrink.
                    onText(shown(out.toString()))
                }
            }
        } catch (e: IOException) {
            // cancel() makes the blocked read throw an IOException. When the writer cancelled, the
            // text gathered so far is returned instead of an error.
            if (call.isCanceled()) {
                // Stopped by the writer: keep what arrived.
            } else {
                // A dead child turns the error into the helper's own last words, which say more
                // than a broken socket.
                throw IOException(if (process.isAlive) e.message ?: "The connection to the AI engine broke." else "The AI engine stopped. " + said.last())
            }
        } finally {
            this.call = null
        }
        // An answer cut off at its max_tokens ceiling says so, so it is not taken for a
        // complete one.
        val text = shown(out.toString())
        // The cut-off note is only added when some text is shown.
        if (truncated && text.isNotEmpty()) return text + "\n\n(The answer was cut off here: it got too long.)"
        return text
    }

    /** Stop generating: the reply keeps what arrived so far. */
    fun stop() {
        call?.cancel()
    }

    /** Stop the helper, forcibly if it has not ended within 3 seconds. */
    override fun close() {
        // Cancelling the call first lets a running chat end with the text it has.
        call?.cancel()
        process.destroy()
        // First a normal stop, then a forced one after 3 seconds.
        if (!process.waitFor(3, TimeUnit.SECONDS)) process.destroyForcibly()
    }

    /** The last lines the helper printed (its output and errors together), kept so a
     * failure can say why. */
    private class Tail(process: Process) {
        private val lines = ArrayDeque<String>()

        /**
         * The reader thread adds lines while last() reads them, so both lock the same deque.
         */
        private fun addLine(l: String) = synchronized(lines) {
            lines.addLast(l)
            // Only the latest 30 lines are kept.
            if (lines.size > 30) lines.removeFirst()
        }

        init {
            thread(name = "ai-engine-output", isDaemon = true) {
                runCatching {
                    // The stream ends or fails when the child exits. Either way the thread just
                    // stops.
                    process.inputStream.bufferedReader().forEachLine { addLine(it) }
                }
            }
        }

        /** The lines that explain a failure, or else the last line. */
        fun last(): String {
            val picked = synchronized(lines) {
                // Up to two lines mentioning error or fail, otherwise the last line. It is empty
                // when the helper printed nothing.
                val losses = lines.filter { it.contains("error", ignoreCase = true) || it.contains("fail", ignoreCase = true) }.takeLast(2)
                losses.ifEmpty { lines.takeLast(1) }
            }
            return picked.joinToString(" ") { it.trim().take(200) }
        }
    }

    companion object {
        /**
         * Without NO_PROXY, a system proxy could be handed loopback requests with the key.
         * readTimeout fails the call when 120 seconds pass with no streamed line.
         */
        private val http = OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(QUIET_S, TimeUnit.SECONDS)
            .build()

        private const val QUIET_S = 120L

        /** How long the model may take to load, in seconds. */
        private const val LOAD_S = 240L

        private val JSON: MediaType = "application/json".toMediaType()

        /**
         * What to run to start the helper: the executable first, its arguments after.
         * The default runs the shipped [program], and gives null when there is none.
         * Replace it to point at another helper.
         */
        @Volatile
        var command: (graphics: Boolean) -> List<String>? = { graphics ->
            program(graphics)?.let { listOf(it.path) }
        }

        /** The helper program shipped with the app, in the resources dir
         * (compose.application.resources.dir), or null when it is not there. */
        fun program(graphics: Boolean = false): File? {
            val resourcesDir = System.getProperty("compose.application.resources.dir") ?: return null
            // A missing property (for example, when not run as a packaged app) gives null.
            val program = File(resourcesDir, (if (graphics) "llama-gpu/" else "llama/") + if (TitleBar.onWindows) "llama-server.exe" else "llama-server")
            if (!program.isFile) return null
            // On Windows the graphics build needs the Vulkan runtime, next to it or in
            // System32; without it there is no such engine.
            if (graphics && TitleBar.onWindows && !File(program.parentFile, "vulkan-1.dll").isFile) {
                // A missing SystemRoot falls back to the usual Windows folder.
                val windows = System.getenv("SystemRoot") ?: "C:\\Windows"
                if (!File(windows, "System32\\vulkan-1.dll").isFile) return null
            }
            // A copy that lost its execute permission gets it back.
            if (!TitleBar.onWindows && !program.canExecute()) program.setExecutable(true)
            return program
        }

        /** Run the shipped program with --version, from the directory [start] uses, and
         * explain, in words a person can paste back, why it cannot start. Blocking: run
         * it off the UI thread. */
        fun whyNot(graphics: Boolean = false): String = runCatching {
            // The return gives a plain message from runCatching rather than a failure.
            val command = command(graphics) ?: return@runCatching "this copy has no such engine"
            val program = File(command.first())
            val picture = buildString {
                append(program.name).append(" is ")
                append(if (program.isFile) "there (${program.length()} bytes)" else "missing")
                append(" and ")
                append(if (program.canExecute()) "may be run" else "may not be run (it has no execute permission)")
            }
            // The same directory the start path uses.
            val builder = ProcessBuilder(command + "--version").redirectErrorStream(true)
            program.parentFile?.takeIf { it.isDirectory }?.let { builder.directory(it) }
            val process = builder.start()
            // Output is read to its end before the wait, so the child never stalls on a full pipe.
            val out = process.inputStream.bufferedReader().readText()
            val finished = process.waitFor(30, TimeUnit.SECONDS)
            if (!finished) process.destroyForcibly()
            val how = if (finished) "ended with ${process.exitValue()}" else "did not end in 30 seconds"
            val said = out.lines().filter { it.isNotBlank() }.take(5).joinToString(" / ").take(500)
                .ifEmpty { "nothing" }
            "$picture; it $how and said: $said"
        }.getOrElse { "it could not be started: $it" }

        /**
         * Start the helper and block until it has loaded the model (or throw). Blocking:
         * run it off the UI thread.
         */
        fun start(model: File, context: Int, thinking: Int = 0, graphics: Boolean = false): Llama {
            val command = command(graphics)
                ?: throw IOException(if (graphics) "This copy of DarkProof has no AI engine for the graphics card." else "This copy of DarkProof has no AI engine.")
            // Ask the system for a free loopback port. Another program could take it
            // before the helper binds it, which bound() and ownsPort() below catch.
            val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
            // The engine's API key: 24 random bytes as hex, fresh for this one child.
            val key = ByteArray(24).also { SecureRandom().nextBytes(it) }
                .joinToString("") { "%02x".format(it) }
            val builder = ProcessBuilder(command + listOf(
                "-m", model.path,
                "--host", "127.0.0.1", "--port", port.toString(),
                "--api-key", key,
                "-c", context.toString(),
                // --no-slots closes the endpoints that show each slot's current prompt
                // and generated text.
                "--offline", "--no-webui", "--no-slots",
                "--reasoning-budget", thinking.toString(),
            ))
            // The child gets no LLAMA_ variables from our environment, so none can
            // change how it runs.
            builder.environment().keys.removeIf { it.startsWith("LLAMA_") }
            // Run it from its own directory, where its shared libraries sit.
            File(command.first()).parentFile?.takeIf { it.isDirectory }?.let { builder.directory(it) }
            // One merged pipe lets Tail capture errors too, and leaves no second stream for the
            // child to fill and block on.
            builder.redirectErrorStream(true)
            val process = builder.start()
            val said = Tail(process)
            val llama = Llama(process, port, key, said)
            try {
                // The 240 seconds are polled every 200 ms, so one question takes at most about
                // 1200 rounds.
                val deadline = System.nanoTime() + LOAD_S * 1_000_000_000L
                var ownerKnown = false
                while (true) {
                    if (!process.isAlive) throw IOException("The AI engine stopped while loading the model. " + said.last())
                    // Once something accepts on the port, it must be our own child.
                    if (!ownerKnown && llama.bound()) {
                        if (!llama.ownsPort()) throw IOException("Another program on this computer took the AI engine's address.")
                        ownerKnown = true
                    }
                    // /health is only asked after the listener is known to be our child, so the
                    // key is never sent to another program.
                    if (ownerKnown && llama.loaded()) break
                    if (System.nanoTime() > deadline) throw IOException("The model took too long to load.")
                    Thread.sleep(200)
                }
            } catch (t: Throwable) {
                llama.close()
                throw t
            }
            return llama
        }

        /** Hide a reasoning model's thinking from the reply: everything between an open
         * and a close marker goes, and an open marker with no close yet hides everything
         * after it. Each pair is stripped on its own. */
        fun shown(text: String): String {
            // Example: "a<think>b</think>c" gives "ac", and "a<think>b" gives "a". The first pair
            // is fully stripped before the second.
            val pairs = listOf(
                "<think>" to "</think>",
                "<|channel>thought" to "<channel|>",
            )
            var stripped = text
            for ((open, close) in pairs) {
                while (true) {
                    val start = stripped.indexOf(open)
                    if (start < 0) break
                    // The close marker is searched only after its own open marker.
                    val end = stripped.indexOf(close, start + open.length)
                    stripped = if (end < 0) stripped.substring(0, start)
                        else stripped.substring(0, start) + stripped.substring(end + close.length)
                }
            }
            return stripped.trim()
        }

        /** The process ids listening on a loopback port, from PowerShell on Windows and
         * lsof elsewhere. Null (tool missing, failed, or too slow) means "can't tell". */
        internal fun listenersOn(port: Int): Set<Long>? = runCatching {
            val command = if (TitleBar.onWindows) listOf(
                "powershell", "-NoProfile", "-NonInteractive", "-Command",
                "Get-NetTCPConnection -LocalPort $port -State Listen -ErrorAction SilentlyContinue | Select-Object -ExpandProperty OwningProcess",
            ) else listOf("lsof", "-nP", "-iTCP:$port", "-sTCP:LISTEN", "-t")
            val process = ProcessBuilder(command).start()
            // Closing stdin keeps the tool from waiting for input.
            process.outputStream.close()
            val out = process.inputStream.bufferedReader().readText()
            // stderr is drained and dropped. Only stdout holds the pids.
            process.errorStream.readBytes()
            if (!process.waitFor(5, TimeUnit.SECONDS)) { process.destroyForcibly(); return@runCatching null }
            // Lines that are not numbers are skipped. No listener gives an empty set, not null.
            out.lines().mapNotNull { it.trim().toLongOrNull() }.toSet()
        }.getOrNull()

        /** The helper's own account of its version: the first line of its --version
         * output that mentions a version. Blocking: run it off the UI thread. Null when
         * this copy has no program, or it did not answer in time or cleanly. */
        fun version(graphics: Boolean = false): String? = runCatching {
            val command = command(graphics) ?: return@runCatching null
            val builder = ProcessBuilder(command + "--version").redirectErrorStream(true)
            File(command.first()).parentFile?.takeIf { it.isDirectory }?.let { builder.directory(it) }
            val process = builder.start()
            val out = process.inputStream.bufferedReader().readText()
            if (!process.waitFor(30, TimeUnit.SECONDS)) { process.destroyForcibly(); return@runCatching null }
            out.lines().firstOrNull { "version" in it.lowercase() }?.trim()?.take(200)
                .takeIf { process.exitValue() == 0 }
        }.getOrNull()
    }
}
