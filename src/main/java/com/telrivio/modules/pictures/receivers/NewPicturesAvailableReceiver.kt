/*
 * Defines a broadcast receiver that ignores what it receives, and a factory that builds a bare
 * Intent carrying only this receiver's action string.
 */
package com.telrivio.modules.pictures.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

open class NewPicturesAvailableReceiver : BroadcastReceiver() {
	override fun onReceive(context: Context?, intent: Intent?) {
	}
	
	companion object {
		const val NEW_PICTURES_AVAILABLE_ACTION = "com.telrivio.action.NEW_PICTURES_AVAILABLE"
		fun newIntent(): Intent {
			val intent = Intent()
			intent.setAction(NEW_PICTURES_AVAILABLE_ACTION)
			return intent
		}
	}
}
