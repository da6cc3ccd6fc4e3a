/*
 * Lets the Dart side pick an item photo from the gallery or the camera, and empties the photo
 * cache. pick starts the system activity and remembers the call and whether alpha is kept.
 * MainActivity.onActivityResult routes REQUEST here. onActivityResult decodes the image, writes it
 * as PNG or JPEG under cacheDir/photos, and answers with the file path. ClearSessionJob deletes
 * that folder.
 */
package features

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.MediaStore
import channel.CallResult
import java.io.File

// Deletes the photos cached for the session, then runs [done].
class ClearSessionJob(val activity: Context, val done: Runnable?) : Runnable {
    override fun run() {
        // The result of deleteRecursively is ignored, so done runs whether or not every file was
        // removed.
        PhotoPicker.folder(activity).deleteRecursively()
        done?.run()
    }
}

// Starts the system's gallery or camera and answers with the picked photo saved to the cache.
class PhotoPicker(val activity: Activity) {
    private var pending: Pair<CallResult, Boolean>? = null

    fun pick(source: String?, result: CallResult, preserveAlpha: Boolean) {
        val intent = if (source == "camera") {
            Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        } else {
            Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        activity.startActivityForResult(intent, REQUEST)
        // Only one call is remembered; a later pick replaces an earlier one.
        pending = Pair(result, preserveAlpha)
    }

    // A gallery answers with a Uri, the camera with a thumbnail under "data".
    @Suppress("DEPRECATION")
    fun onActivityResult(resultCode: Int, data: Intent?) {
        // An answer with no remembered call is ignored. Clearing pending first means each call is
        // answered at most once.
        val (result, preserveAlpha) = pending ?: return
        pending = null
        val uri = data?.data
        try {
            val bitmap = when {
                // A cancelled or empty answer yields null. So does data that decodeStream can't
                // decode. Either way the call gets success(null), not an error.
                resultCode != Activity.RESULT_OK || data == null -> null
                uri != null -> activity.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
                else -> data.getParcelableExtra<Bitmap>("data")
            } ?: return result.success(null)
            val format = if (preserveAlpha) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
            // mkdirs recreates the folder after ClearSessionJob has removed it. nanoTime keeps the
            // names of successive picks apart.
            val file = File(folder(activity).apply { mkdirs() }, "item-${System.nanoTime()}." + if (preserveAlpha) "png" else "jpg")
            // Quality 90 matters for JPEG only; PNG is lossless and keeps alpha.
            file.outputStream().use { bitmap.compress(format, 90, it) }
            result.success(file.path)
        } catch (e: Exception) {
            result.error("device_error", "The photo could not be read.", null)
        }
    }

    companion object {
        const val REQUEST = 701

        fun folder(context: Context) = File(context.cacheDir, "photos")
    }
}
