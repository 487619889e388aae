/*
 * Shows the pictures as a tabbed pager with ad banners, and offers a dialog for downloading a
 * newer picture set. onCreate wires the pager to the tabs, sets up ads, registers a broadcast
 * receiver and observes two view model flags. newPicturesAvailable shows or hides the dialog, and
 * the dialog's update action starts the download. picturesUpdated then either closes the dialog
 * and announces success, or keeps it open and reports the error. The version is checked again on
 * each resume and each received broadcast, and the receiver registered in onCreate must be
 * unregistered in onDestroy.
 */
package com.telrivio.modules.pictures

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager

import com.appodeal.ads.Appodeal
import com.appodeal.ads.InterstitialCallbacks
import com.google.android.material.tabs.TabLayout
import com.telrivio.R
import com.telrivio.core.preferences.TelriVioPrefs
import com.telrivio.modules.pictures.receivers.NewPicturesAvailableReceiver
import com.telrivio.modules.pictures.receivers.NewPicturesUploadedReceiver
import com.telrivio.modules.pictures.view.NewPicturesAvailableDialogBuilder
import com.telrivio.modules.pictures.view.PicturesViewPagerAdapter

class PicturesActivity : AppCompatActivity(),
    LifecycleOwner {

  /**
   * ViewModelProviders keeps this instance across configuration changes, so a download in progress
   * and its result outlive a rotation.
   */
  private val viewModel: PicturesViewModel by lazy {
    ViewModelProviders.of(this)
      .get(PicturesViewModel::class.java)
  }

  /**
   * Built lazily because it needs the activity as its context; the update callback's result comes
   * back only through picturesUpdated.
   */
  private val newPicturesAvailableDialogBuilder: NewPicturesAvailableDialogBuilder by lazy {
    NewPicturesAvailableDialogBuilder(
      this@PicturesActivity,
      object : NewPicturesAvailableDialogBuilder.Listener {
        override fun onUpdatePictures() {
          viewModel.updatePictures()
        }
      })
  }

  private lateinit var viewPagerAdapter: PicturesViewPagerAdapter
  /**
   * The receiver only re-runs the version check, so whether the dialog appears is still decided in
   * the view model.
   */
  private val newPicturesAvailableReceiver: NewPicturesAvailableReceiver =
    object : NewPicturesAvailableReceiver() {
      override fun onReceive(
        context: Context?,
        intent: Intent?
      ) {
        viewModel.checkPicturesVersion()
      }
    }
  /**
   * Must be assigned before initAppodeal runs, because that method reads the interstitial counter
   * from it.
   */
  private lateinit var prefs: TelriVioPrefs

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_pictures)

    prefs = TelriVioPrefs(this)
    viewPagerAdapter = PicturesViewPagerAdapter(this, supportFragmentManager)
    findViewById<ViewPager>(R.id.view_pager).adapter = viewPagerAdapter
    // The tabs are linked after the adapter is set, so they are built from that adapter's pages.
    findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(findViewById<ViewPager>(R.id.view_pager))

    initAppodeal()
    Appodeal.show(this, 64)

    registerNewPicturesAvailableReceiver()
    // With the activity as owner, LiveData delivers values only while it is started and stops
    // observing when it is destroyed.
    viewModel.newPicturesAvailable.observe(this, Observer {
      if (it == true) {
        newPicturesAvailableDialogBuilder.showDialog()
      } else {
        newPicturesAvailableDialogBuilder.dismiss()
      }
    })
    viewModel.picturesUpdated.observe(this, Observer {
      if (it == true) {
        newPicturesAvailableDialogBuilder.dismiss()
        // The broadcast tells other receivers that the stored pictures have changed.
        sendBroadcast(NewPicturesUploadedReceiver.newIntent())
        Toast.makeText(this, R.string.pictures_updated, Toast.LENGTH_SHORT).show()
      } else {
        // On failure the dialog stays open and only its loading state is cleared.
        newPicturesAvailableDialogBuilder.isLoading = false
        Toast.makeText(
          this,
          R.string.pictures_updating_error_toast_message,
          Toast.LENGTH_SHORT
        ).show()
      }
    })
  }

  /**
   * The interstitial callbacks reset the counter to 0 once an interstitial is shown.
   */
  private fun initAppodeal() {
    Appodeal.setBannerViewId(R.id.bottomBannerView)
    Appodeal.initialize(
      this,
      getString(R.string.appodeal_app_key),
      Appodeal.INTERSTITIAL or Appodeal.BANNER or Appodeal.REWARDED_VIDEO
    )
    Appodeal.setInterstitialCallbacks(object : InterstitialCallbacks {
      override fun onInterstitialLoaded(isPrecache: Boolean) {}
      override fun onInterstitialShowFailed() {}
      override fun onInterstitialShown() {
        prefs.interstitialCounter = 0
      }

      override fun onInterstitialClicked() {}
      override fun onInterstitialClosed() {}
      override fun onInterstitialExpired() {}
      override fun onInterstitialFailedToLoad() {}
    })
    // For example, if INTERSTITIAL_SHOW_COUNT is 5, an interstitial is shown here only when the
    // stored counter is exactly 4.
    if (prefs.interstitialCounter == TelriVioPrefs.INTERSTITIAL_SHOW_COUNT - 1) {
      Appodeal.show(this, Appodeal.INTERSTITIAL)
    }
  }

  private fun registerNewPicturesAvailableReceiver() {
    registerReceiver(
      newPicturesAvailableReceiver,
      IntentFilter(NewPicturesAvailableReceiver.NEW_PICTURES_AVAILABLE_ACTION)
    )
  }

  override fun onResume() {
    super.onResume()
    Appodeal.onResume(this, Appodeal.BANNER)

    // Running the check on each resume brings the dialog back after onPause has dismissed it, if
    // the stored version is still older.
    viewModel.checkPicturesVersion()
  }

  override fun onPause() {
    super.onPause()

    // The dialog is closed whenever the activity leaves the foreground.
    newPicturesAvailableDialogBuilder.dismiss()
  }

  override fun onDestroy() {
    Appodeal.destroy(Appodeal.BANNER)
    // Pairs with the registration in onCreate; unregistering a receiver that was never registered
    // throws IllegalArgumentException.
    unregisterReceiver(newPicturesAvailableReceiver)
    super.onDestroy()
  }
}
