package it.blackout.mesh

import android.content.Context
import android.net.Uri
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlin.math.roundToInt

/**
 * Riduce l'immagine indicata da [Uri] in un JPEG di al massimo 14 000 byte, abbassando prima la qualità
 * e poi il lato massimo. Ritorna null per file illeggibili, troppo grandi o se nessun tentativo ci sta.
 */
object PhotoShrinker {
    /** File sorgente più grandi di così vengono scartati senza decodificarli. */
    private const val MAX_RAW_BYTES = 60_000_000L

    fun jpeg(c: Context, uri: Uri): ByteArray? = runCatching {
        // Only file: URIs become a File. Other schemes throw, and runCatching turns that into
        // null.
        val file = File(URI(uri.toString()))
        if (file.length() > MAX_RAW_BYTES) return null

        val decoded = ImageIO.read(file) ?: return null
        // Lato massimo: 640 e poi ogni volta tre quarti, finché resta almeno 120.
        var maxDimension = 640
        // Sides tried are 640, 480, 360, 270, 202 and 151, and the next value, 113, ends the loop.
        // Each side gets qualities 60 down to 20, so there are at most 30 encodings.
        while (maxDimension >= 120) {
            val scaled = decoded.resizedToMax(maxDimension)
            var quality = 60
            while (quality >= 20) {
                val format = scaled.encodeJpeg(quality / 100f)
                if (format.size <= Photo.MAX_BYTES) return format
                quality -= 10
            }
            maxDimension = maxDimension * 3 / 4
        }
        null
    }.getOrNull()

    private fun BufferedImage.resizedToMax(maxDimension: Int): BufferedImage {
        // Scale is capped at 1, so images are never enlarged. A 4000x3000 image at 640 gives 0.16,
        // so 640x480.
        val scale = minOf(1f, maxDimension.toFloat() / maxOf(width, height))
        // A very thin image could round to 0, which BufferedImage rejects.
        val newWidth = (width * scale).roundToInt().coerceAtLeast(1)
        val newHeight = (height * scale).roundToInt().coerceAtLeast(1)
        val out = BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        // The RGB target has no alpha, so filling it white first turns transparent pixels white
        // instead of black.
        g.color = Color.WHITE
        g.fillRect(0, 0, newWidth, newHeight)
        g.drawImage(this, 0, 0, newWidth, newHeight, null)
        g.dispose()
        return out
    }

    private fun BufferedImage.encodeJpeg(quality: Float): ByteArray {
        val out = ByteArrayOutputStream()
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        ImageIO.createImageOutputStream(out).use { stream ->
            writer.output = stream
            val param = writer.defaultWriteParam
            // Explicit mode is required before a compression quality can be set.
            param.compressionMode = ImageWriteParam.MODE_EXPLICIT
            param.compressionQuality = quality
            writer.write(null, IIOImage(this, null, null), param)
        }
        writer.dispose()
        return out.toByteArray()
    }
}
