/*
 * Shows one stream item's visit as a list: the visit row, a +1 row, a divider, then its comments,
 * with a comment box below the list. onCreate either reads a serialized StreamItem from the
 * launching intent or fetches it by visit id, and populateViews builds the list from whichever
 * arrives. Publishing a comment or toggling +1 hides the button and shows a spinner, runs a task,
 * then calls onSuccessfulComment or onSuccessfulPlusOneChange; on error, enableComments or
 * enablePlusOnes restore the controls. mVisit is shared state: populateViews sets it, the +1 task
 * changes it, and the comment task reads its id.
 */
package com.meldelia.android.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.meldelia.android.adapters.CommentsAdapter;
import com.meldelia.android.models.Comment;
import com.meldelia.android.models.StreamItem;
import com.meldelia.android.models.Visit;
import com.meldelia.android.resources.CommentResource;
import com.meldelia.android.resources.PlusOneResource;
import com.meldelia.android.resources.StreamItemResource;
import com.meldelia.android.tasks.AsyncLoadingLayoutApiTask;
import com.meldelia.android.tasks.WeakAsyncApiTask;
import com.meldelia.android.views.VisitRow;

/**
 * Displays a single stream item with a list of comments underneath.
 * 
 */
public final class StreamItemDetailsActivity extends AnalyticsBetterThumbnailActivity implements
        TextView.OnEditorActionListener, View.OnFocusChangeListener {
    /**
     * Comment text box, bound in onCreate; it is disabled while a comment is posting and cleared
     * after each successful post.
     */
    private EditText mCommentEntry;

    /**
     * Adapter over the visit's comment list; onSuccessfulComment appends new comments to it.
     */
    private CommentsAdapter mCommentsAdapter;

    private Button mPlusOneButton;

    /**
     * Row holding the +1 message and button, inflated in populateViews and refreshed by
     * setupPlusOneRow.
     */
    private LinearLayout mPlusOneRow;

    /**
     * Visit being shown, taken from the stream item's source; the +1 task changes it in place and
     * onSuccessfulPlusOneChange stores the returned visit.
     */
    protected Visit mVisit;

    /**
     * Enable the layout for comments.
     */
    public void enableComments() {
        // Undoes onCommentPublishClicked: re-enables typing, hides the spinner and shows the
        // publish button again. It runs after a successful post and after an error dialog is
        // dismissed.
        mCommentEntry.setEnabled(true);
        findViewById(R.id.comment_publish_loading).setVisibility(View.GONE);
        findViewById(R.id.comment_publish).setVisibility(View.VISIBLE);
    }

    /**
     * Enables the +1 button.
     */
    public void enablePlusOnes() {
        // Hides the spinner and shows the button that onPlusOneClicked hid.
        mPlusOneRow.findViewById(R.id.plus_one_loading).setVisibility(View.GONE);
        mPlusOneButton.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the comment text box.
     * 
     * @param v
     *            The clear button.
     */
    public void onCommentClearClicked(final View v) {
        mCommentEntry.setText("");
    }

    /**
     * Creates a new comment.
     *
     * @param v
     *            The publish button.
     */
    public void onCommentPublishClicked(final View v) {
        // The box is disabled and the button hidden so the same text cannot be sent twice while
        // the task runs.
        mCommentEntry.setEnabled(false);
        v.setVisibility(View.GONE);
        findViewById(R.id.comment_publish_loading).setVisibility(View.VISIBLE);
        new AsyncPostCommentTask(this).execute(mCommentEntry.getText().toString());
    }

    /**
     * Publishes a comment if the "go" button is clicked on the keyboard.
     * 
     * @param view
     *            The EditText comment box.
     * @param actionId
     *            The editor action that triggered this call.
     * @param event
     *            The key event causing the callback.
     */
    @Override
    public boolean onEditorAction(final TextView view, final int actionId,
            final KeyEvent event) {
        // A null event means a soft-keyboard action; with a hardware key, only ACTION_DOWN
        // publishes, so the matching key-up does not post a second time.
        boolean handled = false;
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
            onCommentPublishClicked(findViewById(R.id.comment_publish));
            handled = true;
        }
        return handled;
    }

    /**
     * Displays buttons underneath the comment box when it is focused.
     *
     * @param view
     *            The EditText comment view.
     * @param focused
     *            true if the EditText view gained focus, false if it lost focus.
     */
    @Override
    public void onFocusChange(final View view, final boolean focused) {
        // The listener removes itself after the first focus, so the comment buttons are shown once
        // and stay visible when focus later leaves the box.
        if (focused) {
            ((Activity) view.getContext()).findViewById(R.id.comment_buttons).setVisibility(
                    View.VISIBLE);
            ((EditText) view).setOnFocusChangeListener(null);
        }
    }

    /**
     * Either adds or removes a plus one to the checkin.
     *
     * @param v
     *            The plus one button.
     */
    public void onPlusOneClicked(final View v) {
        v.setVisibility(View.GONE);
        findViewById(R.id.plus_one_loading).setVisibility(View.VISIBLE);
        new AsyncModifyPlusOneTask(this).execute(mVisit);
    }

    /**
     * Starts a people search.
     *
     * @return true
     */
    @Override
    public boolean onSearchRequested() {
        startActivity(SearchActivity.getIntentForPeople(this));
        return true;
    }

    /**
     * Shows the comment in the listview and clears out the comment entry view.
     *
     * @param comment
     *            The comment that was just created.
     */
    public void onSuccessfulComment(final Comment comment) {
        // The comment is appended to the adapter's list and the merged list is redrawn.
        mCommentsAdapter.add(comment);
        mCommentsAdapter.notifyDataSetChanged();
        mCommentEntry.setText("");
        enableComments();
        // Closes the soft keyboard that was used to type the comment.
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCommentEntry.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        final ListView listView = getListView();
        // The last position in the merged list holds the comment just added, after the visit row,
        // +1 row and divider, so this scrolls it into view.
        listView.setSelection(listView.getCount() - 1);

        // RESULT_OK tells the calling activity that the item changed.
        setResult(Activity.RESULT_OK);

        mLocalyticsSession.tagEvent("Friends Feed - Comment Added");
    }

    /**
     * Updates the plus ones display and switches the button name.
     *
     * @param visit
     *            The new Visit model.
     */
    public void onSuccessfulPlusOneChange(final Visit visit) {
        // The returned visit already carries the toggled plusOne flag and adjusted count, so
        // rebuilding the row shows the new state.
        mVisit = visit;
        setupPlusOneRow(mVisit);
        if (visit.plusOne) {
            mPlusOneButton.setText("-1");
            mLocalyticsSession.tagEvent("Friends Feed - +1");
        } else {
            mPlusOneButton.setText("+1");
        }
        enablePlusOnes();
        setResult(Activity.RESULT_OK);
    }

    /**
     * Takes a {@link StreamItem} model and populate the corresponding views.
     *
     * @param streamItem
     *            The stream item to display.
     */
    public void populateViews(final StreamItem streamItem) {
        // The merged adapter stacks the single views and the comments adapter into one scrolling
        // list in the order they are added.
        MergeAdapter adapter = new MergeAdapter();

        VisitRow checkinRow = new VisitRow(this);
        checkinRow.populateFrom(streamItem);

        // Remove comment and +1 interaction.
        checkinRow.findViewById(R.id.btn_actions).setVisibility(View.GONE);
        // The detail page has its own +1 row and comment list, so the row's counts are hidden as
        // well as its buttons.
        checkinRow.findViewById(R.id.comments_and_plus_ones_counts).setVisibility(View.GONE);

        checkinRow.setBackgroundColor(Color.WHITE);

        adapter.addView(checkinRow);

        // Assumes the stream item's source is a Visit; the cast fails for any other source type.
        mVisit = (Visit) streamItem.source;

        mPlusOneRow = (LinearLayout) View.inflate(this, R.layout.stream_item_details_plus_ones,
                null);
        mPlusOneButton = (Button) mPlusOneRow.findViewById(R.id.plus_one_button);
        setupPlusOneRow(mVisit);
        adapter.addView(mPlusOneRow);

        final View divider = new View(this);
        // A 2-pixel-high, full-width divider between the +1 row and the first comment.
        divider.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 2));
        divider.setBackgroundResource(R.drawable.divider_stream_item_comments);
        adapter.addView(divider);

        mCommentsAdapter = new CommentsAdapter(this, mVisit.comments);
        adapter.addAdapter(mCommentsAdapter);
        setListAdapter(adapter);

        // Clicks anywhere in the merged list go to the comments adapter.
        getListView().setOnItemClickListener(mCommentsAdapter);

        // Focus listener that reveals the comment buttons the first time the box is focused.
        mCommentEntry.setOnFocusChangeListener(this);

    }

    @Override
    protected String getAnalyticsEventName() {
        return "/visit/stream_item";
    }

    @Override
    protected int[] getImageIdArray() {
        return VisitRow.IMAGE_IDS_WITH_BADGES;
    }

    /**
     * Loads layout and models from the intent that launched this activity.
     *
     * @param icicle
     *            Passed to super.onCreate.
     */
    @Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.stream_item_details);

        final Bundle extras = getIntent().getExtras();

        // A stream item passed in the intent is used without a network call; otherwise the item is
        // fetched by "visit_id".
        if (extras.containsKey("serialized_stream_item")) {
            new AsyncDeserializeStreamItemTask(this).execute();
        } else {
            final long id = extras.getLong("visit_id");
            new AsyncLoadStreamItemTask(this).execute(id);
        }

        mCommentEntry = (EditText) findViewById(R.id.comment_entry);
        mCommentEntry.setOnEditorActionListener(this);

        // Removes the ListView's own dividers; the only separator is the divider view added in
        // populateViews.
        getListView().setDivider(null);
        getListView().setDividerHeight(0);

        // Use a 32-bit window format.
        getWindow().setFormat(PixelFormat.RGBA_8888);

        // Dithering the subtitle background reduces colour banding in its gradient.
        findViewById(R.id.subtitle).getBackground().setDither(true);
    }

    /**
     * Reads the StreamItem serialized into the launching intent and passes it to populateViews.
     */
    private static final class AsyncDeserializeStreamItemTask extends
            AsyncLoadingLayoutApiTask<Void, Void, StreamItem, StreamItemDetailsActivity> {
        public AsyncDeserializeStreamItemTask(final StreamItemDetailsActivity activity) {
            super(activity);
        }

        @Override
        protected StreamItem doApiCall(final StreamItemDetailsActivity context, final Void... params) {
            return (StreamItem) context.getIntent().getSerializableExtra(
                    "serialized_stream_item");
        }

        @Override
        protected void handleResult(final StreamItemDetailsActivity context,
                final StreamItem item) {
            context.populateViews(item);
        }
    }

    /**
     * Fetches the StreamItem for the visit id given to execute and passes it to populateViews.
     */
    private static final class AsyncLoadStreamItemTask extends
            AsyncLoadingLayoutApiTask<Long, Void, StreamItem, StreamItemDetailsActivity> {
        public AsyncLoadStreamItemTask(final StreamItemDetailsActivity activity) {
            super(activity);
        }

        @Override
        protected StreamItem doApiCall(final StreamItemDetailsActivity activity,
                final Long... params) {
            return new StreamItemResource(activity).findByVisitId(params[0]);
        }

        @Override
        protected void handleResult(final StreamItemDetailsActivity activity,
                final StreamItem streamItem) {
            activity.populateViews(streamItem);
        }
    }

    /**
     * Toggles the current user's +1 on a visit: a visit already +1'd is deleted, otherwise one is
     * created.
     */
    private static final class AsyncModifyPlusOneTask extends
            WeakAsyncApiTask<Visit, Void, Visit, StreamItemDetailsActivity> {
        public AsyncModifyPlusOneTask(final StreamItemDetailsActivity activity) {
            super(activity);
        }

        @Override
        protected void afterErrorDialogDismissed(final StreamItemDetailsActivity activity) {
            // After an error, the +1 button is shown again; the visit's flag and count stay as
            // they were.
            activity.enablePlusOnes();
        }

        @Override
        protected Visit doApiCall(final StreamItemDetailsActivity activity, final Visit... params) {
            // The visit is changed in place and returned, and its flag and count change only after
            // the resource call returns. Example: plusOne true, count 3 gives plusOne false, count
            // 2.
            final Visit v = params[0];
            if (v.plusOne) {
                new PlusOneResource(activity).delete(v.id);
                v.plusOne = false;
                v.plusOnesCount--;
            } else {
                new PlusOneResource(activity).create(v.id);
                v.plusOne = true;
                v.plusOnesCount++;
            }
            return v;
        }

        @Override
        protected void handleResult(final StreamItemDetailsActivity activity, final Visit result) {
            activity.onSuccessfulPlusOneChange(result);
        }
    }

    /**
     * Posts the entry text as a new comment on mVisit and hands the created Comment to
     * onSuccessfulComment.
     */
    private static final class AsyncPostCommentTask extends
            WeakAsyncApiTask<String, Void, Comment, StreamItemDetailsActivity> {
        public AsyncPostCommentTask(final StreamItemDetailsActivity activity) {
            super(activity);
        }

        @Override
        protected void afterErrorDialogDismissed(final StreamItemDetailsActivity activity) {
            activity.enableComments();
        }

        @Override
        protected Comment doApiCall(final StreamItemDetailsActivity activity, final String... params) {
            // Relies on mVisit having been set by populateViews before a comment is published.
            return new CommentResource(activity).create(activity.mVisit.id, params[0]);
        }

        @Override
        protected void handleResult(final StreamItemDetailsActivity activity, final Comment result) {
            activity.onSuccessfulComment(result);
        }
    }

    /**
     * Fills in the +1 message and sets the button to "-1" when the user has already +1'd the
     * visit, "+1" otherwise.
     */
    private void setupPlusOneRow(final Visit visit) {
        final TextView plusOneMessage = (TextView) mPlusOneRow.findViewById(R.id.plus_one_message);
        final int plusOnesCount = visit.plusOnesCount;

        // The featured user is shown unless there is none, or it is the
        // current user without a +1
        if (visit.featuredPlusOneUser == null
                || (Preferences.getUserId(this) == visit.featuredPlusOneUser.id && !visit.plusOne)) {
            final String plusOnesMessageText;
            if (plusOnesCount == 0) {
                plusOnesMessageText = getString(R.string.stream_item_plus_oners_none);
            } else {
                plusOnesMessageText = getResources().getQuantityString(
                        R.plurals.stream_item_plus_oners_no_featured, plusOnesCount, plusOnesCount);
            }
            plusOneMessage.setText(plusOnesMessageText);
        } else {
            // Example: featured user present and 3 +1s gives the name followed by the plural
            // phrase for 2 others; with 1 +1, the name and the no-others phrase.
            String plusOnesMessageText = visit.featuredPlusOneUser.name + " ";
            if (plusOnesCount >= 2) {
                plusOnesMessageText
                        += getResources().getQuantityString(
                                R.plurals.stream_item_plus_oners_featured_others, plusOnesCount - 1,
                                plusOnesCount - 1);
            } else {
                plusOnesMessageText += getString(R.string.stream_item_plus_oners_featured_no_others);
            }

            plusOneMessage.setText(plusOnesMessageText);
        }

        if (visit.plusOne) {
            mPlusOneButton.setText("-1");
        } else {
            mPlusOneButton.setText("+1");
        }
    }
}
