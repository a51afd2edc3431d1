/*
 * Runs one-time app startup off the UI thread and reports progress to a listener that may come and
 * go. start keeps weak references to the calling context and listener, replays the latest status
 * and launches a single background task; a later call made while that task runs only rebinds the
 * listener. The task rejects secondary users, confirms root access once, then works out pro status
 * from billing, a cached flag and a freeload override, and stores the outcome in AppState. One
 * fair lock guards the shared fields, and finish marks the run done so that later start calls
 * answer at once.
 */
package eu.chainfire.recently;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.os.UserManager;

import eu.chainfire.logging.Logger;
import eu.chainfire.shell.Shell;
import eu.chainfire.shell.ShellEnvironment;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class StartupController {
    /**
     * start calls onStarted and then onStatus; onDone gets true when start finds a finished run,
     * and false when the task itself finishes.
     */
    public interface StartupListener {
        public void onStarted();
        public void onStatus(CharSequence status);
        public void onDone(boolean serialized);
    }
    
    /**
     * Fair reentrant lock guarding the fields below; the task's helpers take it again while
     * already holding it, which reentrancy allows.
     */
    private ReentrantLock lock = new ReentrantLock(true);
    private volatile boolean running = false;
    private volatile boolean done = false;
    private volatile CharSequence status = null;
    private volatile Context appContext = null;
    /**
     * Weak references let the UI objects be collected while the task runs; once the context or
     * listener is collected, updates stop instead of keeping them alive.
     */
    private volatile WeakReference<Context> contextRef = null;
    private volatile WeakReference<StartupListener> listenerRef = null;
    /**
     * Error text from the run, or null when startup succeeded.
     */
    private volatile CharSequence result = null;
    
    /**
     * Returns null both before the run finishes and after a successful run, so only the onDone
     * callback tells those two cases apart.
     */
    public CharSequence getResult() {
        this.lock.lock();
        try {
            return done ? result : null;
        } finally {
            this.lock.unlock();
        }
    }
    
    public void start(Context uiContext, StartupListener listener) {
        this.lock.lock();
        try {
            // A finished run is not repeated: the listener gets onDone(true) right away, with no
            // onStarted or status.
            if (this.done) {
                listener.onDone(true);
            } else {
                // Marks the app not ready until finish sets it back, even when this call only
                // rebinds to a task that is already running.
                AppState.getInstance().setReady(false);
                
                this.appContext = uiContext.getApplicationContext();
                this.contextRef = new WeakReference<Context>(uiContext);
                this.listenerRef = new WeakReference<StartupListener>(listener);
                
                listener.onStarted();

                // Reuses the last reported status so that a listener attaching mid-run sees the
                // current step, and falls back to the loading text.
                if (this.status == null) {
                    this.status = appContext.getString(R.string.generic_loading);
                }
                listener.onStatus(this.status);
                
                // Only the first start launches the task, on the thread-pool executor; running
                // stays true until finish clears it.
                if (!this.running) {
                    new StartupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    this.running = true;
                }
            }
        } finally {
            this.lock.unlock();
        }
    }
    
    private class StartupTask extends AsyncTask<Void, Void, CharSequence> {
        /**
         * Opens a root shell with the id command queued and polls every 32 ms for its result
         * callback. It stops when the callback fires, when the session stops running, or after
         * maxWait ms, in which case it closes the session. The session comes back open only if the
         * command produced a result, and the caller closes it.
         */
        private Shell.Session awaitRoot(long maxWait) {
            ShellEnvironment.prepare();
            
            // A one-element array lets the anonymous listener set the flag; access is synchronized
            // because the callback may run on another thread.
            final boolean[] found = new boolean[] { false };
            long start = SystemClock.elapsedRealtime();
            Shell.Session rootSession = new Shell.Builder()
                .useRoot()
                .addCommand("id", 0, new Shell.CommandResultListener() {
                    @Override
                    public void onCommandResult(int n, int state, List<String> lines) {
                        synchronized (found) {
                            found[0] = true;
                        }
                    }
                })
                .open();
            
            while (rootSession.isRunning()) {
                synchronized (found) {
                    if (found[0]) break;
                }
                try {
                    Thread.sleep(32);
                } catch (Exception e) {
                }
                if (SystemClock.elapsedRealtime() - start > maxWait) {
                    rootSession.close();
                    break;
                }
            }
            return found[0] ? rootSession : null;
        }
        
        private void updateStatus(int resId) {
            lock.lock();
            try {
                setStatus(appContext.getString(resId));
            } finally {
                lock.unlock();
            }
        }
        
        private void setStatus(CharSequence status) {
            lock.lock();
            try {
                // Updates, including the stored status, are dropped once the context or listener
                // has been collected or cleared by finish.
                if ((contextRef != null && listenerRef != null && contextRef.get() != null)) {
                    StartupListener listener = listenerRef.get();
                    if (listener != null) {
                        lock.lock();
                        try {
                            StartupController.this.status = status;
                            listener.onStatus(status);
                        } finally {
                            lock.unlock();
                        }
                    }
                }
            } finally {
                lock.unlock();
            }
        }
        
        @Override
        protected CharSequence doInBackground(Void... params) {
            // Reference point for the overall 30-second budget spent waiting for root.
            final long start = SystemClock.elapsedRealtime();
            
            boolean havePro = false;
            CharSequence error = null;

            AppState appState = AppState.getInstance();
            Settings settings = Settings.getInstance(appContext);
            appState.setSettings(settings);
            
            UserManager userManager = (UserManager)appContext.getSystemService(Context.USER_SERVICE);
            // A non-zero user serial number means a secondary user, which ends startup with the
            // not-admin error and skips the billing and pro checks.
            if (userManager.getSerialNumberForUser(android.os.Process.myUserHandle()) != 0) {
                error = appContext.getString(R.string.startup_error_not_admin);
            } else {
                Billing billing = appState.getBilling();
                if (billing == null) {
                    billing = Billing.create(appContext);
                    appState.setBilling(billing);
                }
                
                // if our initialized-flag is not set, test root access

                if (!appState.getInitialized()) {
                    updateStatus(R.string.startup_acquire_root);
                    
                    // Waits only for what is left of the budget: if 2,000 ms have passed,
                    // awaitRoot gets 28,000 ms. Without root this returns the error at once and
                    // leaves initialized unset.
                    Shell.Session rootSession = awaitRoot(30000 - (SystemClock.elapsedRealtime() - start));
                    if (rootSession == null) {
                        return appContext.getString(R.string.startup_error_no_root);
                    }
                    rootSession.close();
                    
                    appState.setInitialized(true);
                }

                // we have root, check pro-status
                
                if (billing != null) {
                    // check pro status
                    updateStatus(R.string.startup_checking_pro);
                    if (billing.isSupported()) {
                        // Waits at most 10 × 64 ms, about 640 ms, for the billing connection
                        // before it queries purchases.
                        for (int i = 0; i < 10; i++) {
                            if (billing.isConnected()) break;
                            try {
                                Thread.sleep(64);
                            } catch (Exception e) {
                            }
                        }
                        
                        if (billing.isConnected()) {
                            billing.refresh();
                            Billing.OwnedItem[] purchases = billing.queryPurchases(null, false);
                            // Any owned item at all counts as pro.
                            havePro = (purchases != null) && (purchases.length > 0);
                        }
                        
                        // A failed or empty query falls back to the cached flag, so an earlier
                        // confirmed purchase still counts; a positive result refreshes that cache,
                        // which is only ever set to true here.
                        if (!havePro) {
                            // check by cached status
                            if (settings.haveProCachedSetting.getValue()) {
                                havePro = true;
                            }
                        } else {
                            // update cached status
                            settings.haveProCachedSetting.setValue(true);
                        }
                    } else {
                        // When the device does not support billing, pro is granted.
                        havePro = true;
                    }
                }
                
                // pro also honours the freeload override, while proReal reflects only the billing
                // result; e.g. no purchase with freeload set gives pro true and proReal false.
                appState.setPro(havePro || settings.freeloadSetting.getValue());
                appState.setProReal(havePro);
                
                Logger.log("Startup: pro[%d] proReal[%d]", AppState.getInstance().getPro() ? 1 : 0, AppState.getInstance().getProReal() ? 1 : 0);
            }
            
            return error;
        }
        
        @Override
        protected void onPostExecute(CharSequence error) {
            // Runs on the UI thread after doInBackground returns.
            finish(error);
        }
        
        protected void finish(CharSequence error) {
            lock.lock();
            try {
                // The result is stored and running cleared before the listener hears anything, so
                // getResult called from onDone already sees the outcome.
                result = error;
                running = false;
                done = true;
                if ((contextRef != null && listenerRef != null && contextRef.get() != null))
                {
                    StartupListener listener = listenerRef.get();
                    if (listener != null) {
                        listener.onStatus(appContext.getString(R.string.startup_done));
                        listener.onDone(false);
                    }
                }
                // Drops every context and listener reference so that the finished controller holds
                // nothing from the UI.
                status = null;
                appContext = null;
                contextRef = null;
                listenerRef = null;
            } finally {
                lock.unlock();
                // Runs after the unlock and inside finally, so the app is marked ready even if a
                // listener callback throws.
                AppState.getInstance().setReady(true);
            }
        }
    }
}
