/*
 * Shows a list of name groups with a sticky header over each group, where each row is a
 * TagCloudView of that group's names. Every group is both one adapter position and its own header.
 * The header at position 0 gets a fixed title and accent color, and every other header shows its
 * group's name. A tag click calls nameClick with a flag saying whether the click cleared the
 * selection. It then records the selected group and item and rebinds the whole list. setData
 * clears the selection, swaps the data and refreshes the decoration's cached headers.
 */
package com.dratavia.taotao.english.singleactivity

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dratavia.taotao.english.bean.Names
import com.dratavia.taotao.english.extensions.density
import com.dratavia.taotao.english.view.TagCloudView
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration

class NameAdapter(val nameClick: (String, Boolean) -> Unit) :
    RecyclerView.Adapter<NameAdapter.NameViewHolder>(),
    StickyRecyclerHeadersAdapter<NameAdapter.NameStickyViewHolder> {
    private var names: List<Names>? = null
    /**
     * A value of -1 in both fields means nothing is selected, and only one tag in the whole list
     * can be selected at a time.
     */
    private var selectedGroup = -1
    private var selectedItem = -1

    /**
     * Returning the position gives each row its own header id, so a new header starts at every
     * group; for example, rows 0, 1 and 2 get header ids 0, 1 and 2.
     */
    override fun getHeaderId(position: Int): Long {
        return position.toLong()
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup): NameStickyViewHolder {
        return createStickyViewHolder(parent)
    }

    override fun onBindHeaderViewHolder(holder: NameStickyViewHolder, position: Int) {
        bindStickyViewHolder(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NameViewHolder {
        return createNameViewHolder(parent, viewType)
    }

    override fun getItemCount(): Int {
        // Returns 0 until setData has supplied a list.
        return names?.let { it.size } ?: 0
    }

    override fun onBindViewHolder(holder: NameViewHolder, position: Int) {
        bindNameViewHolder(holder, position)
    }

    class NameViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class NameStickyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun createStickyViewHolder(parent: ViewGroup): NameStickyViewHolder {
        var title = TextView(parent.context)
        val density = parent.context.density
        title.setBackgroundColor(Color.parseColor("#f2f2f2"))
        /**
         * Scales dp values to pixels; at density 2.0 this gives 32 px on the left and 10 px on the
         * top and bottom.
         */
        title.setPadding(
            (16 * density).toInt(),
            (5 * density).toInt(),
            0,
            (5 * density).toInt()
        )
        title.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return NameStickyViewHolder(title)
    }

    fun bindStickyViewHolder(holder: NameStickyViewHolder, position: Int) {
        if (names == null) {
            return
        }
        val view = holder.itemView as TextView
        // The first header ignores names[0].name and always shows the fixed title.
        if (position == 0) {
            view.text = "最受欢迎"
            view.setTextColor(Color.parseColor("#915af5"))
        } else {
            view.text = names!![position].name
            view.setTextColor(Color.parseColor("#464646"))
        }
    }

    fun createNameViewHolder(parent: ViewGroup, viewType: Int): NameViewHolder {
        return NameViewHolder(TagCloudView(parent.context))
    }

    fun bindNameViewHolder(holder: NameViewHolder, position: Int) {
        if (names == null) {
            return
        }
        (holder.itemView as TagCloudView).setTags(
            names!![position].list.toMutableList(),
            selectedGroup == position,
            selectedItem,
        ) { n, i ->
            // Clicking the already selected name again clears the selection
            if (selectedGroup == position && selectedItem == i) {
                // The true flag tells the caller that the click cleared the selection rather than
                // made one.
                nameClick.invoke(n, true)
                selectedGroup = -1
                selectedItem = -1
            } else {
                nameClick.invoke(n, false)
                selectedGroup = position
                selectedItem = i
            }
            // A full rebind is needed because the previously selected group's row must also redraw
            // without its highlight.
            notifyDataSetChanged()
        }
    }

    fun setData(names: List<Names>, decoration: StickyRecyclerHeadersDecoration) {
        selectedItem = -1
        selectedGroup = -1
        this.names = names
        notifyDataSetChanged()
        // The decoration caches header views, so without this call old header texts would stay on
        // screen after the data changes.
        decoration.invalidateHeaders()
    }

}
