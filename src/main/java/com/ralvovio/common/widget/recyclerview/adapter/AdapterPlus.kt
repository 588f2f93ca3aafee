package com.ralvovio.common.widget.recyclerview.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

// The context may be an activity before its onCreate, so the inflater is taken only when needed.
abstract class AdapterPlus<T>(private val context: Context) : RecyclerView.Adapter<BaseViewHolder<out T?>>() {
    private val items = mutableListOf<T>()

    abstract fun onCreateViewHolder(group: ViewGroup?, viewType: Int, inflater: LayoutInflater?): BaseViewHolder<out T?>

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = onCreateViewHolder(parent, viewType, LayoutInflater.from(context))

    override fun onBindViewHolder(holder: BaseViewHolder<out T?>, position: Int) {
        @Suppress("UNCHECKED_CAST")
        (holder as BaseViewHolder<T>).bindItem(position, items[position])
    }

    override fun getItemCount() = items.size

    fun inflate(layoutId: Int, parent: ViewGroup?): View = LayoutInflater.from(context).inflate(layoutId, parent, false)

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    // append false replaces the items, true adds the list after them.
    fun setData(list: List<T>?, append: Boolean) {
        if (!append) items.clear()
        list?.let { items.addAll(it) }
        notifyDataSetChanged()
    }
}
