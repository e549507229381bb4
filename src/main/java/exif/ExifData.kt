/*
 * Reads an image stream's EXIF orientation tag and maps its three plain rotations to degrees.
 */
package exif

import android.media.ExifInterface
import java.io.InputStream

/** The EXIF data of an image. */
class ExifData(input: InputStream) {
    private val exif = ExifInterface(input)

    /**
     * A missing tag counts as normal, and normal and every mirrored orientation give 0.
     */
    fun rotationDegrees() = when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }
}
