/*
 * Shows each pay type's name in an item_pay_type row and passes taps to one optional listener.
 */
package com.ralvovio.demo.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralvovio.common.widget.recyclerview.adapter.AdapterPlus
import com.ralvovio.common.widget.recyclerview.adapter.BaseViewHolder
import com.ralvovio.demo.R
import com.ralvovio.presentation.bean.PayType

/**
 * Lists the pay types; tapping one reports it to the listener.
 */
class PayTypeAdapter(context: ParentActivity) : AdapterPlus<PayType>(context) {
    /**
     * While null, taps do nothing; setting a new one replaces the old.
     */
    private var listener: OnPayTypeSelectedListener? = null

    interface OnPayTypeSelectedListener {
        fun onSelected(type: PayType)
    }

    fun setOnPayTypeSelectedListener(listener: OnPayTypeSelectedListener?) {
        this.listener = listener
    }

    /**
     * Every row uses item_pay_type, inflated through the base adapter's inflate.
     */
    override fun onCreateViewHolder(group: ViewGroup?, viewType: Int, inflater: LayoutInflater?): BaseViewHolder<PayType> =
        PayTypeViewHolder(inflate(R.layout.item_pay_type, group))

    inner class PayTypeViewHolder(view: View) : BaseViewHolder<PayType>(view) {
        init {
            // Set once per holder; getData is read at tap time, so a recycled row reports its
            // current item, and a row without data reports nothing.
            itemView.setOnClickListener { getData()?.let { listener?.onSelected(it) } }
        }

        override fun bind(position: Int, data: PayType) {
            // Only the name is drawn.
            itemView.findViewById<TextView>(R.id.textName).text = data.name
        }
    }
}
