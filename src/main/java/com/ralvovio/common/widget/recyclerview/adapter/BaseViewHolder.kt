/*
 * A holder keeps the item it was last bound to, for getData(). That record is set only through
 * bindItem, which stores the item and then calls bind.
 */
package com.ralvovio.common.widget.recyclerview.adapter

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder<T>(view: View) : RecyclerView.ViewHolder(view) {
    private var item: T? = null

    abstract fun bind(position: Int, data: T)

    internal fun bindItem(position: Int, data: T) {
        item = data
        bind(position, data)
    }

    fun getData(): T? = item

    fun getContext(): Context = itemView.context
}

abstract class ViewHolderPlus<T>(view: View) : BaseViewHolder<T?>(view)
