/*
 * Calls loadNextPage when a downward scroll brings the last visible item within 50 items of the
 * total count, at most once per page index derived from that position. Subclasses supply the total
 * count and the page size, and reset() re-arms the listener for a new list.
 */
package mediabrowser;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private final LinearLayoutManager layoutManager;
    private volatile int lastRequestedPage = 0;


    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (dy <= 0) return;

        int lastScannedPosition = layoutManager.findLastVisibleItemPosition();
        // getItemsPerPage must be non-zero. Example with 200 per page: last visible position 349
        // gives (349+1)/200 = 1; a total of 380 leaves 31 ≤ 50, so the page index is set to 1 and
        // one load runs.
        if (lastRequestedPage >= (lastScannedPosition + 1) / getItemsPerPage()) return;

        if ((getTotalItemCount() - lastScannedPosition) <= 50) {
            lastRequestedPage = (lastScannedPosition + 1) / getItemsPerPage();
            loadNextPage();
        }
    }

    public void reset() {
        lastRequestedPage = 0;
    }

    public abstract void loadNextPage();

    public abstract int getTotalItemCount();

    public abstract int getItemsPerPage();
}
