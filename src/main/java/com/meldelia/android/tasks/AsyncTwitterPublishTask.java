package com.meldelia.android.tasks;

import android.app.Activity;

import com.meldelia.android.models.Attempt;
import com.meldelia.android.resources.AttemptResource;

/**
 * {@link AsyncExternalPublishTask} specialized for publishing to Twitter (and
 * as such takes a type parameter which must be a {@link TwitterPublisher}).
 * <p />
 * Note: this class is for publishing a check-in that has already been made.
 * 
 * @param <TwitterActivity> the {@link Activity} subclass which will act as the
 *        target.
 */
public class AsyncTwitterPublishTask<TwitterActivity extends Activity>
                extends AsyncExternalPublishTask<TwitterActivity, AsyncTwitterPublishTask.TwitterPublisher> {
    
    /**
     * Something which publishes to Twitter.
     */
    public interface TwitterPublisher extends AsyncExternalPublishTask.ExternalPublisher {
        /**
         * Prepares the {@link TwitterPublisher} for Twitter publishing.
         */
        void onPrepareTwitterPublish();
        
        /**
         * Callback indicating that the {@link Attempt} was published to
         * Twitter successfully.
         * 
         * @param result the {@link Attempt} which should be marked as published
         *        successfully.
         */
        void onSuccessfulTwitterPublish(Attempt result);
        
        /**
         * Callback which should update the UI to show that the Twitter publish
         * has failed.
         */
        void onTwitterPublishFail();
    }
    
    /**
     * Initializes an {@link AsyncApiTask} which will perform a background
     * Twitter publish.
     * 
     * @param publishingActivity the {@link Activity} which will be the target
     *        of the {@link AsyncApiTask}.
     * @param publisher the {@link TwitterPublisher} which the method will
     *        respond to.
     */
    public AsyncTwitterPublishTask(final TwitterActivity publishingActivity,
                    final TwitterPublisher publisher) {
        // The only constructor takes no saved delegate state and leaves the params unset, unlike
        // AsyncFacebookPublishTask.
        super(publishingActivity, publisher);
    }
    
    @Override
    public final void executeAgain(final TwitterActivity twitterPublishingActivity,
                    final TwitterPublisher publisher, final Long... params) {
        // A new task is built because an AsyncTask can be executed only once.
        new AsyncTwitterPublishTask<TwitterActivity>(twitterPublishingActivity, publisher)
                        .execute(params);
    }
    
    @Override
    protected final Attempt doApiCall(final TwitterActivity targetActivity, final Long... params) {
        // Only params[0], the attempt id, is used; any further values are ignored and an empty
        // array throws here.
        return new AttemptResource(targetActivity).twitterPublish(params[0]);
    }
    
    @Override
    protected final void onExternalPublishFail(final TwitterPublisher publisher) {
        // The generic failure callback maps onto the Twitter-specific one.
        publisher.onTwitterPublishFail();
    }
    
    @Override
    protected final void onSuccessfulExternalPublish(final TwitterPublisher publisher,
                    final Attempt result) {
        publisher.onSuccessfulTwitterPublish(result);
    }
    
    @Override
    protected final void onPreparePublish(final TwitterPublisher publisher) {
        publisher.onPrepareTwitterPublish();
    }
}
