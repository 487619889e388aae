/*
 * Shows the picture library as a paged grid and sends taps on thumbnails to the game, a
 * painted-picture dialog or a hidden-picture dialog. onCreateView builds the grid and both dialog
 * builders, sets the rewarded-video callbacks, registers a broadcast receiver and observes three
 * LiveData streams of the view model before it asks for the first page. Scrolling asks for more
 * pages by offset, and each page result either replaces or extends the adapter's list, depending
 * on that offset. Restarting a painted picture or unlocking a hidden one goes through the view
 * model, whose id emission starts the game and finishes the host activity.
 */
package com.telrivio.modules.pictures.library

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.appodeal.ads.Appodeal
import com.appodeal.ads.RewardedVideoCallbacks
import com.telrivio.R
import com.telrivio.core.utils.EndlessRecyclerViewScrollListener
import com.telrivio.modules.game.GameActivity
import com.telrivio.modules.painted.PaintedActivity
import com.telrivio.modules.painted.view.PaintedPictureDialogBuilder
import com.telrivio.modules.pictures.models.PictureThumb
import com.telrivio.modules.pictures.receivers.NewPicturesUploadedReceiver
import com.telrivio.modules.pictures.view.HiddenPictureDialogBuilder
import com.telrivio.modules.pictures.view.PicturesAdapter

class PicturesLibraryFragment : Fragment(), LifecycleOwner {

    //////////////////////////////////////////////////////////////////////////////////
    // PicturesLibraryFragment
    //////////////////////////////////////////////////////////////////////////////////

    companion object {
        @JvmStatic
        fun newInstance() = PicturesLibraryFragment()
    }

    //////////////////////////////////////////////////////////////////////////////////
    // Views
    //////////////////////////////////////////////////////////////////////////////////

    private lateinit var picturesLayoutManager: GridLayoutManager
    /**
     * Assigned in setupPicturesRecyclerView; the span lookup, the scroll listener and the pictures
     * observer all read it, so it must be set before any of them runs.
     */
    private lateinit var picturesAdapter: PicturesAdapter
    /**
     * Created after the view is inflated; the show methods and the reward callback reach them
     * through safe calls, so a null builder makes them do nothing.
     */
    private var paintedPictureDialogBuilder: PaintedPictureDialogBuilder? = null
    private var hiddenPictureDialogBuilder: HiddenPictureDialogBuilder? = null

    //////////////////////////////////////////////////////////////////////////////////
    // Data
    //////////////////////////////////////////////////////////////////////////////////

    private val viewModel by lazy { ViewModelProviders.of(this).get(PicturesLibraryViewModel::class.java) }

    /**
     * Any broadcast with the new-pictures action reloads from offset 0, which the pictures
     * observer treats as a full replacement of the grid.
     */
    private val newPicturesUploadedReceiver = object : NewPicturesUploadedReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            viewModel.loadPictures()
        }
    }

    //////////////////////////////////////////////////////////////////////////////////
    // Lifecycle
    //////////////////////////////////////////////////////////////////////////////////

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pictures_library, container, false).apply {
            // Setup
            setupPicturesRecyclerView(this)
            setupPaintedPictureDialogBuilder()
            setupHiddenPictureDialogBuilder()
            setupAppodeal()
            activity?.registerReceiver(newPicturesUploadedReceiver, IntentFilter(NewPicturesUploadedReceiver.NEW_PICTURES_UPLOADED_ACTION))

            // Observers are attached only after setupPicturesRecyclerView has assigned
            // picturesAdapter, because the pictures observer uses it straight away.
            viewModel.pictures.observe(this@PicturesLibraryFragment, Observer {
                if (it != null) {
                    // The offset decides replace or append: offset 0 replaces the list, while
                    // offset 20 (page 3 from the scroll listener) appends those pictures below the
                    // ones already shown.
                    if (it.first == 0) picturesAdapter.setPictures(it.second) else picturesAdapter.addPictures(it.second)
                }
            })

            // Both the restart and the unlock flows end here: the view model emits the id once its
            // repository write has finished, and only then does the game start.
            viewModel.restartedPictureId.observe(this@PicturesLibraryFragment, Observer {
                if (it != null) startGameActivity(it)
            })

            viewModel.openedPictureId.observe(this@PicturesLibraryFragment, Observer {
                if (it != null) startGameActivity(it)
            })

            // The first request uses the default offset 0, so the observer replaces whatever the
            // adapter held.
            viewModel.loadPictures()
        }
    }

    private fun setupAppodeal() {
        // The callbacks object is set on the Appodeal singleton each time the view is created, and
        // only the finished event is acted on.
        Appodeal.setRewardedVideoCallbacks(object : RewardedVideoCallbacks {
            override fun onRewardedVideoFinished(amount: Double, name: String?) {
                // Unlocks the picture last stored by showHiddenPictureDialog; if the builder or
                // its picture is null, nothing happens.
                hiddenPictureDialogBuilder?.picture?.run {
                    viewModel.openPicture(id)
                }
            }

            override fun onRewardedVideoClicked() {

            }

            override fun onRewardedVideoShown() {

            }

            override fun onRewardedVideoClosed(finished: Boolean) {

            }

            override fun onRewardedVideoFailedToLoad() {

            }

            override fun onRewardedVideoExpired() {

            }

            override fun onRewardedVideoShowFailed() {

            }

            override fun onRewardedVideoLoaded(isPrecache: Boolean) {

            }
        })
    }

    private fun setupPicturesRecyclerView(rootView: View) {
        val spanCount = resources.getInteger(R.integer.pictures_span_count)

        // Pictures Layout Manager
        picturesLayoutManager = GridLayoutManager(context ?: throw NullPointerException(), spanCount)
        // The lookup reads picturesAdapter, which is assigned further down in this method before
        // the view is returned and laid out.
        picturesLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return picturesAdapter.getItemSpanSize(spanCount, position)
            }
        }

        // Recycler View
        rootView.findViewById<RecyclerView>(R.id.pictures_recycler_view).layoutManager = picturesLayoutManager

        // Pictures Adapter
        picturesAdapter = PicturesAdapter(
                context ?: throw NullPointerException(),
                object : PicturesAdapter.Listener {
                    override fun onPictureClick(pictureThumb: PictureThumb) {
                        // isDone is checked before isHidden, so a done picture always opens the
                        // painted dialog even if it is also flagged hidden; any other picture
                        // opens the game directly.
                        if (pictureThumb.isDone) showPaintedPictureDialog(pictureThumb.id)
                        else if (pictureThumb.isHidden) showHiddenPictureDialog(pictureThumb)
                        else startGameActivity(pictureThumb.id)
                    }
                }
        )

        rootView.findViewById<RecyclerView>(R.id.pictures_recycler_view).apply {
            adapter = picturesAdapter
            addOnScrollListener(object : EndlessRecyclerViewScrollListener(picturesLayoutManager) {
                // Offsets follow the view model's page size of 10: page 2 gives offset 10 and page
                // 3 gives 20, while page 1 would give 0 and be treated as a full reload.
                override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                    // Each page holds 10 pictures
                    viewModel.loadPictures((page - 1) * 10)
                }
            })
        }
    }

    private fun setupPaintedPictureDialogBuilder() {
        // The host activity is cast to AppCompatActivity, so hosting this fragment in any other
        // activity type throws here.
        paintedPictureDialogBuilder = PaintedPictureDialogBuilder(
                activity = activity as AppCompatActivity,
                listener = object : PaintedPictureDialogBuilder.Listener {
                    // Viewing a painted picture opens PaintedActivity without finishing the host,
                    // unlike the game flow.
                    override fun onViewClick(pictureId: Long) {
                        startPaintedActivity(pictureId)
                    }

                    override fun onRestartClick(pictureId: Long) {
                        viewModel.restartPicture(pictureId)
                    }
                }
        )
    }

    private fun setupHiddenPictureDialogBuilder() {
        hiddenPictureDialogBuilder = HiddenPictureDialogBuilder(
                activity = activity as AppCompatActivity,
                listener = object : HiddenPictureDialogBuilder.Listener {
                    // Returns true only when a rewarded video was actually shown; it returns false
                    // when the fragment has no activity or no video can be shown yet.
                    override fun onWatchVideoToUnlock(picture: PictureThumb): Boolean {
                        activity?.let { activity ->
                            if (Appodeal.canShow(Appodeal.REWARDED_VIDEO)) {
                                Appodeal.show(activity, Appodeal.REWARDED_VIDEO)
                                return true
                            } else return false
                        } ?: run { return false }
                    }
                }
        )
    }

    /**
     * The picture is stored on the builder before the dialog shows, because the reward callback
     * later reads it back to know which picture to unlock.
     */
    private fun showHiddenPictureDialog(picture: PictureThumb) {
        hiddenPictureDialogBuilder?.picture = picture
        hiddenPictureDialogBuilder?.showDialog()
    }

    private fun showPaintedPictureDialog(pictureId: Long) {
        paintedPictureDialogBuilder?.pictureId = pictureId
        paintedPictureDialogBuilder?.showDialog()
    }

    /**
     * Does nothing when the fragment has no activity; otherwise opens the painted view of the
     * picture.
     */
    private fun startPaintedActivity(pictureId: Long): Unit = activity?.let { activity ->
        startActivity(PaintedActivity.getNewActivityIntent(
                activity,
                pictureId
        ))
    } ?: Unit

    private fun startGameActivity(pictureId: Long): Unit = activity?.let { activity ->
        startActivity(GameActivity.getNewActivityIntent(
                activity,
                pictureId
        ))
        // The host activity is finished after the game is started, so it is removed rather than
        // left behind the game.
        activity.finish()
    } ?: Unit

    override fun onDestroy() {
        // Pairs with the registration in onCreateView and uses the same receiver instance.
        activity?.unregisterReceiver(newPicturesUploadedReceiver)
        super.onDestroy()
    }

}
