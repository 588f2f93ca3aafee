/*
 * Binds each string of the list to a row that shows an image and a text, taken from the string's
 * two dash-separated parts.
 */
package com.ralvovio.demo.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.ralvovio.common.widget.recyclerview.adapter.AdapterPlus
import com.ralvovio.common.widget.recyclerview.adapter.BaseViewHolder
import com.ralvovio.demo.R
import com.ralvovio.demo.utils.ImageLoader

class ContentAdapter(context: Context) : AdapterPlus<String>(context) {

    override fun onCreateViewHolder(group: ViewGroup?, i: Int, inflater: LayoutInflater?): BaseViewHolder<String> {
        return ContentViewHolder(inflate(R.layout.item_store_plan_content, group))
    }

    class ContentViewHolder(private val view: View) : BaseViewHolder<String>(view) {
        // Items are formatted as "<image>-<content>"
        override fun bind(i: Int, data: String) {
            // Example: "icon-Fast-servers" splits into three parts; image is "icon" and
            // removePrefix keeps the later dashes, giving "Fast-servers". A string with no dash
            // binds nothing and leaves the row's views as they were.
            val list = data.split("-")
            if (list.size >= 2) {
                val image = list[0]
                val content = data.removePrefix("$image-")
                // The image key goes through ImageUrlMapper.resolve, and the transparent drawable
                // is passed for both drawable arguments.
                view.findViewById<ImageView>(R.id.material).let { imageView ->
                    ImageLoader.load(
                        getContext(),
                        imageView,
                        ImageUrlMapper.resolve(image),
                        R.drawable.transparent,
                        R.drawable.transparent,
                    )
                }
                view.findViewById<TextView>(R.id.textContent).setText(content)
            }
        }
    }
}
