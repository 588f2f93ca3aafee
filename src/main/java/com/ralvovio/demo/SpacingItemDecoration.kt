/*
 * Adds spacing around RecyclerView items along one axis, with its own gaps before the first item
 * and after the last.
 */
package com.ralvovio.demo

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * space goes between items, start before the first one and end after the last one.
 */
class SpacingItemDecoration(
    private val space: Int,
    private val orientation: Orientation,
    private val start: Int,
    private val end: Int
) : RecyclerView.ItemDecoration() {

    enum class Orientation { Vertical, Horizontal }

    /**
     * Vertical, with no extra gap at either end.
     */
    constructor(space: Int) : this(space, Orientation.Vertical, 0, 0)

    constructor(space: Int, start: Int, end: Int) : this(space, Orientation.Vertical, start, end)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Is NO_POSITION (-1) for an item being removed, which then gets the plain space before
        // it.
        val position = parent.getChildAdapterPosition(view)
        val before = if (position == 0) start else space
        // E.g. space 8, start 16 and end 24 with 3 items: item 0 gets 16 before, item 1 gets 8,
        // and item 2 gets 8 before and 24 after.
        val after = if (position == state.itemCount - 1) end else 0
        // Vertical puts the gaps at top and bottom, Horizontal at left and right.
        if (orientation == Orientation.Vertical) outRect.set(0, before, 0, after) else outRect.set(before, 0, after, 0)
    }
}
