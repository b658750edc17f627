package com.meldelia.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.meldelia.android.app.R;
import com.meldelia.android.models.Place;
import com.meldelia.android.resources.PlaceResource;

/**
 * Static helpers for flagging a place. The FLAG_AS values are compared with the "which" argument
 * of flagPlace, and a listener passed to setItems receives the zero-based index of the clicked
 * item.
 */
public final class FlagUtils {
    /**
     * The flag-as-duplicate selection ID.
     */
    public static final short FLAG_AS_DUPLICATE    = 0;
    /**
     * The flag-as-nonexistent selection ID.
     */
    public static final short FLAG_AS_NONEXISTENT  = 1;
    /**
     * The flag-as-inappropriate selection ID.
     */
    public static final short FLAG_AS_INAPPROPRIATE = 2;
    
    private FlagUtils() {
        throw new AssertionError(); // Shouldn't be instantiated.
    }

    /**
     * Given some context and a place ID, submit a flag-as for the nonexistent, inappropriate, or duplicate
     * scenarios.
     * 
     * @param context how to find resources.
     * @param placeId the place to flag.
     * @param which which kind of flag
     * @return the flagged place.
     */
    public static Place flagPlace(final Context context, final long placeId, final int which) {
        PlaceResource resource = new PlaceResource(context);
        
        Place p = null;
        switch (which) {
            case FLAG_AS_DUPLICATE:
                p =  resource.flagAsDuplicate(placeId);
                break;
                
            case FLAG_AS_INAPPROPRIATE:
                p = resource.flagAsInappropriate(placeId);
                break;
                
            case FLAG_AS_NONEXISTENT:
            // Any unmatched value, including negative or out-of-range ones, falls through to
            // flag-as-nonexistent, so the switch always assigns p.
            default:
                p = resource.flagAsNonexistent(placeId);
        }
        
        return p;
    }

    /**
     * Given some context and a place name, generate a flag chooser dialog.
     * 
     * @param context how to find resources.
     * @param place the place name.
     * @param callback the callback to trigger when a user makes a choice.
     * @return the alert dialog.
     */
    public static AlertDialog getFlagPlaceChooser(final Context context, final String place,
            final DialogInterface.OnClickListener callback) {
        // Clicks reach callback with "which" set to the item's position in flag_place_entries.
        return new AlertDialog.Builder(context).setTitle(place).setIcon(
                R.drawable.ic_tab_selected_places).setItems(R.array.flag_place_entries, callback)
                .create();
    }
}
