/*
 * Holds startup results in one process-wide instance: readiness, the settings and billing objects,
 * an initialized flag and two pro flags. The instance is created lazily on the first getInstance
 * call and lives for the rest of the process. Every field is volatile, so a value written by one
 * thread is seen by any thread that reads it later, without further locking.
 */
package eu.chainfire.recently;

public class AppState {
    
    // instance
    
    private static AppState instance = null;
    
    /**
     * Synchronized so that two threads making the first call at the same moment cannot each create
     * their own instance and then hold different state.
     */
    public static synchronized AppState getInstance() {
        if (instance == null)
            instance = new AppState();
        return instance;
    }
    
    // members
    
    // set by StartupController's worker thread, read by the UI
    private volatile boolean ready = false;
    private volatile Settings settings = null;
    private volatile Billing billing = null;
    private volatile boolean initialized = false;
    private volatile boolean pro = false;
    private volatile boolean proReal = false;
    
    // functions
    
    public void setReady(boolean ready) {
        this.ready = ready;
    }
    
    public void setSettings(Settings settings) {
        this.settings = settings;
    }
    
    public Billing getBilling() {
        return this.billing;
    }
    
    public void setBilling(Billing billing) {
        this.billing = billing;
    }
    
    public boolean getInitialized() {
        return this.initialized;
    }
    
    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }
    
    public boolean getPro() {
        return this.pro;
    }
    
    public void setPro(boolean pro) {
        this.pro = pro;
    }
    
    public boolean getProReal() {
        return this.proReal;
    }
    
    public void setProReal(boolean proReal) {
        this.proReal = proReal;
    }
}
