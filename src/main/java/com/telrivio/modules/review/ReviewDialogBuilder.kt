/*
 * Builds and shows a review prompt dialog from a layout, and saves the user's choice through
 * TelriVioPrefs. Each showDialog call rebuilds the dialog in setupDialog, which first dismisses
 * any earlier one, so the dialog field holds at most one instance. Cancel either sets reviewShow
 * to false or saves the current time. Review opens the store page and sets reviewShow to false.
 * Both buttons end in dismiss, which clears the field.
 */
package com.telrivio.modules.review

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.telrivio.R
import com.telrivio.core.preferences.TelriVioPrefs
import java.util.Calendar

class ReviewDialogBuilder(private val activity: AppCompatActivity) {

    private val prefs: TelriVioPrefs = TelriVioPrefs(activity)
    /**
     * Null before the first setupDialog and again after dismiss.
     */
    private var dialog: AlertDialog? = null

    fun showDialog() {
        setupDialog().apply {
            dialog?.show()
        }
    }

    private fun setupDialog(): ReviewDialogBuilder {
        // Closes a dialog left from an earlier call so repeated showDialog calls don't stack
        // windows.
        dialog?.apply { dismiss() }
        val builder = AlertDialog.Builder(activity)
        val dialogView: View = LayoutInflater.from(activity).inflate(R.layout.dialog_review, null, false)
        val cancelButton = dialogView.findViewById<Button>(R.id.cancelButton)
        cancelButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val checkBox = dialogView.findViewById<CheckBox>(R.id.dontShowAgainCheckBox)
                if (checkBox.isChecked) {
                    prefs.reviewShow = false
                } else {
                    // Epoch milliseconds of this refusal.
                    prefs.reviewLastShow = Calendar.getInstance().timeInMillis
                }
                this@ReviewDialogBuilder.dismiss()
            }
        })
        val reviewButton = dialogView.findViewById<Button>(R.id.reviewButton)
        reviewButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                this@ReviewDialogBuilder.startMarketView()
                prefs.reviewShow = false
                this@ReviewDialogBuilder.dismiss()
            }
        })

        builder.setView(dialogView)
        dialog = builder.create()
        // Runs before show, since showDialog shows only after setupDialog returns.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        // An outside tap can't close the dialog and skip the preference writes in the button
        // handlers.
        dialog?.setCanceledOnTouchOutside(false)
        return this
    }

    private fun startMarketView() {
        val packageName: String = activity.packageName
        try {
            // Tries the market scheme first; if no app handles it, ActivityNotFoundException sends
            // the same id to the web store page.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)))
        }
    }

    private fun dismiss() {
        dialog?.apply {
            dismiss()
        }
        // Dropping the reference makes a later dismiss a no-op.
        dialog = null
    }
}
