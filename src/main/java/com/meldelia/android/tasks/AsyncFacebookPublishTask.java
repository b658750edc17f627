package com.meldelia.android.tasks;

import android.app.Activity;
import android.os.Bundle;

import com.meldelia.android.models.Attempt;
import com.meldelia.android.resources.AttemptResource;

/**
 * {@link AsyncExternalPublishTask} specialized for publishing to Facebook (and
 * as such takes a type parameter which must be a {@link FacebookPublisher}).
 * <p />
 * Note: this class is for publishing a check-in that has already been made.
 * 
 * @param <FacebookActivity> the {@code Activity} to act as the target.
 */
public class AsyncFacebookPublishTask<FacebookActivity extends Activity> extends
                AsyncExternalPublishTask<FacebookActivity, AsyncFacebookPublishTask.FacebookPublisher> {
    
    /**
     * Something which publishes to Facebook.
     */
    public interface FacebookPublisher extends AsyncExternalPublishTask.ExternalPublisher {
        /**
         * Called on the target when Facebook publishing fails.  Called from the
         * UI thread.
         */
        void onFacebookPublishFail();
        
        /**
         * Callback indicating that Facebook publishing is about to begin.
         */
        void onPrepareFacebookPublish();
        
        /**
         * Callback indicating that {@link Attempt} publishing to Facebook was
         * successful.
         * 
         * @param result the {@link Attempt} which was just published to
         *        Facebook.
         */
        void onSuccessfulFacebookPublish(Attempt result);
    }
    
    /**
     * Initializes an {@link AsyncApiTask} which will perform a background
     * publish.
     * 
     * @param publishingActivity the {@link Activity} which will be the target
     *        of the {@link AsyncApiTask}.
     * @param publisher the {@link FacebookPublisher} which the method will
     *        respond to.
     */
    public AsyncFacebookPublishTask(final FacebookActivity publishingActivity,
                    final FacebookPublisher publisher) {
        super(publishingActivity, publisher);
    }
    
    /**
     * Constructor which restores the auth delegate state and remembers the
     * attempt id, so the publish can be retried using
     * {@link #executeAgain(Activity, Long...)}.
     * 
     * @param publishingActivity the {@link Activity} which will be the target
     *        of the {@link AsyncApiTask}.
     * @param publisher the {@link FacebookPublisher} which the method will
     *        respond to.
     * @param savedAuthDelegateState {@code Bundle} from which the auth
     *        delegate should try to restore its state.
     * @param attemptId the id of the {@link Attempt} which is being published
     *        externally.
     */
    public AsyncFacebookPublishTask(final FacebookActivity publishingActivity,
                    final FacebookPublisher publisher, final Bundle savedAuthDelegateState,
                    final Long attemptId) {
        super(publishingActivity, publisher, savedAuthDelegateState);
        // Stored as a one-element array so that a retry through executeAgain publishes this same
        // attempt, even though execute has not run on this instance.
        mParams = new Long[] {
            attemptId
        };
    }
    
    @Override
    public final void executeAgain(final FacebookActivity facebookPublishingActivity,
                    final FacebookPublisher publisher, final Long... params) {
        // A new task is built because an AsyncTask can be executed only once; the two-argument
        // constructor is used, so no saved delegate state carries over.
        new AsyncFacebookPublishTask<FacebookActivity>(facebookPublishingActivity, publisher)
                        .execute(params);
    }
    
    @Override
    protected final Attempt doApiCall(final FacebookActivity targetActivity, final Long... params) {
        // Only params[0], the attempt id, is used; any further values are ignored and an empty
        // array throws here.
        return new AttemptResource(targetActivity).facebookPublish(params[0]);
    }
    
    @Override
    protected final void onExternalPublishFail(final FacebookPublisher publisher) {
        // The generic failure callback maps onto the Facebook-specific one.
        publisher.onFacebookPublishFail();
    }
    
    @Override
    protected final void onSuccessfulExternalPublish(final FacebookPublisher publisher,
                    final Attempt result) {
        publisher.onSuccessfulFacebookPublish(result);
    }
    
    @Override
    protected final void onPreparePublish(final FacebookPublisher publisher) {
        publisher.onPrepareFacebookPublish();
    }
}
