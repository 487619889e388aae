/*
 * Runs the picture-coloring screen. It wires a GamePictureView, a horizontal palette list and the
 * eraser and bomb buttons to GameViewModel, and shows Appodeal banner and rewarded-video ads.
 * Picture data flows from the model's LiveData into the palette adapter and the picture view, and
 * each new picture gets its own GameObserver on the activity lifecycle. The view reports tool
 * changes and painting through the Listener methods, which deselect the other tools and refresh
 * the palette rows. Bombs are spent through the model, and when none are left the bombs dialog can
 * offer a rewarded video that refills them.
 */
package com.telrivio.modules.game

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper

import com.appodeal.ads.Appodeal
import com.appodeal.ads.RewardedVideoCallbacks
import com.telrivio.R
import com.telrivio.modules.game.bombs.BombsDialogBuilder
import com.telrivio.modules.game.models.PaletteColor
import com.telrivio.modules.game.view.GamePictureView
import com.telrivio.modules.painted.PaintedActivity
import com.telrivio.modules.pictures.PicturesActivity

import kotlinx.android.synthetic.main.activity_game.*

import java.util.Calendar

class GameActivity : AppCompatActivity(), LifecycleOwner, GamePictureView.Listener {

    companion object {
        /**
         * Key for the picture id in the launching Intent; onCreate and startPaintedActivity read
         * it back with -1 as the fallback when it is absent.
         */
        private var EXTRA_PICTURE_ID = "EXTRA_PICTURE_ID"

        /**
         * Builds the only intent shape this activity reads: a Long picture id extra.
         */
        fun getNewActivityIntent(context: Context, pictureId: Long): Intent {
            val intent = Intent(context, GameActivity::class.java)
            intent.putExtra(EXTRA_PICTURE_ID, pictureId)
            return intent
        }
    }

    /**
     * A lateinit assigned in setupModel, so the model calls in onCreate depend on setupModel
     * having run first.
     */
    private lateinit var model: GameViewModel
    /**
     * Holds the save-on-pause observer for the picture now shown, so it can be detached when the
     * model emits a different picture.
     */
    private var gameObserver: GameObserver? = null

    private var paletteColorsAdapter: PaletteColorsAdapter? = null
    private lateinit var paletteLayoutManager: LinearLayoutManager

    private var bombsDialogBuilder: BombsDialogBuilder? = null

    /**
     * Wall-clock start of the session, set at the end of initAppodeal and compared in
     * updateInterstitialCounter.
     */
    private var startTimeInMillis: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game)

        initAppodeal()

        Appodeal.show(this, 64)

        setupBombsDialogBuilder()

        // Both tool buttons start unselected, which means full padding.
        setupEraserButton(false)
        setupBombsButton(false)

        // The layout manager is created before setupModel because the palette pick callback
        // scrolls through paletteLayoutManager, a lateinit that throws if it is read before it is
        // set.
        setupPalettePagesRecyclerView()
        setupModel()

        back_button.setOnClickListener { onBackPressed() }
        eraser_button.setOnClickListener { picture_view.setEraserPicked(true) }
        bombs_button.setOnClickListener { bombsButtonClick() }

        picture_view.setListener(this)
        done_button.setOnClickListener { startPaintedActivity() }

        // A missing extra yields -1, which is passed to the model unchanged.
        model.loadAndPreparePicture(intent.getLongExtra(EXTRA_PICTURE_ID, -1))
        model.loadBombsCount()
    }

    private fun bombsButtonClick() {
        // The comparison with true treats a null builder like "no dialog needed", so the bomb tool
        // is armed directly.
        if (bombsDialogBuilder?.needShowDialog() == true) {
            bombsDialogBuilder?.showDialog()
        } else {
            picture_view.setBombsPicked(true)
        }
    }

    private fun initAppodeal() {
        Appodeal.setBannerViewId(R.id.bottomBannerView)
        Appodeal.initialize(this, getString(R.string.appodeal_app_key), Appodeal.BANNER or Appodeal.REWARDED_VIDEO)

        Appodeal.setRewardedVideoCallbacks(object : RewardedVideoCallbacks {
            override fun onRewardedVideoClicked() {
                Log.d("RewardedVideoCallbacks", "onRewardedVideoClicked")
            }

            // A finished rewarded video refills the bomb count in the model and reopens the dialog
            // so the player can use the new bombs.
            override fun onRewardedVideoFinished(amount: Double, name: String?) {
                model.replenishBombsCount()
                bombsDialogBuilder?.showDialog()
            }

            override fun onRewardedVideoClosed(isFinished: Boolean) {
                Log.d("RewardedVideoCallbacks", "onRewardedVideoClosed")
            }

            override fun onRewardedVideoLoaded(isPrecache: Boolean) {
                Log.d("RewardedVideoCallbacks", "onRewardedVideoLoaded")
            }

            override fun onRewardedVideoFailedToLoad() {
                Log.d("RewardedVideoCallbacks", "onRewardedVideoFailedToLoad")
            }

            override fun onRewardedVideoShown() {
                Log.d("RewardedVideoCallbacks", "onRewardedVideoShown")
            }

            override fun onRewardedVideoExpired() {
                Log.d("RewardedVideoCallbacks", "onRewardedVideoExpired")
            }

            override fun onRewardedVideoShowFailed() {
                Log.d("RewardedVideoCallbacks", "onRewardedVideoShowFailed")
            }
        })

        // The session clock starts here, which is during onCreate.
        val calendar = Calendar.getInstance()
        startTimeInMillis = calendar.timeInMillis
    }

    override fun onResume() {
        super.onResume()
        Appodeal.onResume(this, 64)
    }

    override fun onDestroy() {
        Appodeal.destroy(64)
        super.onDestroy()
    }

    private fun setupBombsDialogBuilder() {
        bombsDialogBuilder = BombsDialogBuilder(this, object : BombsDialogBuilder.Listener {
            override fun onReplenish() {
                // Choosing to replenish only launches the rewarded video; the refill happens later
                // in onRewardedVideoFinished.
                Appodeal.show(this@GameActivity, Appodeal.REWARDED_VIDEO)
            }

            override fun onUse() {
                picture_view.setBombsPicked(true)
            }

        })
    }

    /**
     * The done button passes false; the automatic exit after a completed picture passes true.
     */
    private fun startPaintedActivity(restartAtBack: Boolean = false) {
        startActivity(PaintedActivity
                .getNewActivityIntent(this, intent.getLongExtra(EXTRA_PICTURE_ID, -1), restartAtBack))
    }

    private fun setupEraserButton(enabled: Boolean) {
        // A selected tool is shown by halving its padding, which enlarges the icon: with a 16 px
        // dimension the button gets 8 px when enabled and 16 px otherwise.
        val padding = resources.getDimensionPixelOffset(R.dimen.eraserButtonPadding) / if (enabled) 2 else 1

        eraser_button.setPadding(padding, padding, padding, padding)
        eraser_button.invalidate()
    }

    private fun setupBombsButton(enabled: Boolean) {
        val topPadding = resources.getDimensionPixelOffset(R.dimen.bombsButtonPaddingTop) / if (enabled) 2 else 1
        // Same halving as the top padding with the condition reversed: disabled divides by 1,
        // enabled by 2.
        val bottomPadding = resources.getDimensionPixelOffset(R.dimen.bombsButtonPaddingBottom) / if (!enabled) 1 else 2

        bombs_button.setPadding(0, topPadding, 0, bottomPadding)
        bombs_button.invalidate()
    }

    private fun setupModel() {
        model = ViewModelProviders.of(this)
                .get(GameViewModel::class.java)

        // Each non-null picture replaces the previous GameObserver, so only the latest picture is
        // saved on pause or stop. It then rebuilds the palette and hands the picture to the view;
        // null emissions are ignored.
        model.picture.observe(this, Observer {
            if (it != null) {
                gameObserver?.let {
                    lifecycle.removeObserver(it)
                }
                gameObserver = GameObserver(applicationContext, it)
                lifecycle.addObserver(gameObserver!!)

                updatePalette(it.palette)

                picture_view.setImage(it)
            }
        })

        // Pushes the stored bomb count into the view and the counter label; null values are
        // skipped.
        model.bombsCount.observe(this, Observer {
            if (it != null) {
                picture_view.setAvailableBombsCount(it)
                bombs_count_view.text = it.toString()
            }
        })
    }

    private fun updatePalette(palette: List<PaletteColor>) {
        // A new adapter is built for every picture. Picking a color sets it on the view and
        // scrolls the list to that swatch.
        paletteColorsAdapter = PaletteColorsAdapter(this, palette, object : PaletteColorsAdapter.Listener {
            override fun onColorPick(colorPosition: Int, color: PaletteColor) {
                picture_view.setPickedColor(color)
                paletteLayoutManager.scrollToPosition(colorPosition)
            }
        })

        palette_recycler_view.adapter = paletteColorsAdapter
        // Preselects a color so the view has an active color as soon as the picture appears.
        paletteColorsAdapter?.pickFirstActiveColor()
    }

    private fun setupPalettePagesRecyclerView() {
        paletteLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        palette_recycler_view.layoutManager = paletteLayoutManager

        // Snapping settles the horizontal palette on one item after a fling.
        LinearSnapHelper().attachToRecyclerView(palette_recycler_view)
    }

    /**
     * Picking a color deselects both tools; a false value changes nothing here.
     */
    override fun onColorPicked(picked: Boolean) {
        if (picked) {
            setupEraserButton(false)
            setupBombsButton(false)
        }
    }

    /**
     * Turning the eraser on clears the palette selection and the bomb tool; the eraser button is
     * then redrawn for either state.
     */
    override fun onEraserModeEnabled(enabled: Boolean) {
        if (enabled) {
            paletteColorsAdapter?.unpickColor()
            setupBombsButton(false)

        }

        setupEraserButton(enabled)
    }

    /**
     * Same as onEraserModeEnabled, but for the bomb tool: picking bombs clears the color and the
     * eraser.
     */
    override fun onBombsPicked(picked: Boolean) {
        if (picked) {
            paletteColorsAdapter?.unpickColor()
            setupEraserButton(false)
        }


        setupBombsButton(picked)
    }

    override fun onNoAvailableBombs() {
        bombsDialogBuilder?.showDialog()
    }

    override fun onAvailableBombsCountChanged(count: Int) {
        bombs_count_view.text = count.toString()
    }

    /**
     * Rebinds all palette rows, because the event carries no row position that could be updated on
     * its own.
     */
    override fun onPixelPainted(color: PaletteColor, x: Int, y: Int) {
        palette_recycler_view.adapter?.notifyDataSetChanged()
    }

    override fun onPixelCleared(color: PaletteColor, x: Int, y: Int) {
        palette_recycler_view.adapter?.notifyDataSetChanged()
    }

    /**
     * The bomb is deducted in the model only after the view reports it painted, not when the tool
     * is picked.
     */
    override fun onBombPainted() {
        palette_recycler_view.adapter?.notifyDataSetChanged()

        model.useBomb()
    }

    override fun onColorAreaPainted() {
        palette_recycler_view.adapter?.notifyDataSetChanged()
    }

    /**
     * Marks the interstitial to show and reveals the done overlay. After 1000 ms it closes this
     * screen and opens PaintedActivity with restartAtBack true.
     */
    override fun onImagePainted() {
        model.setInterstitialCounterShow()
        done_view.visibility = View.VISIBLE

        Handler().postDelayed({
            finish()
            startPaintedActivity(true)
        }, 1000)
    }

    /**
     * Back always leads to PicturesActivity and counts toward the interstitial.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        updateInterstitialCounter()
        startActivity(Intent(this, PicturesActivity::class.java))
    }

    private fun updateInterstitialCounter() {
        // The comparison is strict, so exactly 300000 ms counts as short; for example, a 240000 ms
        // session only increments the counter.
        val calendar = Calendar.getInstance()
        // Sessions longer than five minutes force the interstitial to show
        if (calendar.timeInMillis - startTimeInMillis > 300000) {
            model.setInterstitialCounterShow()
        } else {
            model.increaseInterstitialCounter()
        }
    }
}
