/*
 * Shows a dialog announcing that new pictures exist, with a fixed image drawn through a
 * PixelatedImageView and a button that starts an update. Clicking Update Pictures sets isLoading
 * before notifying the listener, and the isLoading setter swaps the visibility of two views in the
 * current dialog. Each showDialog call dismisses any earlier dialog and builds a new one with
 * isLoading reset to false. Since isLoading and dismiss are public, the owner can also change the
 * loading views or close the dialog.
 */
package com.telrivio.modules.pictures.view

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.telrivio.R

class NewPicturesAvailableDialogBuilder(private val activity: AppCompatActivity, private val listener: Listener) {
	private var dialog: AlertDialog? = null
	/**
	 * The field is stored even when there is no dialog; true hides pictureIsLoadingView and shows
	 * picturesUpdatingProgressBar, and false does the reverse.
	 */
	var isLoading = false
		set(value) {
			field = value
			if (value) {
				if (dialog != null) {
					val pictureIsLoadingView = dialog!!.findViewById<View>(R.id.pictureIsLoadingView)
					// Each view is null-checked, so a view the dialog cannot find is skipped
					// rather than failing.
					if (pictureIsLoadingView != null) {
						pictureIsLoadingView.visibility = View.GONE
					}
					val picturesUpdatingProgressBar = dialog!!.findViewById<View>(R.id.picturesUpdatingProgressBar)
					if (picturesUpdatingProgressBar != null) {
						picturesUpdatingProgressBar.visibility = View.VISIBLE
					}
				}
			}
			else {
				if (dialog != null) {
					val pictureIsLoadingView = dialog!!.findViewById<View>(R.id.pictureIsLoadingView)
					if (pictureIsLoadingView != null) {
						pictureIsLoadingView.visibility = View.VISIBLE
					}
					val picturesUpdatingProgressBar = dialog!!.findViewById<View>(R.id.picturesUpdatingProgressBar)
					if (picturesUpdatingProgressBar != null) {
						picturesUpdatingProgressBar.visibility = View.GONE
					}
				}
			}
		}
	
	interface Listener {
		fun onUpdatePictures()
	}
	
	fun showDialog() {
		setupDialog()
		if (dialog != null)
			dialog!!.show()
	}
	
	private fun setupDialog(): NewPicturesAvailableDialogBuilder {
		// Dismiss existing instance of the dialog
		if (dialog != null) {
			dialog!!.dismiss()
		}
		// Setup new instance
		val builder = AlertDialog.Builder(activity)
		val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_new_pictures_available, null, false)
		// Setup Close button
		dialogView.findViewById<ImageView>(R.id.closeButton).setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View?) {
				dismiss()
			}
		})
		// Setup Update Pictures button
		dialogView.findViewById<LinearLayout>(R.id.updatePicturesButton).setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View?) {
				// Set before the callback so the progress state is shown first; a listener that
				// sets it back synchronously has the last word.
				isLoading = true
				listener.onUpdatePictures()
			}
		})
		builder.setView(dialogView)
		// Get AlertDialog instance
		dialog = builder.create()
		dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
		dialog!!.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
		dialog!!.setOnDismissListener(object : DialogInterface.OnDismissListener {
			override fun onDismiss(di: DialogInterface?) {
			}
		})
		dialog!!.setOnShowListener(object : DialogInterface.OnShowListener {
			override fun onShow(di: DialogInterface?) {
				// Looked up through the dialog once it is showing, and skipped if the layout lacks
				// it.
				val pixelatedImageView = dialog?.findViewById<PixelatedImageView>(R.id.pictureView)
				if (pixelatedImageView != null) {
					Glide.with(activity)
						.asBitmap()
						.apply(RequestOptions()
							.dontTransform()
							.dontAnimate())
						.load(R.drawable.img_new_pictures_available)
						.into(object : SimpleTarget<Bitmap>() {
							override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
								pixelatedImageView.setBitmap(resource)
							}
						})
				}
			}
		})
		// Puts the new dialog in the not-loading state; the setter's null checks cover views it
		// cannot find yet.
		isLoading = false
		return this
	}
	
	/**
	 * Does nothing without a dialog; after it runs, isLoading changes only update the field.
	 */
	fun dismiss() {
		if (dialog != null) {
			dialog!!.dismiss()
			dialog = null
		}
	}
}
