/*
 * Writes bitmaps as full-quality JPEG files and exposes them either in the public Downloads folder
 * or as content URIs. Both public methods go through saveBitmapToFile, which creates the directory
 * when it is missing and rethrows any write error. saveLocal then broadcasts a media-scan request
 * for the written path. saveWithFileProvider wraps the file in a FileProvider URI whose authority
 * is built from the package name.
 */
package com.telrivio.core.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

class FileUtils(private val context: Context) {

  fun saveLocal(fileName: String, bitmap: Bitmap) {
    // Save locally
    val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    val filePath = dir.absolutePath
    saveBitmap(bitmap, filePath, "$fileName.jpg")
    insertImageToMediaScan(context, "$filePath/$fileName.jpg")
  }

  private fun saveBitmap(bitmap: Bitmap, dirPath: String, fileName: String): Uri {
    return Uri.fromFile(saveBitmapToFile(bitmap, dirPath, fileName))
  }

  private fun insertImageToMediaScan(context: Context, imagePath: String) {
    val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
    val contentUri = Uri.fromFile(File(imagePath))
    mediaScanIntent.data = contentUri
    context.sendBroadcast(mediaScanIntent)
  }

  fun saveWithFileProvider(bitmap: Bitmap, dirPath: String, fileName: String): Uri {
    // The authority must match a provider registered for this package, and the file must lie under
    // that provider's configured paths, or getUriForFile throws.
    return FileProvider
      .getUriForFile(
        context,
        "${context.applicationContext.packageName}.core.utils.ExternalFileProvider",
        saveBitmapToFile(bitmap, dirPath, fileName)
      )
  }

  private fun saveBitmapToFile(bitmap: Bitmap, dirPath: String, fileName: String): File {
    val directory = File(dirPath)
    if (!directory.exists()) {
      directory.mkdirs()
    }

    val file = File(dirPath, fileName)
    try {
      FileOutputStream(file).use { fileOutputStream ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
        fileOutputStream.flush()
      }
    } catch (e: Exception) {
      e.printStackTrace()
      // Rethrown after printing, so no URI is returned for a failed write.
      throw e
    }

    return file
  }
}
