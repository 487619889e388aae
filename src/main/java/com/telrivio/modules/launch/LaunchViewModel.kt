/*
 * Runs the launch update as a chain of asynchronous steps and reports it through the progress
 * LiveData as 10, 40, 70 and 100. Each step starts the next only from its success callback. Every
 * ending, including errors and the no-new-data cases, sets 100, so the launch screen always moves
 * on.
 */
package com.telrivio.modules.launch

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.telrivio.core.api.responses.PicturesResponse
import com.telrivio.core.api.responses.PicturesVersionResponse
import com.telrivio.core.api.responses.TopicResponse
import com.telrivio.core.database.TelriVioDatabase
import com.telrivio.core.preferences.TelriVioPrefs
import com.telrivio.core.repositories.PicturesRepositoryImpl

class LaunchViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private val TAG = LaunchViewModel::class.java.simpleName
    }
    private val launchService = LaunchService(
        PicturesRepositoryImpl(TelriVioDatabase.get(application)),
        TelriVioPrefs(application)
    )
    private val prefs = TelriVioPrefs(application)
    /**
     * Written only from main-thread callbacks, so the value setter is used directly.
     */
    val progress = MutableLiveData<Int>()

    fun updatePicturesDatabase() {
        progress.value = 10
        getPicturesVersion()
    }

    private fun getPicturesVersion() {
        launchService
            .getPicturesVersion()
            .subscribe(
                { response ->
                    if ((response.version ?: 0L) > prefs.lastPicturesVersion) {
                        progress.value = 40
                        getPictures()
                    } else {
                        progress.value = 100
                    }
                },
                { e ->
                    Log.e(TAG, e?.message ?: "Something went wrong")
                    progress.value = 100
                }
            )
    }

    private fun getPictures() {
        launchService
            .getPictures()
            .subscribe(
                { response ->
                    if (response.success == false || (response.topics?.size == 0)) {
                        progress.value = 100
                    } else if (response.topics != null && response.topics.isNotEmpty()) {
                        progress.value = 70
                        // A missing removed_pictures list is passed as empty, so only saving has
                        // effect.
                        updateDatabase(response.topics, response.removed_pictures ?: emptyList(), response.version)
                    } else {
                        progress.value = 100
                    }
                },
                { e ->
                    Log.e(TAG, e?.message ?: "Something went wrong")
                    progress.value = 100
                }
            )
    }

    private fun updateDatabase(topics: List<TopicResponse>, removedPictures: List<Long>, version: Long?) {
        launchService
            .updateDatabase(topics, removedPictures)
            .subscribe(
                {
                    // The version is stored only once the save has finished.
                    version?.let { prefs.lastPicturesVersion = it }
                    progress.value = 100
                },
                { e ->
                    Log.e(TAG, e?.message ?: "Something went wrong")
                    // The stored version stays unchanged on failure, so the next launch sees the
                    // newer server version again and retries.
                    progress.value = 100
                }
            )
    }
}
