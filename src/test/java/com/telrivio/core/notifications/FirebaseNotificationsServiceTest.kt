/*
 * Delivers pictures_version data messages straight to
 * FirebaseNotificationsService.onMessageReceived and follows what the open pictures screen does
 * with them. A numeric version lands in TelriVioApp.newPicturesVersion and brings up a dialog
 * whose button fetches from the test server, saves the pictures, stores the version in
 * TelriVioPrefs and reloads the library. A failed request or a failed save keeps the dialog open
 * with an error toast, and a version that is not a number changes nothing.
 */
package com.telrivio.core.notifications

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.telrivio.AppTest
import com.telrivio.R
import com.telrivio.TelriVioApp
import com.telrivio.core.preferences.TelriVioPrefs
import com.telrivio.modules.pictures.PicturesActivity
import com.telrivio.modules.pictures.library.PicturesLibraryFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FirebaseNotificationsServiceTest : AppTest() {

    @Test
    fun pushedVersionOffersUpdateThatReloadsLibrary() {
        val activity = Robolectric.buildActivity(PicturesActivity::class.java).setup().get()
        val library = activity.supportFragmentManager.fragments.filterIsInstance<PicturesLibraryFragment>().single()
            .requireView().findViewById<RecyclerView>(R.id.pictures_recycler_view)
        // The database is fresh from resetApp and nothing has been fetched yet, so the library is
        // empty.
        assertEquals(0, library.adapter!!.itemCount)

        push("2")
        // The version is parsed and stored inside onMessageReceived, before any looper work.
        assertEquals(2L, TelriVioApp.newPicturesVersion)
        // The dialog shows later, from the main looper.
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.updatePicturesButton).performClick()

        idleUntil { ShadowToast.getTextOfLatestToast() == "Pictures updated" }
        assertFalse(dialog.isShowing)
        // The version is stored only once the update has succeeded.
        assertEquals(2L, TelriVioPrefs(app).lastPicturesVersion)
        idleUntil { library.adapter!!.itemCount > 0 }
    }

    @Test
    fun failedUpdateLeavesDialogOpenWithErrorToast() {
        Robolectric.buildActivity(PicturesActivity::class.java).setup()
        push("2")
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        // The server is switched after the dialog is up, so only the update request meets the
        // failing replies.
        startServer(null)
        dialog.findViewById<View>(R.id.updatePicturesButton).performClick()
        // The progress bar shows as soon as the button is clicked, before the request ends.
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.picturesUpdatingProgressBar).visibility)

        idleUntil { ShadowToast.getTextOfLatestToast() == "Pictures could not be updated" }
        assertTrue(dialog.isShowing)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.pictureIsLoadingView).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.picturesUpdatingProgressBar).visibility)

        // A reply whose pictures can't be saved fails too, and the version stays to be offered again.
        startServer(File("stubs/pictures.json").readText().replaceFirst("#E53935", "#E5393"))
        dialog.findViewById<View>(R.id.updatePicturesButton).performClick()
        // Both failures show the same text, so the wait is on the toast count instead.
        idleUntil { ShadowToast.shownToastCount() == 2 }
        assertEquals("Pictures could not be updated", ShadowToast.getTextOfLatestToast())
        // 0 is the value left by the reset, so the failed save stored no version.
        assertEquals(0L, TelriVioPrefs(app).lastPicturesVersion)
    }

    @Test
    fun nonNumericVersionChangesNothing() {
        push("two")
        assertEquals(0L, TelriVioApp.newPicturesVersion)
        // No broadcast goes out for a version that is not a number.
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
    }

    /**
     * setupService creates the service through its lifecycle. Only the data entry matters to the
     * handler.
     */
    private fun push(version: String) = Robolectric.setupService(FirebaseNotificationsService::class.java)
        .onMessageReceived(RemoteMessage.Builder("telrivio@fcm.googleapis.com").addData("pictures_version", version).build())
}
