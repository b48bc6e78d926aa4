package com.lorretia.trades.list

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Subclasses supply the paging state. onScrolled runs on every scroll event, so isLoading must
 * turn true once loadMore starts, or requests repeat.
 */
abstract class EndlessScrollListener(private var layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {

    private val visibleThreshold = 20

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

            val firstVisibleItem: Int = layoutManager.findFirstVisibleItemPosition()
            val lastVisibleItem: Int = layoutManager.findLastVisibleItemPosition()
            // Request the next page unless one is already loading or the end was reached
            if (!isLoading() && !isLastPage()) {
                // Both conditions must hold. With firstVisibleItem 19 nothing loads, and with 20
                // it does.
                if (lastVisibleItem >= 0 && firstVisibleItem >= visibleThreshold) {
                    loadMore()
                }
            }
    }

    abstract fun isLastPage(): Boolean
    abstract fun isLoading(): Boolean
    protected abstract fun loadMore()
}
