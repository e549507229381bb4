/*
 * Drives kind 20, which compresses image bytes taken from a MethodCall's argument list and replies
 * on the main looper. Each test feeds in a 400x200 bitmap and checks the reply's size, its EXIF,
 * or that it is null.
 */
package app.tasks

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.os.Looper
import channel.MethodCall
import config.DebugConfig
import imaging.CompressTask
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CompressTest {
    private val main = Looper.getMainLooper()

    private fun image(format: Bitmap.CompressFormat) =
        ByteArrayOutputStream().also { Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(format, 100, it) }.toByteArray()

    /** Runs kind 20 with the caller's arguments and returns the reply once it reaches the main thread. */
    private fun compress(vararg arguments: Any): ByteArray? {
        val replies = ArrayList<Any?>()
        // The reply must not arrive during run(), and the sink also checks that it runs on the
        // main looper.
        DispatchTask(CompressTask(MethodCall(arguments.toList())) { replies.add(it); assertSame(main, Looper.myLooper()) }, 20, RuntimeEnvironment.getApplication()).run()
        assertTrue(replies.isEmpty())
        shadowOf(main).idle()
        return replies.single() as ByteArray?
    }

    private fun size(jpeg: ByteArray) = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).let { "${it.width}x${it.height}" }

    @Test
    fun imageIsScaledRotatedAndEncoded() {
        val jpeg = compress(image(Bitmap.CompressFormat.PNG), 100, 50, 80, 90, false, 0, false, 1)!!
        assertEquals(0xD8.toByte(), jpeg[1])
        // Minimums of 100 by 50 give a scale of max(100/400, 50/200) = 0.25, so 400x200 becomes
        // 100x50, then 50x100 after the 90-degree turn. Format 0 is JPEG, whose second byte is D8.
        assertEquals("50x100", size(jpeg))
    }

    @Test
    fun exifRotationIsCorrectedAndKept() {
        val file = File.createTempFile("rotated", ".jpg").apply { writeBytes(image(Bitmap.CompressFormat.JPEG)) }
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        val jpeg = compress(file.readBytes(), 100, 50, 80, 0, true, 0, true, 1)!!
        // Orientation 6 means a 90-degree turn, so 400x200 is halved to 200x100 and turned to
        // 100x200.
        assertEquals("100x200", size(jpeg))
        // The source's EXIF segment is copied into the output, so the tag still reads 6.
        assertEquals(6, ExifInterface(jpeg.inputStream()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
    }

    @Test
    fun unknownFormatRepliesNullAndLogs() {
        DebugConfig.enabled = true
        try {
            // No encoder exists for index 42, so the reply is null and one debug line is logged
            // under the TypefaceHandler tag.
            assertNull(compress(image(Bitmap.CompressFormat.PNG), 100, 50, 80, 0, false, 42, false, 1))
            assertEquals("No support format.", ShadowLog.getLogsForTag("TypefaceHandler").single().msg)
        } finally {
            // Resets the global switch so that it does not carry over into other tests.
            DebugConfig.enabled = false
        }
    }
}
