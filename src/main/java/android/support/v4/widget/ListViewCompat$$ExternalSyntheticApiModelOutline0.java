package android.support.v4.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.view.ContextThemeWrapper;

public final class ListViewCompat$$ExternalSyntheticApiModelOutline0 {
    /**
     * Returns a new context for this configuration; the wrapper itself stays unchanged.
     */
    public static Context m(ContextThemeWrapper contextThemeWrapper, Configuration configuration) {
        return contextThemeWrapper.createConfigurationContext(configuration);
    }

    /**
     * True when children are clipped to the padding area.
     */
    public static boolean m(NestedScrollView nestedScrollView) {
        return nestedScrollView.getClipToPadding();
    }
}
