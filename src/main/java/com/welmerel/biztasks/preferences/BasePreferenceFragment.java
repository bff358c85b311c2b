/*
 * An empty PreferenceFragment subclass adding no behaviour of its own.
 */
package com.welmerel.biztasks.preferences;

import android.preference.PreferenceFragment;

public class BasePreferenceFragment extends PreferenceFragment{

}
