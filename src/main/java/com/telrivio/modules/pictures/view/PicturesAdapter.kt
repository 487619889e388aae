/*
 * Fills a grid RecyclerView with picture thumbnails grouped under topic headers. setPictures
 * resets the flat objects list and addPictures appends to it. Both insert a TopicHeader wherever
 * the topic name changes between neighbouring thumbs, then redraw the whole list. Each position's
 * item class picks the view type, and the view type picks the holder, the layout and the span:
 * headers fill a row, thumbs take one cell. Glide loads thumbs as bitmaps into a
 * PixelatedImageView, headers show an icon or a decoded base64 image, and taps on a thumb go to
 * the Listener.
 */
package com.telrivio.modules.pictures.view

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.signature.ObjectKey
import com.telrivio.R
import com.telrivio.modules.pictures.models.PictureThumb

class PicturesAdapter(
    private val context: Context,
    private val listener: Listener,
    private val isMyPicturesLibrary: Boolean = false
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val TOPIC_HEADER_VIEW_TYPE = 1
    private val PICTURE_THUMB_VIEW_TYPE = 2

    private val DEFAULT_TOPIC_NAME = "default"
    private val NEW_TOPIC_NAME = "new"

    /** this will be filled with items of type PictureThumb or TopicHeader **/
    private val objects = ArrayList<Any>()

    /**
     * Receives the thumb that was tapped; it is called from PictureViewHolder.onClick.
     */
    interface Listener {

        fun onPictureClick(pictureThumb: PictureThumb)
    }

    companion object {

        private val TAG = PicturesAdapter::class.java.simpleName
    }

    init {
        // Stable ids let RecyclerView match items across notifyDataSetChanged; each id comes from
        // getItemId below.
        setHasStableIds(true)
    }

    fun setPictures(pictures: List<PictureThumb>) {
        objects.clear()
        if (pictures.isNotEmpty()) {
            // The first header is added here because addPictures adds a header only after a thumb
            // of another topic, never at the start of an empty list.
            objects.add(
                TopicHeader(pictures[0].topicName, pictures[0].topicImage)
            )
            addPictures(pictures)
        }
        notifyDataSetChanged()
    }

    fun addPictures(pictures: List<PictureThumb>) {
        if (pictures.isNotEmpty()) {
            // With an empty list no header goes before the first thumb, so a list built only
            // through addPictures starts without one.
            if (objects.size > 0) {
                val lastAddedObject = objects[objects.size - 1]
                // A header is added only when the batch follows a thumb of another topic; if the
                // topic matches, the new thumbs join the previous group.
                if (lastAddedObject is PictureThumb &&
                    lastAddedObject.topicName != pictures[0].topicName
                ) {
                    objects.add(TopicHeader(pictures[0].topicName, pictures[0].topicImage))
                }
            }
            addPicturesIgnoreFirst(pictures)
            notifyDataSetChanged()
        }
    }

    /**
     * Appends the thumbs and puts a header before each one whose topic differs from the thumb
     * before it, but not before the first, which the callers handle. Example: topics a, a, b give
     * thumb a, thumb a, header b, thumb b.
     */
    private fun addPicturesIgnoreFirst(pictures: List<PictureThumb>) {
        if (pictures.isNotEmpty()) {
            objects.add(pictures[0])
            // Starts at 1 so each thumb can be compared with its predecessor; for a one-item list
            // the range is empty.
            for (i in 1..pictures.size - 1) {
                if (pictures[i - 1].topicName != pictures[i].topicName) {
                    objects.add(TopicHeader(pictures[i].topicName, pictures[i].topicImage))
                }
                objects.add(pictures[i])
            }
        }
    }

    override fun getItemId(position: Int): Long {
        // The id is the item's hashCode; TopicHeader is a data class, so headers with the same
        // name and image give the same id.
        return objects[position].hashCode().toLong()
    }

    override fun getItemViewType(position: Int): Int {
        // Anything that isn't a PictureThumb is treated as a header.
        return when (objects[position]) {
            is PictureThumb -> PICTURE_THUMB_VIEW_TYPE
            else -> TOPIC_HEADER_VIEW_TYPE
        }
    }

    /**
     * Suited to a grid span size lookup: with span 4 a header returns 4 and fills its row, while a
     * thumb returns 1.
     */
    fun getItemSpanSize(span: Int, position: Int): Int {
        return if (getItemViewType(position) != TOPIC_HEADER_VIEW_TYPE) 1
        else span
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        return when (viewType) {
            PICTURE_THUMB_VIEW_TYPE -> {
                view = LayoutInflater.from(context).inflate(R.layout.list_item_picture, parent, false)
                PictureViewHolder(
                    view
                )
            }
            else -> {
                view = LayoutInflater.from(context).inflate(R.layout.list_item_topic, parent, false)
                TopicViewHolder(
                    view
                )
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            PICTURE_THUMB_VIEW_TYPE -> {
                // The casts hold because the view type was chosen from the class of this same
                // object.
                bindPictureThumbView(objects[position] as PictureThumb, holder as PictureViewHolder)
            }
            else -> {
                bindTopicView(objects[position] as TopicHeader, holder as TopicViewHolder)
            }
        }
    }

    private fun bindPictureThumbView(picture: PictureThumb, holder: PictureViewHolder) {
        // Blanks the recycled view first so the previous thumb isn't shown while the new one
        // loads.
        holder.thumbView.setBitmap(null)
        // The earlier load of this recycled holder is cancelled, so it can't set its bitmap here.
        Glide.with(context).clear(holder.thumbTarget)
        holder.thumbTarget = Glide.with(context)
            .asBitmap()
            .apply(
                RequestOptions().signature(ObjectKey(picture.paintedPixels)).dontTransform()
                    .dontAnimate()
            )
            .load(picture)
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    Log.d(TAG, "Original picture (${picture.id}) size: ${picture.cols}x${picture.rows}")
                    Log.d(TAG, "Bitmap picture (${picture.id}) size: ${resource.width}x${resource.height}")
                    holder.thumbView.setBitmap(resource)
                }
            })
        // Both flags are set on every bind because the holder may still show a recycled item's
        // state.
        holder.doneView.visibility = if (picture.isDone) View.VISIBLE else View.GONE

        holder.lockView.visibility= if(picture.isHidden) View.VISIBLE else View.GONE
    }

    private fun bindTopicView(topic: TopicHeader, holder: TopicViewHolder) {
        // The two reserved topic names show localized titles; any other name is shown as is.
        holder.topicNameView.text = when (topic.name) {
            NEW_TOPIC_NAME -> context.getString(R.string.new_pictures)
            DEFAULT_TOPIC_NAME -> context.getString(R.string.default_pictures)
            else -> topic.name
        }

        // Reset to visible because the default topic hides it and this holder may be reused.
        holder.topicImageView.visibility = View.VISIBLE
        // Clears the recycled holder's previous image and any load still pending for it.
        Glide.with(context).clear(holder.topicImageView)
        when (topic.name) {
            NEW_TOPIC_NAME -> {
                holder.topicImageView.setImageResource(R.drawable.ic_new)
            }
            DEFAULT_TOPIC_NAME -> {
                holder.topicImageView.visibility = View.GONE
            }
            else -> {
                try {
                    var imageBase64String = topic.image
                    // Drops everything up to and including the first comma, such as a data-URI
                    // prefix; with no comma indexOf gives -1, so the whole string is kept.
                    imageBase64String = imageBase64String.substring(imageBase64String.indexOf(",") + 1)
                    // Base64.decode throws IllegalArgumentException on malformed input, which the
                    // catch only logs, leaving the image cleared; bytes that decode but aren't an
                    // image show the error drawable.
                    Glide.with(context)
                        .load(Base64.decode(imageBase64String, Base64.DEFAULT))
                        .apply(
                            RequestOptions().error(R.drawable.ic_flame).dontAnimate()
                        )
                        .into(holder.topicImageView)
                } catch (e: Exception) {
                    Log.e(TAG, e.message)
                }
            }
        }
    }

    override fun getItemCount() = objects.size

    inner class PictureViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        val thumbView = view.findViewById<PixelatedImageView>(R.id.picture_thumb_view)
        val doneView = view.findViewById<View>(R.id.done_view)
        val lockView = view.findViewById<View>(R.id.lockView)
        /**
         * Kept so the next bind can cancel this holder's pending load.
         */
        var thumbTarget: SimpleTarget<Bitmap>? = null

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // Only thumbs are clickable. The type check guards the cast, and a tap before the grid
            // lays out a changed list (NO_POSITION) is ignored.
            if (objects.getOrNull(adapterPosition) is PictureThumb) {
                listener.onPictureClick(objects[adapterPosition] as PictureThumb)
            }
        }
    }

    inner class TopicViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val topicImageView = view.findViewById<ImageView>(R.id.topic_image_view)
        val topicNameView = view.findViewById<TextView>(R.id.topic_name_view)
    }

    /**
     * As a data class, equality and hashCode come from name and image, and getItemId relies on
     * that.
     */
    private data class TopicHeader(val name: String, val image: String = "")
}
