/*
 * Shows a list of name groups, one row per Names entry, each row a TagCloudView of that group's
 * names under its own sticky header. One selection is kept across all groups as a pair of group
 * and tag indexes. A tap in any row updates that pair, reports the name through nameClick and
 * rebinds every row so the chosen tag is drawn as selected. updateNames replaces the data, clears
 * the selection and needs the header decoration in use so its cached headers are rebuilt.
 */
package com.dratavia.taotao.english.login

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

/**
 * 两级Adapter
 */
class TaoNameAdapter(val nameClick: (String, Boolean) -> Unit) :
    RecyclerView.Adapter<TaoNameAdapter.NameViewHolder>(),
    StickyRecyclerHeadersAdapter<TaoNameAdapter.NameStickyViewHolder> {
    /**
     * Both indexes are -1 when nothing is selected, and they are always set and cleared together.
     */
    private var selectedTag: Int = -1 // 被选中的tag 的index
    private var selectedGroup: Int = -1 // 被选中的组的index
    private var names: List<Names>? = null

    class NameViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class NameStickyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Returning the position itself gives every row a distinct header id, so each row gets its own
     * header instead of rows sharing one.
     */
    override fun getHeaderId(position: Int): Long {
        return position.toLong()
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup): NameStickyViewHolder {
        val tv = TextView(parent.context)
        val scale = parent.context.density
        tv.setBackgroundColor(Color.parseColor("#f2f2f2"))
        tv.setPadding((16 * scale).toInt(), (5 * scale).toInt(), 0, (5 * scale).toInt())
        tv.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return NameStickyViewHolder(tv)
    }

    override fun onBindHeaderViewHolder(holder: NameStickyViewHolder, position: Int) {
        names?.let {
            val tv = holder.itemView as TextView
            // Position 0 gets a fixed purple label instead of its group name; every other header
            // shows the name of the group at the same position.
            if (position == 0) {
                tv.text = "最受欢迎"
                tv.setTextColor(Color.parseColor("#915af5"))
            } else {
                tv.text = it[position].name
                tv.setTextColor(Color.parseColor("#464646"))
            }
        }
    }

    override fun getItemCount(): Int = names?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NameViewHolder {
        return NameViewHolder(TagCloudView(parent.context))
    }

    override fun onBindViewHolder(holder: NameViewHolder, position: Int) {
        names?.let {
            (holder.itemView as TagCloudView).setTags(
                it[position].list.toMutableList(),
                selectedGroup == position,
                selectedTag
            ) { name, index ->
                if (selectedGroup == position && selectedTag == index) {
                    // Tapping the tag that is already selected (same group and same index) clears
                    // the selection and reports true; any other tap selects that tag and reports
                    // false.
                    nameClick.invoke(name, true)
                    selectedGroup = -1
                    selectedTag = -1
                } else {
                    nameClick.invoke(name, false)
                    selectedGroup = position
                    selectedTag = index
                }
                // All rows are rebound, not just this one, because the old selection may sit in
                // another group. For example, with (2, 0) selected, a tap on index 1 in group 4
                // gives (4, 1), and group 2 must redraw with nothing selected.
                notifyDataSetChanged()
            }
        }
    }

    fun updateNames(groups: List<Names>, decoration: StickyRecyclerHeadersDecoration) {
        this.selectedGroup = -1
        this.selectedTag = -1
        this.names = groups
        notifyDataSetChanged()
        // Header ids are just positions, so cached headers would otherwise keep the old group
        // names after the list changes.
        decoration.invalidateHeaders()
    }
}
