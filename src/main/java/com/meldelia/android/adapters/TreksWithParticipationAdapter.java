package com.meldelia.android.adapters;

import android.content.Context;

import com.meldelia.android.models.Participation;
import com.meldelia.android.models.Trek;

import java.util.ArrayList;

/**
 * An adapter which displays each {@link Trek} row with a progress view.
 * 
 */
public final class TreksWithParticipationAdapter extends
        ParticipationsAdapter {

    /**
     * Constructor.
     * 
     * @param context the context for the adapter
     * @param treks the treks to display
     */
    public TreksWithParticipationAdapter(final Context context,
            final ArrayList<Trek> treks) {
        // extractParticipations is static because it runs before the superclass constructor.
        super(context, extractParticipations(treks), true);
    }

    /**
     * Extracts the participations from an {@link ArrayList} of {@link Trek}s.
     * 
     * @param treks the treks
     * @return the extracted participations.
     */
    private static ArrayList<Participation> extractParticipations(
            final ArrayList<Trek> treks) {

        // This holds one participation per trek, in trek order, including null values. treks must
        // not be null.
        final ArrayList<Participation> participations = new ArrayList<Participation>();

        for (final Trek trek : treks) {
            participations.add(trek.participation);
        }

        return participations;
    }

}
