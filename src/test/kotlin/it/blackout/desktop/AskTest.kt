/*
 * Runs Llama on a program linked into a temporary resources folder. It checks that chat streams
 * its answer to a callback and marks an answer that reached its limit, and that shown strips
 * reasoning blocks from text.
 */
package it.blackout.desktop

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Ask: the AI engine placed under the resources folder starts on a model and streams its answer. */
class AskTest {
    @Test fun theEngineStreamsAnAnswerAndSaysWhenItWasCutOff() {
        val res = Files.createTempDirectory("resources").toFile()
        File(res, "llama").mkdirs()
        // The program has to sit at llama/llama-server under the resources folder. The link points
        // at the file stubs/llama-server in the working directory.
        Files.createSymbolicLink(File(res, "llama/llama-server").toPath(), File("stubs/llama-server").absoluteFile.toPath())
        // Set before Llama.start, which looks up the resources folder through this property. The
        // property stays set for the rest of the test run.
        System.setProperty("compose.application.resources.dir", res.path)
        val model = File(res, "model.gguf").also { it.writeText("weights") }
        Llama.start(model, 4096).use { llama ->
            val seen = ArrayList<String>()
            val answer = llama.chat("Roads: the bridge is down.", emptyList(), "Is the bridge open?", 200) { seen += it }
            assertTrue("Is the bridge open?" in answer && "the bridge is down" in answer)
            // The callback's last call carries the whole answer.
            assertEquals(answer, seen.last())
            // With the last argument at 3 instead of 200, the answer must end with the cut-off
            // notice.
            val cut = llama.chat("", emptyList(), "Anything?", 3) { }
            assertTrue(cut.endsWith("(The answer was cut off here: it got too long.)"))
        }
    }

    @Test fun aReasoningModelsThinkingIsHidden() {
        assertEquals("ac", Llama.shown("a<think>b</think>c"))
        // Text between <think> and </think>, or between <|channel> and <channel|>, is dropped. An
        // unclosed <think> hides everything after it.
        assertEquals("a", Llama.shown("a<think>still thinking"))
        assertEquals("x y", Llama.shown("x <|channel>thought hmm<channel|>y"))
    }
}
