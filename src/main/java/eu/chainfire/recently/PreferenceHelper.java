/*
 * Creates preference widgets in code and attaches each one to a container when one is given. Title
 * and summary ids of zero or below are skipped, which leaves those texts unset.
 */
package eu.chainfire.recently;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

public class PreferenceHelper {

    /**
     * Shorthand for the overload below, with the checkbox enabled.
     */
    public static CheckBoxPreference createCheckBoxPreference(Context context, PreferenceCategory container, int titleResId, int summaryResId, String key, Object defValue) {
        return createCheckBoxPreference(context, container, titleResId, summaryResId, key, defValue, true);
    }
    
    /**
     * The key ties the checkbox to its stored value, and defValue applies while nothing is stored;
     * a null container returns the preference unattached for the caller to place.
     */
    public static CheckBoxPreference createCheckBoxPreference(Context context, PreferenceCategory container, int titleResId, int summaryResId, String key, Object defValue, boolean enabled) {
        CheckBoxPreference p = new CheckBoxPreference(context);
        if (titleResId > 0) p.setTitle(titleResId);
        if (summaryResId > 0) p.setSummary(summaryResId);
        p.setEnabled(enabled);
        p.setKey(key);
        p.setDefaultValue(defValue);
        if (container != null) container.addPreference(p);
        return p;
    }
    
    /**
     * A plain clickable row with no key, so it stores nothing; its only action comes from the
     * optional click listener.
     */
    public static Preference createPreference(Context context, PreferenceCategory container, int titleResId, int summaryResId, boolean enabled, Preference.OnPreferenceClickListener listener) {
        Preference p = new Preference(context);
        if (titleResId > 0) p.setTitle(titleResId);
        if (summaryResId > 0) p.setSummary(summaryResId);
        p.setEnabled(enabled);
        if (listener != null) p.setOnPreferenceClickListener(listener);
        if (container != null) container.addPreference(p);
        return p;
    }
    
    public static PreferenceCategory createPreferenceCategory(Context context, PreferenceScreen container, int titleResId) {
        PreferenceCategory pc = new PreferenceCategory(context);
        if (titleResId > 0) pc.setTitle(titleResId);
        // The screen must be non-null here, since it is used without a check.
        container.addPreference(pc);
        return pc;
    }
}
