/*
 * Shows a RecyclerView list of palette colours and tracks at most one picked position. A picked
 * position is set only for an active colour. Taps and pickFirstActiveColor both go through
 * pickColor, which records the position, tells the Listener and redraws every row. Inactive
 * colours draw an inactive background and icon in place of their number and can never become
 * picked.
 */
package com.telrivio.modules.game

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.telrivio.R
import com.telrivio.modules.game.models.PaletteColor

class PaletteColorsAdapter(
    private val context: Context,
    private val paletteColors: List<PaletteColor>,
    private val listener: Listener
) : RecyclerView.Adapter<PaletteColorsAdapter.ViewHolder>() {

    /**
     * Holds -1 when nothing is picked; any real position is at least 0, so no row matches it while
     * unpicked.
     */
    private var pickedColorPosition = PICKED_COLOR_POSITION_NONE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.list_item_palette_color, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val color: PaletteColor = paletteColors[position]
        holder.colorIndexView.text = color.number
        holder.colorIndexView.setTextColor(color.indexFontColor)
        // Views are recycled, so the visibility of both views is reset here before the inactive
        // branch possibly overrides it.
        holder.colorInactiveView.visibility = View.GONE
        holder.colorIndexView.visibility = View.VISIBLE
        if (!color.isActive) {
            holder.colorView.setImageResource(R.drawable.bg_palette_color_inactive)
            holder.colorInactiveView.visibility = View.VISIBLE
            holder.colorInactiveView.setColorFilter(color.indexFontColor)
            holder.colorIndexView.visibility = View.GONE
        } else {
            if (position == pickedColorPosition) {
                holder.colorView.setImageResource(R.drawable.bg_palette_color_picked)
            } else {
                holder.colorView.setImageResource(R.drawable.bg_palette_color)
            }
        }
        // The colour tint is applied after every branch, so both the plain and the picked
        // backgrounds take the row's own colour.
        holder.colorView.setColorFilter(color.color)
    }

    override fun getItemCount(): Int {
        return paletteColors.size
    }

    fun unpickColor() {
        pickedColorPosition = PICKED_COLOR_POSITION_NONE
        notifyDataSetChanged()
    }

    /**
     * Stops at the first active colour. If none is active, position ends equal to size, pickColor
     * rejects it as out of range, and nothing changes.
     */
    fun pickFirstActiveColor() {
        var position = 0
        for (color in paletteColors) {
            if (color.isActive) {
                break
            }
            position++
        }
        pickColor(position)
    }

    /**
     * Positions outside the list are ignored, and so is RecyclerView's NO_POSITION of -1. A tap on
     * an inactive colour leaves the picked position and the listener untouched, but the list still
     * redraws. Returns the colour at an in-range position even when it was not picked.
     */
    private fun pickColor(position: Int): PaletteColor? {
        var color: PaletteColor? = null
        if (position >= 0 && position < paletteColors.size) {
            color = paletteColors[position]
            if (color.isActive) {
                pickedColorPosition = position
                listener.onColorPick(position, color)
            }
            notifyDataSetChanged()
        }
        return color
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        val colorView: ImageView = view.findViewById(R.id.color_view)
        val colorIndexView: TextView = view.findViewById(R.id.color_index_view)
        val colorInactiveView: ImageView = view.findViewById(R.id.color_inactive_view)

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // adapterPosition is read at tap time, so it still points to the right item after the
            // list has shifted.
            pickColor(adapterPosition)
        }
    }

    interface Listener {
        fun onColorPick(colorPosition: Int, color: PaletteColor)
    }

    companion object {
        private const val PICKED_COLOR_POSITION_NONE = -1
    }
}
