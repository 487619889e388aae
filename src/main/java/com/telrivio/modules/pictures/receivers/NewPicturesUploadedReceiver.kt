/*
 * Defines a broadcast receiver whose onReceive does nothing, together with a factory for an Intent
 * tagged with the pictures-uploaded action string.
 */
package com.telrivio.modules.pictures.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

open class NewPicturesUploadedReceiver : BroadcastReceiver() {
	override fun onReceive(context: Context?, intent: Intent?) {
	}
	
	companion object {
		private val TAG = NewPicturesUploadedReceiver::class.java.simpleName
		const val NEW_PICTURES_UPLOADED_ACTION = "com.telrivio.action.NEW_PICTURES_UPLOADED"
		/**
		 * Only the action is set, with no component or extras, so any match relies on that string
		 * alone.
		 */
		fun newIntent(): Intent {
			val intent = Intent()
			intent.setAction(NEW_PICTURES_UPLOADED_ACTION)
			return intent
		}
	}
}
