/*
 * Saves a GamePicture's draw history to the database whenever the owning lifecycle pauses or
 * stops. GameActivity creates one per loaded picture and registers it on its lifecycle. Each event
 * starts an RxJava chain that writes through PicturesRepositoryImpl on a new thread and logs the
 * outcome on the main thread.
 */
package com.telrivio.modules.game

import android.content.Context
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.telrivio.core.database.TelriVioDatabase
import com.telrivio.core.repositories.PicturesRepository
import com.telrivio.core.repositories.PicturesRepositoryImpl
import com.telrivio.modules.game.models.GamePicture

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class GameObserver(context: Context, private val gamePicture: GamePicture): LifecycleObserver {

    companion object {
        private val TAG = GameObserver::class.java.simpleName
    }

    private val repository: PicturesRepository

    init {
        // The repository is built once per observer; the context is used only here and is not
        // stored.
        repository = PicturesRepositoryImpl(TelriVioDatabase.get(context))
    }

    /**
     * Pause and stop both save, so moving to the background writes the history twice.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        saveDrawHistory()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        saveDrawHistory()
    }

    private fun saveDrawHistory(){
        // Write errors are only logged. The subscription is not kept, so a save in flight is not
        // cancelled when the lifecycle ends.
        Observable.fromCallable { repository.saveDrawHistory(gamePicture) }
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.d(TAG, "Draw history saved to database")
                }, {
                    Log.e(TAG, "Error while saving draw history to database")
                })
    }

}
