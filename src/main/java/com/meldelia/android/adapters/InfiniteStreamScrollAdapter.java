package com.meldelia.android.adapters;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.meldelia.android.models.StreamItem;
import com.meldelia.android.tasks.WeakAsyncApiTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Specific implementation of the {@link InfiniteScrollAdapter} for stream
 * items, handling the network API call and any API-specific error handling.
 * 
 * @param <Loader> {@link Activity} implementing {@link StreamLoader}.
 */
public final class InfiniteStreamScrollAdapter<Loader extends Activity
        & InfiniteStreamScrollAdapter.StreamLoader<StreamItem>>
        extends InfiniteScrollAdapter<StreamItem> {

    /**
     * Default time between load attempts for a quick error.
     */
    public static final long QUICK_ERROR_RETRY_DELAY_MILLIS = 5L * 1000L;

    /**
     * If a paging call fails within this many milliseconds, paging is
     * retried after a delay.
     */
    public static final long QUICK_ERROR_THRESHOLD_MILLIS = 5L * 1000L;

    /**
     * The {@link String} used for debugging within this
     * {@link InfiniteStreamScrollAdapter}.
     */
    protected static final String TAG = InfiniteStreamScrollAdapter.class
            .getName();

    /**
     * The specific {@link Loader} which loads the content.
     */
    private final Loader mLoader;

    /**
     * {@link AsyncTask} which asynchronously loads more posts.
     * 
     * @param <Loader> {@link StreamLoader} to use for loading posts.
     */
    private static final class AsyncPageStreamItemsTask<Loader extends Activity
            & StreamLoader<StreamItem>> extends
            WeakAsyncApiTask<String, Void, ArrayList<StreamItem>, Loader> {
        /**
         * The {@link WeakReference} used to store the adapter.
         */
        private final WeakReference<InfiniteStreamScrollAdapter<Loader>>
                mAdapterRef;

        /**
         * Was the paging call to the API a particularly quick error? It is
         * considered quick if the call returned within
         * {@link InfiniteStreamScrollAdapter#QUICK_ERROR_THRESHOLD_MILLIS};
         * further attempts are then delayed.
         */
        private boolean mWasQuickError = true;

        /**
         * Creates a new {@link AsyncPageStreamItemsTask} task with the given
         * parent {@link Activity parent} and {@link InfiniteStreamScrollAdapter
         * adapter}.
         * 
         * @param parent {@link Activity} using to load posts
         * @param adapter {@link InfiniteStreamScrollAdapter} whose content this
         *        task is loading
         */
        public AsyncPageStreamItemsTask(final Loader parent,
                final InfiniteStreamScrollAdapter<Loader> adapter) {
            super(parent);
            mAdapterRef = new WeakReference<InfiniteStreamScrollAdapter<Loader>>(
                    adapter);
        }

        @Override
        protected ArrayList<StreamItem> doApiCall(final Loader loader,
                final String[] pageFlags) {
            // uptimeMillis is monotonic, so changes to the wall clock cannot distort the
            // measurement.
            final long before = SystemClock.uptimeMillis();
            try {
                return loader.loadMoreItems(pageFlags[0]);
            } finally {
                // Measured for a call that throws too. Example: a call that fails after 1200 ms is
                // quick, and retry waits 5000 ms. A failure after 7000 ms is retried on the next
                // footer draw.
                mWasQuickError = SystemClock.uptimeMillis() - before < QUICK_ERROR_THRESHOLD_MILLIS;
            }
        }

        @Override
        protected void afterErrorDialogDismissed(final Loader loader) {
            super.afterErrorDialogDismissed(loader);

            final InfiniteStreamScrollAdapter<Loader> adapter = mAdapterRef
                    .get();

            if (adapter != null) {
                // setError clears mLoading first. For a quick error, the delay task then sets it
                // again until the wait ends.
                adapter.setError();
                if (mWasQuickError) {
                    adapter.setDelay(QUICK_ERROR_RETRY_DELAY_MILLIS);
                }
            }
        }

        @Override
        protected void handleResult(final Loader loader,
                final ArrayList<StreamItem> results) {
            final InfiniteStreamScrollAdapter<Loader> adapter = mAdapterRef
                    .get();

            if (adapter != null) {
                // An empty page is treated as the end of the stream.
                if (results.size() == 0) {
                    adapter.setOutOfPages();
                } else {
                    // The last item's timestamp becomes the next page flag. With 3 results, it is
                    // results.get(2).timestamp.
                    final String nextPageFlag = results.get(results.size() - 1).timestamp;
                    adapter.addItems(results, nextPageFlag);
                }
            }
        }
    }

    /**
     * {@link AsyncTask} used for waiting of the page operation.
     */
    protected final class AsyncDelayReloadTask extends
            AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(final Long... delays) {
            try {
                Thread.sleep(delays[0]);
            } catch (InterruptedException e) {
                // An interrupt only shortens the wait. onPostExecute still runs and re-enables
                // paging.
                Log.e(TAG, "Error waiting on paging after quick-error", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);

            // setError clears mLoading and notifies, so the redrawn footer requests the page
            // again.
            InfiniteStreamScrollAdapter.this.setError();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Keeps mLoading true during the wait, so the footer cannot start a request early.
            InfiniteStreamScrollAdapter.this.setLoading();
        }

    }

    /**
     * This interface shall be implemented by classes which load more stream
     * items using AsyncTasks.
     * 
     * @param <Model> The model type for this stream loader.
     */
    public interface StreamLoader<Model> {
        /**
         * Load more posts on the current stream.
         * 
         * @param pageFlag last page-flag delivered.
         * @return models delivered by this stream call.
         */
        public ArrayList<Model> loadMoreItems(String pageFlag);
    }

    /**
     * Construct a new {@link InfiniteStreamScrollAdapter}.
     * 
     * @param activity the parent activity.
     * @param items the {@link StreamItem} objects.
     * @param loadingRowLayoutId the loading row layout id to use.
     * @param pageFlag the initial page flag.
     */
    public InfiniteStreamScrollAdapter(final Loader activity,
            final ArrayAdapter<StreamItem> items,
            final int loadingRowLayoutId, final String pageFlag) {
        super(items, loadingRowLayoutId, pageFlag);
        mLoader = activity;
    }

    /**
     * Fetch more stream items. Called when necessary within the
     * {@link InfiniteScrollAdapter} superclass.
     */
    @Override
    public void getMoreItems(final String pageFlag) {
        // The page flag is passed as the task's single parameter and read back as pageFlags[0].
        new AsyncPageStreamItemsTask<Loader>(mLoader, this).execute(pageFlag);
    }

    /**
     * Set a delay for the next pagination.
     * 
     * @param delay the delay in milliseconds.
     */
    public void setDelay(final long delay) {
        new AsyncDelayReloadTask().execute(delay);
    }
}
