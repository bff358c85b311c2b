package com.welmerel.biztasks;

import com.google.gson.Gson;

/**
 * The one Gson instance the app shares.
 */
public class GsonSingleton {

    private static final Gson GSON = new Gson();

    private GsonSingleton() {
        // Utility class
    }

    public static Gson get() {
        return GSON;
    }
}
