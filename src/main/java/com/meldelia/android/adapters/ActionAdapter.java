package com.meldelia.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.meldelia.android.actions.ActionItem;
import com.meldelia.android.views.ActionRow;

import java.util.List;

/**
 * Adapter for an ArrayList of ActionItems.
 */
public class ActionAdapter extends ArrayAdapter<ActionItem> {
    /**
     * Create an ActionAdapter.
     * 
     * @param context The context.
     * @param actions The given ActionItems.
     */
    public ActionAdapter(final Context context, final List<ActionItem> actions) {
        // The resource id 0 is not used by getView, which builds ActionRow views directly.
        super(context, 0, actions);
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        ActionItem item = this.getItem(position);

        ActionRow actionRow;

        if (convertView == null) {
            // Create a new view to display the item.
            actionRow = new ActionRow(this.getContext());
        } else {
            // Re-use the given view when possible.
            actionRow = (ActionRow) convertView;
        }
        // A recycled row is reused as it is, so populateWithActionItem must reset everything a
        // previous item set.
        actionRow.populateWithActionItem(item);
        return actionRow;
    }
}
