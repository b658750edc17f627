package com.meldelia.android.util;

import java.util.HashMap;

/**
 * A class containing map utility methods.
 */
public final class HashMapUtils {
    private HashMapUtils() {
        throw new AssertionError(); // Shouldn't be instantiated.
    }

    /**
     * Create a HashMap using the given data lengths (bucketed into ranges).
     *
     * @param key the map key.
     * @param num the number to bucket into ranges.
     * @return a HashMap containing this data.
     */
    public static HashMap<String, String> newBucketedMap(final String key, final int num) {
        final String value;

        // A negative count fails num == 0 but passes num <= 5, so it lands in "1-5". At the
        // boundaries, 5 gives "1-5", 6 gives "6-10", 20 gives "11-20" and 21 gives "21+".
        if (num == 0) {
            value = "0";
        } else if (num <= 5) {
            value = "1-5";
        } else if (num <= 10) {
            value = "6-10";
        } else if (num <= 20) {
            value = "11-20";
        } else {
            value = "21+";
        }

        return newMap(key, value);
    }

    /**
     * Create a HashMap containing the given key/value pair.
     * 
     * @param key the map key.
     * @param value the map value.
     * @return a HashMap containing this data.
     */
    public static HashMap<String, String> newMap(final String key, final String value) {
        // HashMap accepts a null key and a null value, so either is stored as given.
        final HashMap<String, String> map = new HashMap<String, String>(1);

        map.put(key, value);

        return map;
    }
}
