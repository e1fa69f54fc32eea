/*
 * Writes a 2400 by 1600 PNG of varied pixels and runs it through PhotoShrinker.jpeg. The result
 * must be at most 14 000 bytes and at most 640 pixels on its longer side. A text file named .png
 * and a web URI both give null.
 */
package it.blackout.mesh

import android.content.Context
import android.net.Uri
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Photos: a picked picture is shrunk to a JPEG that fits a message; a file that is no image is refused. */
class PhotoTest {
    private val dir: File = Files.createTempDirectory("darkproof").toFile()

    @Test fun aBigPictureShrinksToFitAMessage() {
        val img = BufferedImage(2400, 1600, BufferedImage.TYPE_INT_RGB)
        // The colours change from pixel to pixel, so the picture cannot shrink below the size
        // limit through compression alone.
        for (x in 0 until 2400) for (y in 0 until 1600) img.setRGB(x, y, (x * 7919 + y * 104729) and 0xFFFFFF)
        val file = File(dir, "big.png").also { ImageIO.write(img, "png", it) }
        val jpeg = PhotoShrinker.jpeg(Context(dir), Uri.fromFile(file))!!
        assertTrue(jpeg.size <= 14_000)
        val back = ImageIO.read(ByteArrayInputStream(jpeg))
        // The JPEG is decoded again to read its real dimensions.
        assertTrue(maxOf(back.width, back.height) <= 640)
    }

    @Test fun aFileThatIsNoImageIsRefused() {
        val file = File(dir, "notes.png").also { it.writeText("not a picture") }
        assertNull(PhotoShrinker.jpeg(Context(dir), Uri.fromFile(file)))
        // A URI that is not a file also gives null.
        assertNull(PhotoShrinker.jpeg(Context(dir), Uri.parse("https://example.org/a.png")))
    }
}
