/*
 * Wraps the default SharedPreferences in a single shared instance that has one typed field per
 * stored option. Each Setting reads straight from the preferences and falls back to its own
 * default. It writes through the Settings-wide editor when one is set, and otherwise through a
 * fresh editor that it commits at once.
 */
package eu.chainfire.recently;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Settings {
    
    // instance
    
    private static Settings instance = null;
    
    /**
     * Created lazily on the first call; contexts passed on later calls are ignored, because the
     * instance keeps the preferences it got from the first one.
     */
    public static Settings getInstance(Context context) {
        if (instance == null) 
            instance = new Settings(context);
        return instance;
    }
    
    // members
    
    protected SharedPreferences preferences = null;
    /**
     * When non-null, every Setting writes into this shared editor and leaves the commit to whoever
     * set it, so several writes go out in one commit.
     */
    protected SharedPreferences.Editor editor = null;
    
    // constructor
    
    private Settings(Context context) {
        // Runs after the field initializers below, so the Setting objects exist before preferences
        // is assigned; this works because they only read it when accessed.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }
    
    // internals
    
    public class Setting {
        protected Settings settings = null;
        /**
         * Editor created by getEditor when no shared editor exists; commit only acts on this one.
         */
        protected SharedPreferences.Editor pendingEditor = null;
        public String key = "";
        
        public Setting(Settings settings, String key) {
            this.settings = settings;
            this.key = key;
        }
        
        /**
         * Picks the target editor and records in pendingEditor whether this Setting must commit
         * the write; callers follow it with commit() so that a non-shared write persists.
         */
        protected SharedPreferences.Editor getEditor() {
            SharedPreferences.Editor editor = null;
            if (this.settings.editor != null) {
                this.pendingEditor = null;
                editor = this.settings.editor;
            } else {
                this.pendingEditor = this.settings.preferences.edit();
                editor = this.pendingEditor;
            }
            return editor;
        }
        
        protected void commit() {
            // The commit is skipped while the shared editor is active, so batched writes wait for
            // that editor's own commit.
            if ((this.settings.editor == null) && (pendingEditor != null)) {
                this.pendingEditor.commit();
                this.pendingEditor = null;
            }
        }
    }
    
    public class BooleanSetting extends Setting {
        /**
         * Holds the default passed in, not the stored value: getValue falls back to it, and
         * setValue does not change it.
         */
        public boolean value = false;
        
        public BooleanSetting(Settings settings, String key, boolean defValue) {
            super(settings, key);
            this.value = defValue;
        }
        
        public void setValue(boolean value) {
            this.getEditor().putBoolean(this.key, value);
            this.commit();
        }
        
        public boolean getValue() {
            // If the key was never written, this returns the constructor default, e.g. false for
            // enabledSetting.
            return this.settings.preferences.getBoolean(this.key, this.value);
        }
    }
    
    public class StringSetting extends Setting {
        public String value = "";
        
        public StringSetting(Settings settings, String key, String defValue) {
            super(settings, key);
            this.value = defValue;
        }
        
        public void setValue(String value) {
            this.getEditor().putString(this.key, value);
            this.commit();
        }
        
        public String getValue() {
            return this.settings.preferences.getString(this.key, this.value);
        }
    }
    
    // settings
    
    public BooleanSetting enabledSetting = new BooleanSetting(this, "enabled", false);
    /**
     * These defaults are strings, so a value such as "72" comes back as text, not as a number.
     */
    public StringSetting ageSetting = new StringSetting(this, "age", "72");
    public StringSetting entriesSetting = new StringSetting(this, "entries", "24");
    public StringSetting googleSearchesSetting = new StringSetting(this, "google_searches", "999");
    public BooleanSetting showClearAllSetting = new BooleanSetting(this, "show_clear_all", false);
    public BooleanSetting banSettingsSetting = new BooleanSetting(this, "ban_settings", false);
    public BooleanSetting removeStaleTasksSetting = new BooleanSetting(this, "remove_stale_tasks", false);
    public BooleanSetting removeStaleDocumentsSetting = new BooleanSetting(this, "remove_stale_documents", false);
    public BooleanSetting launchOnBootSetting = new BooleanSetting(this, "launch_on_boot", false);
    public BooleanSetting shownFollowSetting = new BooleanSetting(this, "shown_follow", false);
    public BooleanSetting haveProCachedSetting = new BooleanSetting(this, "have_pro_cached", false);
    public BooleanSetting freeloadSetting = new BooleanSetting(this, "freeload", false);
    
    // functions
    
    public SharedPreferences getPreferences() {
        return this.preferences;
    }
}
