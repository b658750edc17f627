package com.meldelia.android.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.meldelia.android.app.MainTabActivity;
import com.meldelia.android.app.R;

/**
 * An element of the Activity Title bar. Tapping on it returns you to the {@link MainTabActivity}.
 */
public final class TitleLogo extends TextView implements View.OnClickListener {

    /**
     * Constructs the view based on the passed attributes.
     * 
     * @param context The context being used (usually the activity).
     * @param attributeSet The attributes used in the view.
     */
    public TitleLogo(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        setOnClickListener(this);
    }

    @Override
    public void onClick(final View view) {
        final Context viewContext = view.getContext();

        // Nothing happens when already inside MainTabActivity. Otherwise CLEAR_TOP goes back to an
        // existing instance in the task and finishes the activities above it.
        if ((viewContext instanceof MainTabActivity) == false) {
            final Intent intent = new Intent(viewContext, MainTabActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            viewContext.startActivity(intent);

            // Overriding the transition needs an Activity; other contexts start the intent with
            // the default animation.
            if (viewContext instanceof Activity) {
                ((Activity) viewContext).overridePendingTransition(R.anim.slide_in_left,
                        R.anim.slide_out_right);
            }
        }
    }
}
