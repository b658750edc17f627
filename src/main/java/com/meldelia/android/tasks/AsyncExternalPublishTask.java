package com.meldelia.android.tasks;

import android.app.Activity;
import android.os.Bundle;

import com.meldelia.android.models.Attempt;

import java.lang.ref.WeakReference;

/**
 * A convenience abstraction of {@link AsyncApiTask} which encapsulates most
 * common usage patterns where an {@code Activity} wishes to publish a thing to
 * an external service.
 * 
 * @param <ExternalPublisherActivity> the {@code Activity} subclass.
 * @param <SpecificPublisher> any interface which the implementation of this
 *        class will implement.
 */
public abstract class AsyncExternalPublishTask<ExternalPublisherActivity extends Activity, SpecificPublisher extends AsyncExternalPublishTask.ExternalPublisher>
                extends WeakAsyncApiTask<Long, String, Attempt, ExternalPublisherActivity> {
    /**
     * Something which can publish stuff, what a surprise (but it is specific to
     * whatever external service is being published to).
     */
    public interface ExternalPublisher {
        /**
         * Called on the target of an external publishing task, so that the
         * caller can do whatever it needs to so that "publish to [something]"
         * is disabled.  Called from the UI thread.
         */
        void disablePublishing();
    }
    
    /**
     * A weak reference to the object which can publish stuff, so that this
     * task does not keep it from being collected.
     */
    private final WeakReference<SpecificPublisher> mTargetPublisher;
    
    /**
     * Initializes a {@link AsyncApiTask} which should publish something
     * externally.
     * 
     * @param externalPublisherActivity the activity which will be set as target
     *        and presented to the user, and which the user will use as the
     *        context prompting and requesting authentication and permission to
     *        publish externally.
     * @param publisher the object which will publish stuff.
     */
    public AsyncExternalPublishTask(final ExternalPublisherActivity externalPublisherActivity,
                    final SpecificPublisher publisher) {
        super(externalPublisherActivity);
        // Held weakly so a pending publish does not keep the publisher from being collected; every
        // later use reads it through get(), which returns null once it is gone.
        mTargetPublisher = new WeakReference<SpecificPublisher>(publisher);
    }
    
    /**
     * Initializes a {@link AsyncApiTask} which should publish something
     * externally.
     * 
     * @param externalPublisherActivity the activity which will be set as target
     *        and presented to the user, and which the user will use as the
     *        context prompting and requesting authentication and permission to
     *        publish externally.
     * @param publisher the object which will publish stuff.
     * @param savedAuthDelegateState {@link Bundle} from which the
     *        {@link AsyncApiTask} should restore any
     *        {@link ExternalAuthDelegate} state in the event that it was
     *        destroyed and recreated (typically by {@code Activity} rotation).
     */
    public AsyncExternalPublishTask(final ExternalPublisherActivity externalPublisherActivity,
                    final SpecificPublisher publisher, final Bundle savedAuthDelegateState) {
        super(externalPublisherActivity, savedAuthDelegateState);
        mTargetPublisher = new WeakReference<SpecificPublisher>(publisher);
    }
    
    /**
     * Callback used to replay the last API call attempted with the target
     * publisher.
     * 
     * @param externalPublisherActivity the target
     *        {@link AsyncExternalPublishTask} activity.
     * @param publisher the target {@code SpecificPublisher}.
     * @param params the parameters originally passed to the task.
     */
    protected abstract void executeAgain(ExternalPublisherActivity externalPublisherActivity,
                    final SpecificPublisher publisher, final Long... params);
    
    @Override
    public final void executeAgain(final ExternalPublisherActivity externalPublisherActivity,
                    final Long... params) {
        // The publisher is read at replay time, so the subclass gets whatever the weak reference
        // holds now, possibly null.
        executeAgain(externalPublisherActivity, mTargetPublisher.get(), params);
    }
    
    @Override
    public final void onExternalAuthCancel() {
        // Read once into a local so the reference cannot be cleared between the null check and the
        // call.
        final SpecificPublisher targetPublisher = mTargetPublisher.get();
        
        // Cancelling auth counts as a failed publish; nothing is reported if the publisher has
        // been collected.
        if (targetPublisher != null) {
            onExternalPublishFail(targetPublisher);
        }
    }
    
    @Override
    public final void onExternalAuthError(final Throwable throwable) {
        // Handled exactly like cancellation: the throwable is not passed on, so the publisher only
        // learns that publishing failed.
        final SpecificPublisher targetPublisher = mTargetPublisher.get();
        
        if (targetPublisher != null) {
            onExternalPublishFail(targetPublisher);
        }
    }
    
    /**
     * Called when a publishing task attempt fails (regardless of the source of
     * the failure). Called from the UI thread.
     * 
     * @param publisher the target {@code SpecificPublisher}.
     */
    protected abstract void onExternalPublishFail(final SpecificPublisher publisher);
    
    /**
     * Called before publishing begins, right after publishing has been
     * disabled on the target. Called from the UI thread.
     * 
     * @param targetPublisher the target {@code SpecificPublisher}.
     */
    protected abstract void onPreparePublish(SpecificPublisher targetPublisher);
    
    /**
     * Callback triggered when the external publish attempt was successful.
     * Everything which needs to be done when
     * {@link AsyncApiTask#handleResult(android.app.Activity, Object)} is
     * triggered is in here.
     * 
     * @param targetPublisher the target {@code SpecificPublisher}.
     * @param result the extracted {@link Attempt} to publish.
     */
    protected abstract void onSuccessfulExternalPublish(SpecificPublisher targetPublisher,
                    Attempt result);
    
    @Override
    protected final void afterError(final ExternalPublisherActivity externalPublisherActivity) {
        // API errors reach the same failure callback as auth cancel and auth error, so subclasses
        // see one failure path; as there, a collected publisher is not told.
        final SpecificPublisher targetPublisher = mTargetPublisher.get();
        if (targetPublisher != null) {
            onExternalPublishFail(targetPublisher);
        }
    }
    
    @Override
    protected final void handleResult(final ExternalPublisherActivity externalPublisherActivity,
                    final Attempt result) {
        // Success is forwarded with the publisher, not the activity; subclasses never get the
        // activity here, nor a collected publisher.
        final SpecificPublisher targetPublisher = mTargetPublisher.get();
        if (targetPublisher != null) {
            onSuccessfulExternalPublish(targetPublisher, result);
        }
    }
    
    @Override
    protected final void onPreExecute() {
        // Base setup runs before the publisher is touched.
        super.onPreExecute();
        final SpecificPublisher targetPublisher = mTargetPublisher.get();
        
        // Order matters: publishing is disabled on the target before onPreparePublish, as that
        // callback's contract states. A collected publisher has nothing left to prepare.
        if (targetPublisher != null) {
            targetPublisher.disablePublishing();
            onPreparePublish(targetPublisher);
        }
    }
}
