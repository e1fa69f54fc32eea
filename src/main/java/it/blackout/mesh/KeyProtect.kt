package it.blackout.mesh

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * protezione a riposo della chiave del vault sui desktop. senza legame la
 * chiave sta in "vault.key" a 0600; con secureStore la si lega al
 * portachiavi di macOS, a libsecret su Linux o a DPAPI su Windows.
 *
 * formato del file: "DPK1" | schema(1) | corpo — oppure i 32 byte della
 * chiave in chiaro. se il magazzino fallisce, resta il file in chiaro.
 */
internal object KeyProtect {
    /** se falso, la chiave si scrive solo nel file in chiaro. */
    @Volatile
    var secureStore = false
    private val MAGIC = "DPK1".toByteArray(Charsets.US_ASCII)
    /**
     * These scheme numbers are written into existing key files, so changing one makes those files
     * unreadable.
     */
    private const val DPAPI = 1
    private const val KEYCHAIN = 2
    private const val SECRETSERVICE = 3
    private const val SERVICE = "DarkProof vault key"

    private val os = System.getProperty("os.name").lowercase()
    private val isMac = "mac" in os
    private val isWin = "win" in os
    private val secretTool by lazy { run(listOf("secret-tool", "--version")) != null }

    /** nome stabile per la directory: prefisso e primi 8 byte dello SHA-256
     *  del percorso canonico, in esadecimale. */
    private fun account(dir: File): String {
        val h = MessageDigest.getInstance("SHA-256").digest(dir.canonicalPath.toByteArray())
        // The 8 bytes give 16 hex characters. The same canonical path always gives the same
        // account, and read, write and clear rely on that.
        return "darkproof-vault-" + h.copyOf(8).joinToString("") { "%02x".format(it) }
    }

    /** la chiave di quella directory; null se il file manca o è vuoto.
     *  solleva se il file è danneggiato o se la chiave legata non si
     *  recupera. */
    fun read(dir: File, f: File): ByteArray? {
        if (!f.exists() || f.length() == 0L) return null
        // A file of exactly 32 bytes is always taken as the plain key, before any header check. A
        // stored file is 5 header bytes plus its body. For keychain or secret service that is 5 +
        // 32 account characters = 37.
        if (f.length() == 32L) {
            val raw = f.readBytes() // formato in chiaro: i 32 byte della chiave
            // con secureStore la chiave in chiaro si lega ora; se non riesce,
            // resta il file.
            if (secureStore) runCatching { write(dir, f, raw) }
            return raw
        }
        val bytes = f.readBytes()
        check(bytes.size > MAGIC.size + 1 && bytes.copyOf(MAGIC.size).contentEquals(MAGIC)) {
            "vault.key is damaged: what it protects can't be read"
        }
        // The mask reads the scheme byte as 0..255.
        val scheme = bytes[MAGIC.size].toInt() and 0xFF
        val b = bytes.copyOfRange(MAGIC.size + 1, bytes.size)
        val key: ByteArray? = when (scheme) {
            DPAPI -> dpapi(false, b)
            KEYCHAIN -> run(
                listOf("security", "find-generic-password", "-a",
                    b.toString(Charsets.US_ASCII), "-s", SERVICE, "-w"),
            )?.let { decode(it) }
            SECRETSERVICE -> run(
                listOf("secret-tool", "lookup", "service", SERVICE, "account",
                    b.toString(Charsets.US_ASCII)),
            )?.let { decode(it) }
            else -> null
        }
        // A failed lookup throws instead of returning null, because null already means that no key
        // file exists.
        if (key == null || key.size != 32) throw IllegalStateException(
            "vault.key is damaged: what it protects can't be read",
        )
        return key
    }

    fun write(dir: File, f: File, raw: ByteArray) {
        if (!secureStore) { // senza secureStore, solo il file
            writePlain(f, raw)
            return
        }
        val b64 = Base64.getEncoder().encodeToString(raw)
        when {
            isWin -> {
                val blob = dpapi(true, raw)
                if (blob != null) store(f, DPAPI, blob) else writePlain(f, raw)
            }
            isMac -> {
                // `security -i` legge il comando dallo stdin: la b64 non
                // passa per la lista dei processi. se il portachiavi dice di
                // no, resta il file.
                run(
                    listOf("security", "-i"),
                    "add-generic-password -a ${account(dir)} -s \"$SERVICE\" -U -w $b64\n",
                )
                    ?.let { store(f, KEYCHAIN, account(dir).toByteArray(Charsets.US_ASCII)) }
                    ?: writePlain(f, raw)
            }
            else -> {
                if (hasSecretTool()) {
                    // secret-tool takes the secret from stdin, so the base64 key stays off the
                    // command line.
                    run(
                        listOf(
                            "secret-tool", "store", "--label=DarkProof",
                            "service", SERVICE, "account", account(dir),
                        ),
                        input = b64,
                    )
                        ?.let { store(f, SECRETSERVICE, account(dir).toByteArray(Charsets.US_ASCII)) }
                        ?: writePlain(f, raw)
                } else {
                    writePlain(f, raw)
                }
            }
        }
    }

    /** toglie la chiave di questa directory dal portachiavi o da libsecret. */
    fun clear(dir: File) {
        when {
            // The result is ignored, so a missing entry and a failed delete look the same to the
            // caller.
            isMac -> run(listOf("security", "delete-generic-password",
                              "-a", account(dir), "-s", SERVICE))
            hasSecretTool() -> run(listOf("secret-tool", "clear",
                              "service", SERVICE, "account", account(dir)))
            // su Windows il BLOB DPAPI sta nel file stesso.
        }
    }

    private fun store(f: File, scheme: Int, body: ByteArray) =
        atomicWrite(f, MAGIC + byteArrayOf(scheme.toByte()) + body)

    /**
     * trim drops the newline that run adds after each line. Anything other than 32 decoded bytes
     * counts as missing.
     */
    private fun decode(s: String): ByteArray? =
        runCatching { Base64.getDecoder().decode(s.trim()) }.getOrNull()
            ?.takeIf { it.size == 32 }

    /** a 0600, se il filesystem lo permette; altrimenti nulla. */
    private fun perms(f: File) {
        runCatching {
            Files.setPosixFilePermissions(
                f.toPath(),
                PosixFilePermissions.fromString("rw-------"),
            )
        }
    }

    private fun atomicWrite(f: File, bytes: ByteArray) {
        // The temporary file sits in the same directory, so the move stays on one filesystem.
        val tmp = File(f.parentFile, "${f.name}.tmp")
        tmp.writeBytes(bytes)
        perms(tmp) // 0600 già sul temporaneo, prima dello spostamento
        runCatching {
            Files.move(
                tmp.toPath(),
                f.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
            )
        }.getOrElse { // spostamento atomico non possibile
            // This fallback is not atomic, but it still replaces an existing key file.
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        perms(f)
    }

    // sondare il magazzino avvia un processo: il risultato resta in `secretTool`.
    private fun hasSecretTool(): Boolean = secretTool

    /**
     * DPAPI per l'utente corrente tramite PowerShell: i dati passano in base64
     * nella variabile d'ambiente DPK, non sulla riga di comando. null fuori da
     * Windows o se il comando fallisce.
     */
    private fun dpapi(protect: Boolean, data: ByteArray): ByteArray? {
        if (!isWin) return null
        val call = if (protect) "Protect" else "Unprotect"
        val script = "Add-Type -AssemblyName System.Security; " +
            "[Convert]::ToBase64String([Security.Cryptography.ProtectedData]::" +
            "$call([Convert]::FromBase64String(\$env:DPK),\$null,'CurrentUser'))"
        val out = run(
            listOf("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", script),
            env = mapOf("DPK" to Base64.getEncoder().encodeToString(data)),
        ) ?: return null
        return runCatching { Base64.getDecoder().decode(out.trim()) }.getOrNull()
    }

    /** esegue un comando con stdin e variabili d'ambiente opzionali; restituisce
     *  l'output (stdout e stderr) se esce con 0, altrimenti null. lo stdout si
     *  legge in un filo a parte, così un comando appeso non blocca. */
    private fun run(
        cmd: List<String>,
        input: String? = null,
        env: Map<String, String> = emptyMap(),
    ): String? = runCatching {
        // stderr is merged into stdout, so one reader drains everything, and the returned text
        // includes error messages.
        val pb = ProcessBuilder(cmd).redirectErrorStream(true)
        env.forEach { (k, v) -> pb.environment()[k] = v }
        val p = pb.start()
        // un comando appeso (un helper D-Bus morto, un portachiavi bloccato)
        // dopo 20 s si termina.
        val out = StringBuilder()
        // The reader starts before stdin is written, so a command that fills its output pipe while
        // we write cannot stall both sides.
        val reader = Thread {
            runCatching {
                p.inputStream.bufferedReader(Charsets.UTF_8).forEachLine {
                    synchronized(out) { out.append(it).append('\n') }
                }
            }
        }.apply { isDaemon = true; start() }
        // Without input, stdin is closed at once, so a command that reads it sees end of input
        // instead of waiting.
        if (input != null) runCatching {
            p.outputStream.use { it.write(input.toByteArray(Charsets.UTF_8)) }
        } else p.outputStream.close()
        if (!p.waitFor(20, TimeUnit.SECONDS)) {
            p.destroyForcibly()
            null
        } else {
            reader.join(2_000) // un figlio che tiene la pipe aperta non ci blocca
            if (p.exitValue() != 0) null else synchronized(out) { out.toString() }
        }
    }.getOrNull()

    private fun writePlain(f: File, raw: ByteArray) = atomicWrite(f, raw)
}
