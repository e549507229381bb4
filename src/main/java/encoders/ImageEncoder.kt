package encoders

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import java.io.ByteArrayOutputStream
import java.io.OutputStream

/** Encodes an image's bytes anew. */
interface ImageEncoder {
    fun encode(
        context: Context, source: ByteArray, out: OutputStream, minWidth: Int, minHeight: Int, quality: Int,
        rotation: Int, keepExif: Boolean, sampleSize: Int
    )
}

/** Scales an image down to cover the minimum size, rotates it and writes it in [format]. */
class BitmapEncoder(val format: Bitmap.CompressFormat) : ImageEncoder {
    override fun encode(
        context: Context, source: ByteArray, out: OutputStream, minWidth: Int, minHeight: Int, quality: Int,
        rotation: Int, keepExif: Boolean, sampleSize: Int
    ) {
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val decoded = BitmapFactory.decodeByteArray(source, 0, source.size, options)
        // The larger ratio keeps both sides at least the minimum, and the 1 cap never scales up.
        // Example: 400x200 with minimum 100x50 gives scale 0.25, so 100x50.
        val scale = minOf(1f, maxOf(minWidth.toFloat() / decoded.width, minHeight.toFloat() / decoded.height))
        // Scaling comes before rotation, so a 90 degree turn swaps the scaled sides: 100x50
        // becomes 50x100.
        val matrix = Matrix().apply { postScale(scale, scale); postRotate(rotation.toFloat()) }
        val bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        val encoded = ByteArrayOutputStream().also { bitmap.compress(format, quality, it) }.toByteArray()
        // Only JPEG output can carry the segment, so keepExif has no effect for PNG or WEBP.
        val exif = if (keepExif && format == Bitmap.CompressFormat.JPEG) exifSegment(source) else null
        if (exif == null) out.write(encoded)
        else {
            // The APP1 segment goes right after the start-of-image marker.
            out.write(encoded, 0, 2)
            out.write(exif)
            out.write(encoded, 2, encoded.size - 2)
        }
    }

    /** The source's APP1 (EXIF) segment, marker included, or null when it is not a JPEG with one. */
    private fun exifSegment(jpeg: ByteArray): ByteArray? {
        // Starts past the 2-byte start-of-image marker.
        var at = 2
        // Stops at any byte that does not start a marker, or when fewer than 4 bytes remain for
        // marker and length.
        while (at + 4 <= jpeg.size && jpeg[at] == 0xFF.toByte()) {
            // The big-endian length counts its own two bytes but not the marker, so a segment
            // spans 2 + length bytes.
            val length = (jpeg[at + 2].toInt() and 0xFF shl 8) or (jpeg[at + 3].toInt() and 0xFF)
            if (jpeg[at + 1] == 0xE1.toByte()) return jpeg.copyOfRange(at, at + 2 + length)
            at += 2 + length
        }
        return null
    }
}
