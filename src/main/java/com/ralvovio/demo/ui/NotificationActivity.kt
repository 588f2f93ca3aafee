/*
 * Shows a list of notifications loaded through NoticesViewModel in a pull-to-refresh recycler that
 * has load-more turned off. initView sets up the recycler, adapter and spacing, subscribes to the
 * view model's results, and then asks for the first load. Each pull-to-refresh calls get() again.
 * Every Success result replaces the whole adapter contents, a Failure switches the recycler to its
 * failure view, and any other state is only logged.
 */
package com.ralvovio.demo.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.ralvovio.common.widget.recyclerview.LinearLayoutManagerWrapper
import com.ralvovio.common.widget.recyclerview.adapter.AdapterPlus
import com.ralvovio.common.widget.recyclerview.adapter.ViewHolderPlus
import com.ralvovio.common.widget.text.TextViewPlus
import com.ralvovio.demo.DebugLog
import com.ralvovio.demo.PriceFormatter
import com.ralvovio.demo.R
import com.ralvovio.demo.SpacingItemDecoration
import com.ralvovio.demo.widget.plus.PlusDefaultRecyclerView
import com.ralvovio.presentation.bean.Notification
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.user.NoticesViewModel

class NotificationActivity : ParentActivity() {

    /**
     * Assigned near the end of initView; the refresh listener reads it only when a refresh fires,
     * which happens after that assignment.
     */
    private lateinit var noticesViewModel: NoticesViewModel

    private var adapter: NotificationAdapter? = null

    override fun initView(bundle: Bundle?) {
        super.initView(bundle)

        val recycler: PlusDefaultRecyclerView = findViewById(R.id.recycler)
        recycler.layoutManager = LinearLayoutManagerWrapper(this)
        recycler.isLoadMoreEnabled = false
        recycler.setOnRefreshListener {
            noticesViewModel.get()
        }
        adapter = NotificationAdapter(this)
        recycler.adapter = adapter
        // The same pixel offset is passed for all three spacing arguments, so the gaps around
        // every item are even.
        appContext().resources.getDimensionPixelOffset(R.dimen.sizeMarginSmall2).let {
            val decoration = SpacingItemDecoration(it, it, it)
            recycler.recycler.addItemDecoration(decoration)
        }
        // A zero change duration makes change animations finish at once, so rebinding refreshed
        // rows does not flash.
        recycler.recycler.itemAnimator?.setChangeDuration(0L)

        noticesViewModel = ViewModelProviders.of(this).get(NoticesViewModel::class.java)
        noticesViewModel.observerData(this) {
            if (it is Resource.Success) {
                // The adapter is cleared before the new data is set, so a refresh replaces the old
                // rows instead of adding to them.
                adapter?.clear()
                adapter?.setData(it.data, true)
                recycler.showSuccess()
            } else if (it is Resource.Failure) {
                recycler.showFailure()
            } else {
                DebugLog.log("when - else empty")
            }
        }
        // The observer is registered above before this first request is made, so the result
        // reaches that handler.
        noticesViewModel.get()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_line_list)
    }

    inner class NotificationAdapter(context: Context) : AdapterPlus<Notification>(context) {

        override fun onCreateViewHolder(
            group: ViewGroup?,
            viewType: Int,
            inflater: LayoutInflater?
        ): ViewHolderPlus<Notification> {
            return NotificationViewHolder(inflate(R.layout.item_notification, group))
        }

        inner class NotificationViewHolder(view: View) : ViewHolderPlus<Notification>(view) {

            override fun bind(position: Int, data: Notification?) {
                // A null notification leaves the title, content and date empty. The content text
                // always goes through PriceFormatter.formatContent, even when it is null.
                itemView.findViewById<TextViewPlus>(R.id.textTitle)
                    .text = data?.title
                itemView.findViewById<TextView>(R.id.textContent)
                    .text = PriceFormatter.formatContent(data?.content)
                itemView.findViewById<TextView>(R.id.textDate)
                    .text = data?.time
            }
        }
    }
}
