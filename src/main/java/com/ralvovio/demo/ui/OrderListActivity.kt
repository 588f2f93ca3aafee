/*
 * Lists orders from OrderListViewModel in a refreshable recycler with load-more turned off. There
 * are two request paths, and both call list(). loadOrders, used for the first load and for retry
 * after an error, sets LoadState.Get. Pull-to-refresh sets LoadState.Refresh. A successful result
 * always clears the adapter first. An empty list then shows the empty view, while any other list,
 * including null, fills the adapter and shows success. A Failure shows the failure view.
 */
package com.ralvovio.demo.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.ralvovio.common.widget.plus.LoadState
import com.ralvovio.common.widget.recyclerview.adapter.AdapterPlus
import com.ralvovio.common.widget.recyclerview.adapter.ViewHolderPlus
import com.ralvovio.demo.DebugLog
import com.ralvovio.demo.PriceFormatter
import com.ralvovio.demo.R
import com.ralvovio.demo.SpacingItemDecoration
import com.ralvovio.demo.widget.plus.PlusDefaultRecyclerView
import com.ralvovio.presentation.bean.Order
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.order.OrderListViewModel

class OrderListActivity : ParentActivity() {

    private var adapter: OrderAdapter? = null
    /**
     * Assigned in initView before loadOrders first runs. The listeners read it only when they fire
     * later.
     */
    private lateinit var listViewModel: OrderListViewModel

    override fun initView(bundle: Bundle?) {
        super.initView(bundle)

        val recycler: PlusDefaultRecyclerView = findViewById(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(appContext())
        recycler.isLoadMoreEnabled = false
        recycler.setOnRefreshListener {
            recycler.setState(LoadState.Refresh)
            listViewModel.list()
        }
        // Retrying after an error goes through loadOrders, so the state is set back to Get and not
        // to Refresh.
        recycler.setOnErrorListener {
            loadOrders()
        }
        appContext().resources.getDimensionPixelOffset(R.dimen.sizeMarginSmall).let {
            val decoration = SpacingItemDecoration(
                0,
                SpacingItemDecoration.Orientation.Vertical,
                it,
                it
            )
            recycler.recycler.addItemDecoration(decoration)
        }
        adapter = OrderAdapter(appContext())
        recycler.adapter = adapter

        listViewModel = ViewModelProviders.of(this).get(OrderListViewModel::class.java)
        listViewModel.observerData(this) {
            if (it is Resource.Success) {
                // The clear happens before the empty check, so an empty result also removes the
                // rows shown before.
                adapter?.clear()
                val data = it.data
                // Null data is not treated as empty. It falls through to setData and showSuccess.
                if (data != null && data.isEmpty()) {
                    recycler.showEmpty()
                    return@observerData
                }
                adapter?.setData(data, false)
                recycler.showSuccess()
            } else if (it is Resource.Failure) {
                recycler.showFailure()
            } else {
                DebugLog.log("when - else empty")
            }
        }
        // Runs after the observer is registered, so the first result reaches the handler above.
        loadOrders()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_orders)
    }

    private fun loadOrders() {
        // The recycler is looked up again by id because the local val from initView is not in
        // scope here.
        findViewById<PlusDefaultRecyclerView>(R.id.recycler)
            .setState(LoadState.Get)
        listViewModel.list()
    }

    inner class OrderAdapter(context: Context) : AdapterPlus<Order>(context) {

        override fun onCreateViewHolder(
            group: ViewGroup?,
            viewType: Int,
            inflater: LayoutInflater?
        ): ViewHolderPlus<Order> {
            return OrderViewHolder(inflate(R.layout.item_order, group))
        }

        inner class OrderViewHolder(view: View) : ViewHolderPlus<Order>(view) {

            override fun bind(position: Int, data: Order?) {
                itemView.findViewById<TextView>(R.id.textName).text = data?.plan?.name
                // A missing order or price shows as the formatted "0.00". A missing createTime
                // passes 0L to formatDate.
                itemView.findViewById<TextView>(R.id.textPrice).text =
                    PriceFormatter.formatAmount(data?.price ?: "0.00")
                itemView.findViewById<TextView>(R.id.textDate).text =
                    PriceFormatter.formatDate(data?.createTime?.time ?: 0L)
            }
        }
    }
}
