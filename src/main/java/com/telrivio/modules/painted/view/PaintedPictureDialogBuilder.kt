/*
 * Builds and shows a dialog that offers cancel, restart and view actions for one picture. Each
 * showDialog call dismisses any previous dialog and inflates a fresh one. The restart and view
 * buttons report the current pictureId to the Listener, and only cancel closes the dialog here.
 */
package com.telrivio.modules.painted.view

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.telrivio.R

class PaintedPictureDialogBuilder(
        private val activity: AppCompatActivity,
        private val listener: Listener) {

    private var dialog: AlertDialog? = null
    /**
     * Read when a button is clicked, not when the dialog is built, so it can be set before or
     * after showDialog.
     */
    var pictureId = -1L

    fun showDialog() {
        setupDialog()
        dialog?.show()
    }

    private fun setupDialog(): PaintedPictureDialogBuilder {
        // Closes the previous dialog so repeated showDialog calls never stack two dialogs.
        dialog?.dismiss()

        val builder = AlertDialog.Builder(activity)
        val view = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_painted_picture, null, false)

        view.findViewById<Button>(R.id.cancelButton)
                .setOnClickListener { dismiss() }
        view.findViewById<Button>(R.id.restartButton)
                .setOnClickListener { listener.onRestartClick(pictureId) }
        view.findViewById<Button>(R.id.viewButton)
                .setOnClickListener { listener.onViewClick(pictureId) }
        builder.setView(view)
        dialog = builder.create().apply {
            // Title removal has to be requested before the dialog is shown, so it is done right
            // after create().
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            // The transparent window background lets the inflated layout's own background define
            // the visible shape.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setOnDismissListener { }
        }

        return this
    }

    private fun dismiss() {
        dialog?.run {
            dismiss()
            // Clearing the reference makes a later dismiss or setupDialog a no-op until a new
            // dialog exists.
            dialog = null
        }
    }

    interface Listener {
        fun onRestartClick(pictureId: Long)
        fun onViewClick(pictureId: Long)
    }
}
