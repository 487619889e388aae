/*
 * Holds the game screen's state: a picture fetched from the repository and a bomb count read from
 * saved preferences. Each is published through its own LiveData for the UI to observe. Bomb
 * changes go through BombsManager, and each bomb method then republishes the resulting count. The
 * interstitial counter is kept in preferences and cycles from 0 up to INTERSTITIAL_SHOW_COUNT - 1.
 */
package com.telrivio.modules.game

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.telrivio.core.database.TelriVioDatabase
import com.telrivio.core.preferences.TelriVioPrefs
import com.telrivio.core.repositories.PicturesRepository
import com.telrivio.core.repositories.PicturesRepositoryImpl
import com.telrivio.modules.game.bombs.BombsManager
import com.telrivio.modules.game.models.GamePicture

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class GameViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: PicturesRepository =
        PicturesRepositoryImpl(TelriVioDatabase.get(application))
    private val prefs: TelriVioPrefs = TelriVioPrefs(application)
    private val bombsManager: BombsManager = BombsManager(TelriVioPrefs(application))

    val picture: MutableLiveData<GamePicture> = MutableLiveData()
    val bombsCount: MutableLiveData<Int> = MutableLiveData()

    /**
     * Runs the repository lookup on a new background thread and delivers the single result on the
     * main thread, since LiveData.value may only be set there. If the lookup throws, the error is
     * logged and picture keeps its previous value.
     */
    fun loadAndPreparePicture(id: Long) {
        Observable
            .fromCallable { getPicture(id) }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { gamePicture -> this.picture.value = gamePicture },
                { throwable -> Log.e(GameViewModel::class.java.simpleName, throwable.message ?: throwable.toString()) })
    }

    private fun getPicture(id: Long): GamePicture {
        return repository.getGamePicture(id)
    }

    fun loadBombsCount() {
        bombsCount.value = bombsManager.availableBombsCount
    }

    fun replenishBombsCount() {
        bombsCount.value = bombsManager.replenishBombs()
    }

    /**
     * Rereads the count after using a bomb instead of subtracting locally. At zero, useBomb leaves
     * the stored count unchanged, so the published value stays 0.
     */
    fun useBomb() {
        bombsManager.useBomb()
        bombsCount.value = bombsManager.availableBombsCount
    }

    /**
     * Puts the counter one step below the wrap point, so the next increaseInterstitialCounter call
     * wraps it to 0.
     */
    fun setInterstitialCounterShow() {
        prefs.interstitialCounter = TelriVioPrefs.INTERSTITIAL_SHOW_COUNT - 1
    }

    /**
     * The modulo keeps the stored value between 0 and INTERSTITIAL_SHOW_COUNT - 1; from the top
     * value it returns to 0.
     */
    fun increaseInterstitialCounter() {
        val counter: Int = (prefs.interstitialCounter + 1) % TelriVioPrefs.INTERSTITIAL_SHOW_COUNT
        prefs.interstitialCounter = counter
    }

}
