package com.meldelia.android.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldelia.android.app.R;
import com.meldelia.android.models.BaseModel;

/**
 * A list row that shows a user thumbnail, user name and time.
 */
public abstract class UserThumbnailRow<Model extends BaseModel> extends LinearLayout {

    /**
     * Read once from the first row's context and shared by all rows; 0 means not yet read.
     */
    protected static int sDensityDpi = 0;

    public static final int[] IMAGE_IDS = new int[] {
        R.id.user_thumbnail
    };

    protected final TextView mUserName;

    protected final ImageView mUserThumbnail;

    protected final TextView mTime;

    /**
     * Constructor that can be used with a context only.
     * 
     * @see View#View(Context)
     */
    public UserThumbnailRow(final Context context) {
        super(context);
        if (0 == sDensityDpi) {
            sDensityDpi = context.getResources().getDisplayMetrics().densityDpi;
        }
        // getLayoutId() is called during construction, before subclass fields are set.
        View.inflate(getContext(), getLayoutId(), this);
        // AbsListView params because these rows are list items: full width, wrapped height.
        setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT));
        setGravity(Gravity.TOP);
        mUserName = (TextView) findViewById(R.id.user_name);
        mUserThumbnail = (ImageView) findViewById(R.id.user_thumbnail);
        mTime = (TextView) findViewById(R.id.time);
    }

    /** Populate this row from the given model data. */
    public abstract void populateFrom(final Model model);

    /** Return the layout ID for use with {@link View#inflate(Context, int, android.view.ViewGroup)} */
    protected abstract int getLayoutId();

}
