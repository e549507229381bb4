/*
 * Maps format indexes to shared encoders: 0 is JPEG, 1 PNG and 3 WEBP, while 2 and every other
 * index have no entry, so a lookup gives null.
 */
package formats

import android.graphics.Bitmap
import encoders.BitmapEncoder
import encoders.ImageEncoder

/** The image encoders by format index. */
object Formats {
    val handlers: Map<Int, ImageEncoder> = mapOf(
        0 to BitmapEncoder(Bitmap.CompressFormat.JPEG),
        1 to BitmapEncoder(Bitmap.CompressFormat.PNG),
        3 to BitmapEncoder(Bitmap.CompressFormat.WEBP)
    )
}
