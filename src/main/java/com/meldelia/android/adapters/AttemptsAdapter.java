/*
 * Fills a list with AttemptRow views, one per Attempt, and reacts to taps on a row's user
 * thumbnail, user name and challenge thumbnail. Tapping the user opens a profile for the user id
 * stored in the tapped view's tag. Tapping the challenge image opens a photo view of the attempt's
 * original image, along with its id, answer, challenge title and user name. Both listeners read
 * what they need from view tags at click time, so they still work after setAttempt rebinds a
 * recycled row.
 */
package com.meldelia.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.meldelia.android.app.AttemptPhotoViewActivity;
import com.meldelia.android.app.ProfileActivity;
import com.meldelia.android.app.R;
import com.meldelia.android.models.Attempt;
import com.meldelia.android.views.AttemptRow;

import java.util.ArrayList;

public final class AttemptsAdapter extends ArrayAdapter<Attempt> {

    /**
     * Basic constructor.
     *
     * @param c the context
     * @param attempts a list of objects to represent in the ListView.
     */
    public AttemptsAdapter(final Context c, final ArrayList<Attempt> attempts) {
        super(c, 0, attempts);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        Attempt attempt = getItem(position);

        AttemptRow row;
        if (convertView == null) {
            // Listeners are attached only when a row is first created, and reused rows keep the
            // ones they already have.
            row = new AttemptRow(parent.getContext());
            row.findViewById(R.id.user_thumbnail).setOnClickListener(new UserClickedListener());
            row.findViewById(R.id.user_name).setOnClickListener(new UserClickedListener());
            row.findViewById(R.id.challenge_thumbnail).setOnClickListener(
                    new ChallengeImageClickedListener());
        } else {
            row = (AttemptRow) convertView;
        }

        row.setAttempt(attempt);

        return row;
    }

    /**
     * User Click listener.
     */
    protected final class UserClickedListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            Context context = v.getContext();

            // The tag under view_tag_user_id must hold a Long. An id of zero or less opens
            // nothing.
            long userId = (Long) v.getTag(R.id.view_tag_user_id);

            if (userId > 0) {
                Intent intent = ProfileActivity.createIntentFor(v.getContext(), userId);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Challenge image clicked listener.
     */
    protected final class ChallengeImageClickedListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            // The attempt is read from the tag of the thumbnail's parent view, so that parent must
            // carry an Attempt with its image, challenge and user filled in.
            Attempt attempt = (Attempt) ((View) v.getParent()).getTag();
            Uri uri = Uri.parse(attempt.image.original);

            // The original image URI becomes the intent data, and the other fields travel as
            // string-keyed extras.
            Intent intent = new Intent(v.getContext(), AttemptPhotoViewActivity.class)
                    .setData(uri);
            intent.putExtra("attempt_id", attempt.id);
            intent.putExtra("attempt_answer", attempt.answer);
            intent.putExtra("challenge_title", attempt.challenge.title);
            intent.putExtra("user_name", attempt.user.name);
            v.getContext().startActivity(intent);
        }
    }
}
