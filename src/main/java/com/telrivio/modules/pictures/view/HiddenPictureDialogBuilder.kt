/*
 * Shows a dialog for a locked picture that the user can unlock by watching a rewarded video. Each
 * showDialog call rebuilds the dialog and loads the current picture into a PixelatedImageView once
 * the dialog is visible. It also starts a one-second timer that polls Appodeal until a rewarded
 * video can be shown, updating the Watch Video button and loading message. The dialog, timer and
 * picture are shared by the click handlers, the show and dismiss listeners and the timer task, so
 * picture must be set before showDialog is called.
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
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.appodeal.ads.Appodeal
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.signature.ObjectKey
import com.telrivio.R
import com.telrivio.modules.pictures.models.PictureThumb

import java.util.Timer
import java.util.TimerTask

class HiddenPictureDialogBuilder(private val activity: AppCompatActivity, private val listener: Listener) {
	private var timer: Timer? = null
	private var timerTask: TimerTask? = null
	private var dialog: AlertDialog? = null
	/**
	 * Read when the dialog shows and when Watch Video is clicked; while it is null, no image loads
	 * and the button does nothing.
	 */
	var picture: PictureThumb? = null
	
	interface Listener {
		/**
		 * Called when the Watch Video button is clicked
		 * @param picture the hidden picture
		 * @return true when the dialog should be closed
		 */
		fun onWatchVideoToUnlock(picture: PictureThumb): Boolean
	}
	
	fun showDialog() {
		setupDialog()
		if (dialog != null)
			dialog!!.show()
	}
	
	private fun setupDialog(): HiddenPictureDialogBuilder {
		// Dismiss existing instance of the dialog
		dialog?.dismiss()
		// Setup new instance
		val builder = AlertDialog.Builder(activity)
		val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_hidden_picture, null, false)
		// Setup Close button
		dialogView.findViewById<ImageView>(R.id.closeButton).setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View?) {
				dismiss()
			}
		})
		// Setup Watch Video button
		dialogView.findViewById<LinearLayout>(R.id.watchVideoButton).setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View?) {
				if (picture != null) {
					// A true result closes the dialog and stops polling; false leaves both the
					// dialog and its timer as they are.
					if (listener.onWatchVideoToUnlock(picture!!)) {
						dismiss()
					}
				}
			}
		})
		val videoButton = dialogView.findViewById<LinearLayout>(R.id.watchVideoButton)
		// The initial state comes from readiness at build time; the timer corrects it on later
		// ticks.
		videoButton.setEnabled(Appodeal.canShow(Appodeal.REWARDED_VIDEO))
		val videoIsLoadingView = dialogView.findViewById<TextView>(R.id.videoIsLoadingView)
		videoIsLoadingView.visibility = if(Appodeal.canShow(Appodeal.REWARDED_VIDEO)) View.GONE else View.VISIBLE
		builder.setView(dialogView)
		// Get AlertDialog instance
		dialog = builder.create()
		dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
		dialog?.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
		dialog?.setOnDismissListener(object : DialogInterface.OnDismissListener {
			override fun onDismiss(di: DialogInterface?) {
				// Back or a tap outside closes the dialog too, so polling stops here as well.
				timer?.cancel()
			}
		})
		dialog?.setOnShowListener(object : DialogInterface.OnShowListener {
			override fun onShow(di: DialogInterface?) {
				val pixelatedImageView = dialog?.findViewById<PixelatedImageView>(R.id.pictureView)
				if (pixelatedImageView != null && picture != null) {
					Glide.with(activity)
						.asBitmap()
						.apply(RequestOptions()
							.signature(ObjectKey(picture!!.paintedPixels))
							.dontTransform()
							.dontAnimate())
						.load(picture)
						.into(object : SimpleTarget<Bitmap>() {
							override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
								pixelatedImageView.setBitmap(resource)
							}
						})
				}
			}
		})
		setupTimer(dialogView)
		return this
	}
	
	private fun setupTimer(dialogView: View) {
		// Activate timer
		timer?.cancel()
		timer = Timer()
		timerTask = object : TimerTask() {
			override fun run() {
				// The timer task runs on its own thread, so the view changes are posted to the
				// view's UI thread.
				dialogView.post(object : Runnable {
					override fun run() {
						if (Appodeal.canShow(Appodeal.REWARDED_VIDEO)) {
							// Enable the button, remove the warning message
							dialogView.findViewById<LinearLayout>(R.id.watchVideoButton).setEnabled(true)
							val videoIsLoadingView = dialogView.findViewById<TextView>(R.id.videoIsLoadingView)
							videoIsLoadingView.visibility = View.GONE
							// Cancel the timer
							timer?.cancel()
						}
						else {
							// Disabled button, shows warning message
							dialogView.findViewById<LinearLayout>(R.id.watchVideoButton).setEnabled(false)
							val videoIsLoadingView = dialogView.findViewById<TextView>(R.id.videoIsLoadingView)
							videoIsLoadingView.visibility = View.VISIBLE
						}
					}
				})

			}
		}
		// The first check runs one second after setup, then once a second until a video is ready
		// or the dialog is dismissed.
		timer?.schedule(timerTask, 1000, 1000) // try every second
	}
	
	/**
	 * Clearing dialog makes repeated calls no-ops; the dismiss listener also cancels the timer for
	 * closes that bypass this method.
	 */
	private fun dismiss() {
		if (dialog != null) {
			timer?.cancel()
			timer = null
			dialog?.dismiss()
			dialog = null
		}
	}
}
