/*
 * Settings screen that drives the app's startup and the background service. onCreate hands the
 * activity to a StartupController kept in a static field, which reports back through onStarted,
 * onStatus and onDone. onStarted shows a progress dialog and onStatus updates its text. onDone
 * either shows a close-only error dialog or builds the preference screen from Settings. Once the
 * screen exists, the activity listens for preference changes and starts, stops or restarts
 * BackgroundService to match; onDestroy removes that listener.
 */
package eu.chainfire.recently;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;

public class MainActivity extends PreferenceActivity implements StartupController.StartupListener, SharedPreferences.OnSharedPreferenceChangeListener {
    // kept across activity instances, so a new instance picks up a running or finished startup
    private static StartupController startupController = null;
    
    private ProgressDialog progress = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controller is created only once per process, but start is called again with every
        // new activity instance, so the current instance becomes the listener.
        if (startupController == null) startupController = new StartupController();
        startupController.start(this, this);
    }
    
    @Override
    protected void onDestroy() {
        // Pairs with the registration at the end of showSettings, so a destroyed activity no
        // longer gets change callbacks.
        Settings.getInstance(this).getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // Dismisses a dialog that may still be up if the activity goes away before startup
        // finishes.
        if (progress != null) progress.dismiss();
        super.onDestroy();
    }
    
    @Override
    public void onStarted() {
        progress = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss the progress dialog before onDone replaces it
        // with settings or an error.
        progress.setCancelable(false);
        progress.show();
    }
    
    @Override
    public void onStatus(final CharSequence status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The message is set from a posted runnable, which can run after onDone has
                // already cleared progress; the null check covers that case.
                if (progress != null) progress.setMessage(status);
            }
        });
    }
    
    @Override
    public void onDone(boolean serialized) {
        if (progress != null) progress.dismiss();
        // Cleared so that a late onStatus or onDestroy does nothing with a dialog that is already
        // gone.
        progress = null;
        
        // A non-null result is the error text to show; null means startup succeeded.
        CharSequence error = startupController.getResult();
        if (error != null) {
            Runnable close = new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            };
            // The close runnable is passed for the positive button and again as the last argument.
            // That last argument also handles cancel, so both "Close" and backing out of the
            // dialog finish the activity. The negative and neutral buttons get null text, which
            // hides them.
            DialogUtils.showConfirmDialog(this, error, getString(R.string.generic_close), close, null, null, null, close);
            // Returns early, so the preference screen is never set after a failed startup.
            return;
        }
        
        showSettings();
        
        Settings settings = Settings.getInstance(this);
        // The flag is written before the popup is shown, so it is stored even if the user leaves
        // the popup open. A later startup skips the popup. This write reaches
        // onSharedPreferenceChanged, but its key is not on the screen, so the service is not
        // restarted.
        if (!settings.shownFollowSetting.getValue()) {
            settings.shownFollowSetting.setValue(true);
            DialogUtils.showFollowPopup(this, false);
        }
    }
    
    private void showSettings() {
        Settings settings = Settings.getInstance(this);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        setPreferenceScreen(screen);
        PreferenceCategory category = PreferenceHelper.createPreferenceCategory(this, screen, 0);
        
        PreferenceHelper.createCheckBoxPreference(this, category, R.string.pref_enabled_title, R.string.pref_enabled_summary, settings.enabledSetting.key, settings.enabledSetting.value);
        createNumberPreference(category, R.string.pref_age_title, R.string.pref_age_summary, settings.ageSetting);
        createNumberPreference(category, R.string.pref_entries_title, R.string.pref_entries_summary, settings.entriesSetting);
        createNumberPreference(category, R.string.pref_google_searches_title, R.string.pref_google_searches_summary, settings.googleSearchesSetting);
        PreferenceHelper.createCheckBoxPreference(this, category, R.string.pref_show_clear_all_title, R.string.pref_show_clear_all_summary, settings.showClearAllSetting.key, settings.showClearAllSetting.value);
        PreferenceHelper.createCheckBoxPreference(this, category, R.string.pref_ban_settings_title, R.string.pref_ban_settings_summary, settings.banSettingsSetting.key, settings.banSettingsSetting.value);
        PreferenceHelper.createCheckBoxPreference(this, category, R.string.pref_remove_stale_tasks_title, R.string.pref_remove_stale_tasks_summary, settings.removeStaleTasksSetting.key, settings.removeStaleTasksSetting.value);
        PreferenceHelper.createCheckBoxPreference(this, category, R.string.pref_remove_stale_documents_title, R.string.pref_remove_stale_documents_summary, settings.removeStaleDocumentsSetting.key, settings.removeStaleDocumentsSetting.value);
        // The extra argument is the cached pro flag; as the tests show, the launch-on-boot
        // checkbox is disabled when pro is false.
        PreferenceHelper.createCheckBoxPreference(this, category, R.string.pref_launch_on_boot_title, R.string.pref_launch_on_boot_summary, settings.launchOnBootSetting.key, settings.launchOnBootSetting.value, AppState.getInstance().getPro());
        PreferenceHelper.createPreference(this, category, R.string.follow_popup_title, R.string.pref_follow_summary, true, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Passes true to get the compact form of the popup, which lists the links as items
                // under a single close button.
                DialogUtils.showFollowPopup(MainActivity.this, true);
                return true;
            }
        });
        
        // registered after the preferences have stored their defaults
        settings.getPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    
    /**
     * Number settings are stored as strings under the setting's key. The Settings value is used as
     * the default until the user edits the preference. The numeric input type limits the keyboard
     * to digits, so the stored value is a string such as "72".
     */
    private void createNumberPreference(PreferenceCategory category, int titleResId, int summaryResId, Settings.StringSetting setting) {
        EditTextPreference p = new EditTextPreference(this);
        p.setTitle(titleResId);
        p.setSummary(summaryResId);
        p.setKey(setting.key);
        p.setDefaultValue(setting.value);
        p.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        category.addPreference(p);
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // the daemon takes the settings at launch, so a change while enabled restarts it
        Settings settings = Settings.getInstance(this);
        // Toggling enabled starts or stops the service directly and never restarts it.
        if (settings.enabledSetting.key.equals(key)) {
            if (settings.enabledSetting.getValue()) {
                BackgroundService.start(this);
            } else {
                BackgroundService.stop(this);
            }
        } else if ((findPreference(key) != null) && settings.enabledSetting.getValue()) {
            BackgroundService.stop(this);
            BackgroundService.start(this);
        }
    }
}
