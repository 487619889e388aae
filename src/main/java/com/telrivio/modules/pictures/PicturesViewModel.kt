/*
 * Decides whether a newer picture set exists, downloads it and writes it to the database, and
 * reports through two LiveData flags. checkPicturesVersion compares the app-wide version with the
 * stored one. updatePictures fetches through LaunchService and, when topics arrive, hands them to
 * updateDatabase. Values are set with postValue, so the results can be delivered from any thread.
 */
package com.telrivio.modules.pictures

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.telrivio.TelriVioApp
import com.telrivio.core.api.responses.PicturesResponse
import com.telrivio.core.api.responses.TopicResponse
import com.telrivio.core.database.TelriVioDatabase
import com.telrivio.core.preferences.TelriVioPrefs
import com.telrivio.core.repositories.PicturesRepositoryImpl
import com.telrivio.modules.launch.LaunchService

import io.reactivex.functions.Consumer

class PicturesViewModel(application: Application) : AndroidViewModel(application) {
  companion object {
    private val TAG = PicturesViewModel::class.java.simpleName
  }

  /**
   * LaunchService gets its own prefs instance, separate from the one below, which is used only for
   * the stored picture version.
   */
  private val launchService: LaunchService = LaunchService(
      PicturesRepositoryImpl(TelriVioDatabase.get(application)),
      TelriVioPrefs(application)
  )
  private val prefs: TelriVioPrefs = TelriVioPrefs(application)

  val newPicturesAvailable: MutableLiveData<Boolean> = MutableLiveData()
  val picturesUpdated: MutableLiveData<Boolean> = MutableLiveData()

  fun checkPicturesVersion() {
    // For example, with newPicturesVersion 7 and a stored version of 5 this posts true; with both
    // at 7 it posts false.
    if(TelriVioApp.newPicturesVersion > prefs.lastPicturesVersion) {
      newPicturesAvailable.postValue(true)
    } else {
      newPicturesAvailable.postValue(false)
    }
  }

  fun updatePictures() {
    launchService.getPictures()
        .subscribe(
            Consumer { response: PicturesResponse? ->
              val topics : List<TopicResponse>? = response?.topics
              // A null response or an empty topic list counts as a failure and leaves the database
              // untouched.
              if(topics != null && !topics.isEmpty()) {
                // A missing removal list becomes empty, and a null version is passed on unchanged.
                updateDatabase(topics, response?.removed_pictures ?: emptyList(), response?.version)
              }else {
                picturesUpdated.postValue(false)
              }
            },
            Consumer { t: Throwable ->
              Log.e(TAG, t.message ?: "Something went wrong")
              // A fetch error is reported with the same false value as an empty response.
              picturesUpdated.postValue(false)
            }
        )
  }


  /**
   * Runs only for a non-empty topic list, after the fetch has succeeded.
   */
  private fun updateDatabase(topics: List<TopicResponse>, removedPictures: List<Long>, version: Long?) {
    launchService.updateDatabase(topics, removedPictures)
        .subscribe(
            Consumer {
              // The version is stored, and true posted, only after the database update succeeds.
              // A null version leaves the stored version unchanged.
              version?.let { prefs.lastPicturesVersion = it }
              picturesUpdated.postValue(true)
            },
            Consumer { t: Throwable ->
              Log.e(TAG, t.message ?: "Something went wrong")
              // If the database update fails, the stored version does not advance, so the next
              // check still offers the update.
              picturesUpdated.postValue(false)
            }
        )
  }
}
