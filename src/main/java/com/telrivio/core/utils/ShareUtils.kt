/*
 * Shares a bitmap through the system chooser. The image is saved as a JPEG in the app's external
 * files directory, turned into a FileProvider URI, and sent with ACTION_SEND.
 */
package com.telrivio.core.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import com.telrivio.R

class ShareUtils(private val context: Context) {
  private val fileUtils = FileUtils(context)

  fun share(bitmap: Bitmap, fileName: String) {
    val uri =
      fileUtils.saveWithFileProvider(bitmap, context.getExternalFilesDir(null).absolutePath, "$fileName.jpg")
    val intent = Intent()
    intent.action = Intent.ACTION_SEND
    intent.type = "image/*"
    intent.putExtra(Intent.EXTRA_STREAM, uri)
    // Lets the receiving app read the content URI.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    val shareIntent = Intent.createChooser(
      intent,
      context.getString(R.string.share_view)
    )
    shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    context.startActivity(shareIntent)
  }
}
