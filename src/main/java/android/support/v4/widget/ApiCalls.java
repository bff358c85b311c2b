package android.support.v4.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Calls of framework methods from later API levels, kept out of their callers.
 */
public final class ApiCalls {
    /**
     * Returns a new context for this configuration; the wrapper itself stays unchanged.
     */
    public static Context createConfigurationContext(ContextThemeWrapper contextThemeWrapper, Configuration configuration) {
        return contextThemeWrapper.createConfigurationContext(configuration);
    }

    /**
     * True when children are clipped to the padding area.
     */
    public static boolean getClipToPadding(NestedScrollView nestedScrollView) {
        return nestedScrollView.getClipToPadding();
    }
}
