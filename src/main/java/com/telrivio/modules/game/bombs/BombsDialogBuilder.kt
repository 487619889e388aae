/*
 * Builds and shows a borderless dialog with the current bomb count and buttons to cancel,
 * replenish or use a bomb. It reads the count through its own BombsManager and reports the choice
 * through Listener. The caller decides, via needShowDialog, whether to show the dialog, which it
 * should do only when no bombs remain. The builder owns at most one dialog at a time: it dismisses
 * any earlier one before creating a new one and drops the reference whenever the dialog closes
 * through its buttons.
 */
package com.telrivio.modules.game.bombs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.Window
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.telrivio.R
import com.telrivio.core.preferences.TelriVioPrefs

class BombsDialogBuilder(
        private val activity: AppCompatActivity,
        private val listener: Listener
) {

    private var dialog: AlertDialog? = null
    private val bombsManager: BombsManager = BombsManager(TelriVioPrefs(activity))

    fun needShowDialog(): Boolean = !bombsManager.canUseBombs()

    /**
     * setupDialog must run first because it creates the dialog that show() acts on.
     */
    fun showDialog() {
        setupDialog()
        dialog?.show()
    }

    private fun setupDialog(): BombsDialogBuilder {
        // Closes any dialog still open from an earlier call, so repeated calls never stack
        // dialogs.
        dialog?.dismiss()
        val builder = AlertDialog.Builder(activity)
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_bombs, null, false)
        val availableCountView = dialogView.findViewById<TextView>(R.id.bombsAvailableCountView)
        // With 3 bombs stored this shows "x3".
        availableCountView.text = "x${bombsManager.availableBombsCount.toString()}"
        dialogView.findViewById<Button>(R.id.cancelButton).setOnClickListener { dismiss() }
        dialogView.findViewById<Button>(R.id.replenishBombsButton).setOnClickListener { replenishBombsButtonClick() }
        dialogView.findViewById<Button>(R.id.useButton).setOnClickListener { useButtonClick() }

        builder.setView(dialogView)
        dialog = builder.create()
        // Called after create() but before show(), since window features can only be requested
        // before the dialog's content is set up.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.setOnDismissListener { }
        return this
    }

    private fun replenishBombsButtonClick() {
        dismiss()
        listener.onReplenish()
    }

    /**
     * The count is checked again at tap time. With no bombs, a toast appears and the dialog stays
     * open without notifying the listener.
     */
    private fun useButtonClick() {
        if (bombsManager.canUseBombs()) {
            dismiss()
            listener.onUse()
        } else {
            Toast.makeText(activity, activity.getString(R.string.no_bombs_message), Toast.LENGTH_SHORT).show()
        }
    }

    private fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }

    interface Listener {
        fun onUse()
        fun onReplenish()
    }
}
