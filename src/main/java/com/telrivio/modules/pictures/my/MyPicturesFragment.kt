/*
 * Shows the user's own pictures in a paged grid and routes taps: finished pictures open a dialog
 * offering view or restart, and others go straight to the game. The fragment observes two LiveData
 * streams from its view model. One delivers (offset, page) pairs that either replace or extend the
 * adapter list, and the other announces a finished restart, which then launches the game.
 * Scrolling near the end asks the view model for the next page of ten, and each delivered page
 * that contains a done picture may trigger the review prompt.
 */
package com.telrivio.modules.pictures.my

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telrivio.R
import com.telrivio.core.preferences.TelriVioPrefs
import com.telrivio.core.utils.EndlessRecyclerViewScrollListener
import com.telrivio.modules.game.GameActivity
import com.telrivio.modules.painted.PaintedActivity
import com.telrivio.modules.painted.view.PaintedPictureDialogBuilder
import com.telrivio.modules.pictures.models.PictureThumb
import com.telrivio.modules.pictures.view.PicturesAdapter
import com.telrivio.modules.review.ReviewDialogBuilder
import kotlinx.android.synthetic.main.fragment_my_pictures.view.*
import java.util.Calendar

class MyPicturesFragment : Fragment() {
    companion object {
        fun newInstance() = MyPicturesFragment()
    }

    /**
     * Built once in onCreateView and reused; each tap only swaps its picture id before showing it.
     */
    private var paintedPictureDialogBuilder: PaintedPictureDialogBuilder? = null

    private lateinit var picturesAdapter: PicturesAdapter
    private lateinit var picturesLayoutManager: GridLayoutManager
    /**
     * Assigned only when an activity is attached; showReviewDialogIfNeeded reads it only after
     * making the same check.
     */
    private lateinit var prefs: TelriVioPrefs

    private lateinit var model: MyPicturesViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_my_pictures, container, false)
        setupPicturesRecyclerView(root)
        setupPaintedPictureDialogBuilder()

        activity?.let {
            prefs = TelriVioPrefs(it)
        }

        model = ViewModelProviders.of(this).get(MyPicturesViewModel::class.java)
        // A completed restart leads into the game for that picture, just like tapping an
        // unfinished one.
        model.restartedPictureId.observe(this, Observer {
            if (it != null) {
                startGameActivity(it)
            }
        })
        model.pictures.observe(this, Observer {
            if (it != null) {
                val (offset, pictures) = it
                showReviewDialogIfNeeded(pictures.any { thumb -> thumb.isDone })
                // Offset 0 is the first page, so it replaces whatever the adapter held; later
                // offsets are appended in the order they arrive.
                if (offset == 0) {
                    picturesAdapter.setPictures(pictures)
                } else {
                    picturesAdapter.addPictures(pictures)
                }
            }
        })
        model.loadPictures()

        return root
    }

    private fun showReviewDialogIfNeeded(isAtLeastOneDonePicture: Boolean) {
        if (activity != null && isAtLeastOneDonePicture) {
            if (prefs.reviewShow) {
                // The cutoff is one day back, 24*60*60*1000 = 86,400,000 ms, and the prompt
                // appears only if the last recorded showing is older than that.
                val dayAgo = Calendar.getInstance().timeInMillis - 24 * 60 * 60 * 1000
                if (dayAgo > prefs.reviewLastShow) {
                    val activity = activity as AppCompatActivity
                    val reviewDialogBuilder = ReviewDialogBuilder(activity)
                    reviewDialogBuilder.showDialog()
                }
            }
        }
    }

    private fun setupPicturesRecyclerView(root: View) {
        val span = resources.getInteger(R.integer.pictures_span_count)
        picturesLayoutManager = GridLayoutManager(context!!, span)
        // The lookup calls the adapter lazily during layout, so it can be installed before
        // picturesAdapter is assigned below.
        picturesLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return picturesAdapter.getItemSpanSize(span, position)
            }
        }
        root.pictures_recycler_view.layoutManager = picturesLayoutManager

        val listener = object : PicturesAdapter.Listener {
            override fun onPictureClick(pictureThumb: PictureThumb) {
                when {
                    pictureThumb.isDone -> showPaintedPictureDialog(pictureThumb.id)
                    else -> startGameActivity(pictureThumb.id)
                }
            }
        }

        picturesAdapter = PicturesAdapter(context!!, listener, true)
        root.pictures_recycler_view.adapter = picturesAdapter

        root.pictures_recycler_view.addOnScrollListener(object : EndlessRecyclerViewScrollListener(picturesLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                // Converts the listener's page number to a row offset using the same page size of
                // ten as the view model, so page 3 gives offset 20.
                model.loadPictures((page - 1) * 10)
            }
        })
    }

    private fun setupPaintedPictureDialogBuilder() {
        val activity = activity as AppCompatActivity
        val listener = object : PaintedPictureDialogBuilder.Listener {
            override fun onViewClick(pictureId: Long) {
                startPaintedActivity(pictureId)
            }

            // Only asks the view model to reset the picture; navigation waits for
            // restartedPictureId to emit.
            override fun onRestartClick(pictureId: Long) {
                model.restartPicture(pictureId)
            }
        }
        paintedPictureDialogBuilder = PaintedPictureDialogBuilder(activity, listener)
    }

    private fun showPaintedPictureDialog(pictureId: Long) {
        paintedPictureDialogBuilder?.pictureId = pictureId
        paintedPictureDialogBuilder?.showDialog()
    }

    private fun startGameActivity(pictureId: Long) {
        activity?.let {
            // The host activity is finished right after the game starts, so the list screen is
            // closed once the game opens.
            startActivity(GameActivity.getNewActivityIntent(it, pictureId))
            it.finish()
        }
    }

    private fun startPaintedActivity(pictureId: Long) {
        activity?.let {
            startActivity(PaintedActivity.getNewActivityIntent(it, pictureId))
        }
    }
}
