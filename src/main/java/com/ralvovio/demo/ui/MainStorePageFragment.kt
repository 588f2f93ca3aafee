/*
 * Shows a pull-to-refresh list of plans fetched through PlanListViewModel, rendered by
 * ItemAdapter, where each row holds its own nested list of extra content lines. onViewCreated sets
 * up the recycler and its retry hooks, then observes the view model. Each result switches the
 * recycler to its empty, success or failure state, and loadPlans issues the first request. The
 * fragment stays registered with RxBus from onCreate to onDestroy, so a sign-in to a user account
 * asks for the list again. Views are found through an id-keyed cache that onDestroyView empties,
 * so views from a destroyed layout are never handed out.
 */
package com.ralvovio.demo.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import com.ralvovio.common.widget.plus.LoadState
import com.ralvovio.common.widget.recyclerview.LinearLayoutManagerWrapper
import com.ralvovio.common.widget.recyclerview.adapter.AdapterPlus
import com.ralvovio.demo.AppConfig
import com.ralvovio.demo.DebugLog
import com.ralvovio.demo.R
import com.ralvovio.demo.SignInStatus
import com.ralvovio.demo.SpacingItemDecoration
import com.ralvovio.demo.ActivityLauncher
import com.ralvovio.demo.widget.plus.PlusDefaultRecyclerView
import com.ralvovio.presentation.bean.Plan
import com.ralvovio.presentation.remote.RemoteConfig
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.pay.PlanListViewModel

class MainStorePageFragment : ParentFragment() {

    companion object {

        fun newInstance() = MainStorePageFragment().apply {
            arguments = Bundle()
        }

    }

    /**
     * Filled lazily by getCachedView and emptied in onDestroyView, so entries only ever point into
     * the current view hierarchy.
     */
    val viewCache = mutableMapOf<Int, View>()

    private lateinit var adapter: ItemAdapter
    private lateinit var planListViewModel: PlanListViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_main_store_v2b, container, false)
    }

    //------------------------------------------------------------------------
    // overrides - activity dispatch
    //------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with unregister in onDestroy, so the subscription spans the fragment's lifetime
        // rather than its view's.
        RxBus.get().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        RxBus.get().unregister(this)
    }

    //------------------------------------------------------------------------
    // override - fragment dispatch
    //------------------------------------------------------------------------

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (getCachedView(R.id.recycler) as PlusDefaultRecyclerView).setLayoutManager(LinearLayoutManagerWrapper(context))
        (getCachedView(R.id.recycler) as PlusDefaultRecyclerView).setLoadMoreEnabled(false)
        adapter = ItemAdapter(context!!)
        (getCachedView(R.id.recycler) as PlusDefaultRecyclerView).setAdapter(adapter)

        (getCachedView(R.id.recycler) as PlusDefaultRecyclerView).setOnRefreshListener {
            (getCachedView(R.id.recycler) as PlusDefaultRecyclerView).setState(LoadState.Refresh)
            // The Refresh state is set before the request, and the outcome comes back through the
            // observer registered below, not here.
            planListViewModel.list()
        }
        (getCachedView(R.id.recycler) as PlusDefaultRecyclerView).setOnErrorListener {
            (getCachedView(R.id.recycler) as PlusDefaultRecyclerView).setState(LoadState.Get)
            // An error retry goes back to the Get state, matching the initial load in loadPlans.
            planListViewModel.list()
        }
        // The let skips the decoration if context or resources is null. The second spacing equals
        // sizeMargin for the default status bar style; otherwise sizeMarginStatusBar is added to
        // it, for example 16 px plus 24 px gives 40 px.
        context?.resources?.getDimensionPixelOffset(R.dimen.sizeMargin)?.let {
            (getCachedView(R.id.recycler) as PlusDefaultRecyclerView).recycler.addItemDecoration(
                SpacingItemDecoration(
                    it,
                    if (AppConfig.statusBarStyle == AppConfig.defaultStatusBarStyle) it else context!!.resources.getDimensionPixelOffset(R.dimen.sizeMarginStatusBar) + it,
                    it
                )
            )
        }
        // The view model is scoped to the fragment, so it outlives view recreation. Observing with
        // viewLifecycleOwner drops the observer with each view and re-adds it on the next
        // onViewCreated.
        planListViewModel = ViewModelProviders.of(this).get(PlanListViewModel::class.java)
        planListViewModel.observerData(viewLifecycleOwner, Observer {
            when (it) {
                is Resource.Success -> {
                    // A null or empty list counts as empty. Otherwise the adapter is cleared
                    // before setData, so repeated refreshes replace rows instead of appending
                    // them.
                    val data = it.data
                    (data != null && data.isNotEmpty()).let { success ->
                        if (!success) {
                            (getCachedView(R.id.recycler) as PlusDefaultRecyclerView).showEmpty()
                        } else {
                            (getCachedView(R.id.recycler) as PlusDefaultRecyclerView).showSuccess()
                            adapter.clear()
                            adapter.setData(data, false)
                        }
                    }
                }
                is Resource.Failure -> (getCachedView(R.id.recycler) as PlusDefaultRecyclerView).showFailure()
                else -> DebugLog.log("when - else empty")
            }
        })

        // Must run after planListViewModel is assigned, because it calls list() on it.
        loadPlans()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Emptying the cache after the view is destroyed keeps the next onViewCreated from reusing
        // old views.
        clearViewCache()
    }

    //------------------------------------------------------------------------
    // api
    //------------------------------------------------------------------------

    override fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * Returns the cached view, or looks the id up in the current root and caches a hit. A null
     * result is not cached, so an id that is not found is looked up again on every call.
     */
    fun getCachedView(id: Int): View? {
        return viewCache[id] ?: (view?.findViewById<View?>(id))?.also {
            viewCache[id] = it
        }
    }

    //------------------------------------------------------------------------
    // logic
    //------------------------------------------------------------------------

    @Subscribe(tags = [Tag("sign_in_status_changed")], thread = EventThread.MAIN_THREAD)
    fun onSignStatusChanged(status: SignInStatus) {
        // Only the User status triggers a reload; any other status leaves the list as it is.
        if (status == SignInStatus.User) {
            planListViewModel.list()
        }
    }

    class ItemAdapter(context: Context) : AdapterPlus<Plan>(context) {

        override fun onCreateViewHolder(
            group: ViewGroup?,
            viewType: Int,
            inflater: LayoutInflater?
        ): com.ralvovio.common.widget.recyclerview.adapter.BaseViewHolder<Plan> {
            return ViewHolder(inflate(R.layout.item_store_plan, group))
        }

        class ViewHolder(view: View) : com.ralvovio.common.widget.recyclerview.adapter.BaseViewHolder<Plan>(view) {

            /**
             * Each holder owns one nested adapter and reuses it for every plan it binds.
             */
            private val contentAdapter = ContentAdapter(getContext())

            init {
                // getData() is read when the button is clicked, so the order screen receives the
                // plan bound at that moment, not the one present when the holder was created.
                itemView.findViewById<Button>(R.id.btnPurchase).setOnClickListener {
                    ActivityLauncher.start(
                        getContext(),
                        OrderActivity::class.java,
                        "data" to getData()
                    )
                }
                itemView.findViewById<RecyclerView>(R.id.recyclerContent).let {
                    it.layoutManager = LinearLayoutManager(getContext())
                    it.adapter = contentAdapter
                    it.addItemDecoration(SpacingItemDecoration(getContext().resources.getDimensionPixelSize(R.dimen.size_5)))
                }
                // Visibility is decided once per holder, when it is created, from
                // RemoteConfig.target: the value 5 hides the group, and every other value shows
                // it.
                itemView.findViewById<Group>(R.id.groupInfoBottom).let {
                    val target = RemoteConfig.target
                    it.visibility = when (target) {
                        5 -> View.GONE
                        else -> View.VISIBLE
                    }
                }
            }

            /**
             * String templates render a null content field as the text null, whereas the getString
             * calls below fall back to "0".
             */
            override fun bind(position: Int, data: Plan) {
                itemView.findViewById<TextView>(R.id.textName).text = data.name
                itemView.findViewById<TextView>(R.id.textPrice).text =
                    "￥${data.price} (${getContext().getString(R.string.shop_plan_include_format, data.content?.bandwidth, data.content?.levelExpire)})"
                itemView.findViewById<TextView>(R.id.textLevel).text =
                    "Lv.${data.content?.level}"
                itemView.findViewById<TextView>(R.id.textClient).text =
                    data.content?.connector
                itemView.findViewById<TextView>(R.id.textSpeed).text =
                    "${data.content?.speedLimited}Mbps"

                itemView.findViewById<TextView>(R.id.textAccountValid).text =
                    getContext().getString(
                        R.string.shop_plan_config_account_valid_format,
                        data.content?.levelExpire ?: "0"
                    )
                itemView.findViewById<TextView>(R.id.textResetCycle).text =
                    getContext().getString(
                        R.string.shop_plan_config_account_valid_format,
                        data.content?.reset ?: "0"
                    )
                itemView.findViewById<TextView>(R.id.textResetFreq).text =
                    getContext().getString(
                        R.string.shop_plan_include_format,
                        data.content?.resetValue ?: "0",
                        data.content?.resetExpire ?: "0"
                    )

                contentAdapter.clear()
                // Each semicolon-separated piece becomes one nested row, so "a;b" gives two rows
                // and an empty string gives one empty row. A null content or contentExtra passes
                // null to setData.
                contentAdapter.setData(data.content?.contentExtra?.split(";"), false)
            }

        }

    }

    private fun loadPlans() {
        (getCachedView(R.id.recycler) as PlusDefaultRecyclerView).setState(LoadState.Get)
        planListViewModel.list()
    }

}
