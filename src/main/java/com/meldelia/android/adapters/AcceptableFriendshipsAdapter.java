package com.meldelia.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.meldelia.android.app.R;
import com.meldelia.android.models.Friendship;
import com.meldelia.android.models.User;

import java.util.ArrayList;

/**
 * Adapter for an ArrayList of Requested Friendships.
 */
public final class AcceptableFriendshipsAdapter extends ArrayAdapter<Friendship> {

    private final int mDensity;
    private final LayoutInflater mInflater;
    private final View.OnClickListener mOnClickListener;
    private final int mCustomAcceptLabel;

    /**
     * Constructor
     * 
     * @param context Parent activity.
     * @param friendships List of friendships that can be accepted.
     * @param onClickListener onClickListener for the Accept/Ignore buttons.
     */
    public AcceptableFriendshipsAdapter(final Context context,
            final ArrayList<Friendship> friendships, final View.OnClickListener onClickListener) {
        // -1 keeps the label defined in the row layout.
        this(context, friendships, onClickListener, -1);
    }

    /**
     * Constructor
     * 
     * @param context Parent activity.
     * @param friendships List of friendships that can be accepted.
     * @param onClickListener onClickListener for the Accept/Ignore buttons.
     * @param acceptLabel Accept button label, or -1 for the default.
     */
    public AcceptableFriendshipsAdapter(final Context context,
            final ArrayList<Friendship> friendships, final View.OnClickListener onClickListener,
            final int acceptLabel) {
        // The resource id 0 is not used by getView, which inflates its own rows.
        super(context, 0, friendships);

        // densityDpi chooses the thumbnail size through getSmall.
        mDensity = context.getResources().getDisplayMetrics().densityDpi;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mOnClickListener = onClickListener;
        mCustomAcceptLabel = acceptLabel;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        Friendship f = getItem(position);
        User u = f.friend;

        View view;
        if (convertView == null) {
            view = mInflater.inflate(R.layout.requested_friendship_row, parent, false);
            // The custom label is set only on newly inflated rows. Recycled rows keep it because
            // the label is the same for the whole adapter.
            if (mCustomAcceptLabel > -1) {
                TextView tv = (TextView) view.findViewById(R.id.accept);
                tv.setText(mCustomAcceptLabel);
            }
        } else {
            view = convertView;
        }

        // text1
        TextView name = (TextView) view.findViewById(R.id.text1);
        name.setText(u.name);

        // image
        view.findViewById(R.id.thumbnail).setTag(u.image.getSmall(mDensity));

        // friendship click event
        view.findViewById(R.id.requested_friendship_row).setTag(f.friend.id);

        // accept button
        View button = view.findViewById(R.id.accept);
        // Accept and ignore share one listener and the same friendship id tag, so the listener
        // must tell them apart by view id.
        button.setTag(f.id);
        button.setOnClickListener(mOnClickListener);

        // ignore button
        button = view.findViewById(R.id.ignore);
        button.setTag(f.id);
        button.setOnClickListener(mOnClickListener);

        return view;
    }
}
