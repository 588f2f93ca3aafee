/*
 * A compound view inflated from view_plus_recycler that wraps a RecyclerView in a
 * SwipeRefreshLayout, beside empty, error and loading views. Callers set the adapter and layout
 * manager through it and register refresh and retry callbacks. They then switch what is visible
 * with setState or the show methods. Every switch except a refresh goes through show, which keeps
 * exactly one of the four views visible and stops the pull indicator.
 */
package com.ralvovio.demo.widget.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralvovio.common.widget.plus.LoadState;
import com.ralvovio.demo.R;

/**
 * A pull-to-refresh list that shows one of: the list, an empty text, an error text (a tap
 * retries) or a loading bar.
 */
public class PlusDefaultRecyclerView extends FrameLayout {
    private final SwipeRefreshLayout swipeRefresh;
    private final RecyclerView recycler;
    private final View textEmpty;
    private final View textError;
    private final View progressLoading;
    // No screen pages its list, so the flag is only kept for the screens that set it.
    private boolean loadMoreEnabled = true;

    public PlusDefaultRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_plus_recycler, this);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        recycler = findViewById(R.id.recyclerView);
        textEmpty = findViewById(R.id.textEmpty);
        textError = findViewById(R.id.textError);
        progressLoading = findViewById(R.id.progressLoading);
        // The pull starts a refresh only when the list is at its top.
        swipeRefresh.setOnChildScrollUpCallback((parent, child) -> recycler.canScrollVertically(-1));
    }

    public RecyclerView getRecycler() { return recycler; }

    public RecyclerView.LayoutManager getLayoutManager() { return recycler.getLayoutManager(); }

    public void setLayoutManager(RecyclerView.LayoutManager manager) { recycler.setLayoutManager(manager); }

    public RecyclerView.Adapter<?> getAdapter() { return recycler.getAdapter(); }

    public void setAdapter(RecyclerView.Adapter<?> adapter) { recycler.setAdapter(adapter); }

    public boolean isLoadMoreEnabled() { return loadMoreEnabled; }

    public void setLoadMoreEnabled(boolean enabled) { loadMoreEnabled = enabled; }

    /**
     * The method reference evaluates listener now, so a null listener throws here rather than on
     * refresh.
     */
    public void setOnRefreshListener(Runnable listener) { swipeRefresh.setOnRefreshListener(listener::run); }

    /**
     * Here listener is read only when the error text is tapped, so a null one throws on the first
     * tap.
     */
    public void setOnErrorListener(Runnable listener) { textError.setOnClickListener(v -> listener.run()); }

    // Refresh spins the pull indicator over what is shown; Get shows the loading bar alone.
    public void setState(LoadState state) {
        // Any state other than Refresh takes the else branch, so a state besides Get also shows
        // the loading bar.
        if (state == LoadState.Refresh) swipeRefresh.setRefreshing(true); else show(progressLoading);
    }

    public void showSuccess() { show(recycler); }

    public void showEmpty() { show(textEmpty); }

    public void showFailure() { show(textError); }

    private void show(View shown) {
        // Stopping the pull indicator first means that a showSuccess, showEmpty or showFailure
        // after a Refresh also ends its spinner.
        swipeRefresh.setRefreshing(false);
        for (View v : new View[] {recycler, textEmpty, textError, progressLoading}) {
            v.setVisibility(v == shown ? VISIBLE : GONE);
        }
    }
}
