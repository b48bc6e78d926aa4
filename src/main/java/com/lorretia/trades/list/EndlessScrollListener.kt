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

            val lastVisibleItem: Int = layoutManager.findLastVisibleItemPosition()
            // Request the next page unless one is already loading or the end was reached
            if (!isLoading() && !isLastPage()) {
                // Loads once the last visible row is within visibleThreshold rows of the end; of 100
                // rows, showing row 79 loads nothing and row 80 loads.
                if (lastVisibleItem >= 0 && lastVisibleItem + visibleThreshold >= layoutManager.itemCount) {
                    loadMore()
                }
            }
    }

    abstract fun isLastPage(): Boolean
    abstract fun isLoading(): Boolean
    protected abstract fun loadMore()
}
