/*
 * Stand-in for the store's billing service, which is not rebuilt here. Billing is supported and
 * connected, and nothing is owned: the app is unpaid. Only a test's own call puts an item into
 * the owned list.
 */
package eu.chainfire.recently;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Billing {
    public static class OwnedItem {
    }

    private final List<OwnedItem> owned = new ArrayList<OwnedItem>();

    public static Billing create(Context context) {
        return new Billing();
    }

    public boolean isSupported() {
        return true;
    }

    public boolean isConnected() {
        return true;
    }

    public void refresh() {
    }

    public OwnedItem[] queryPurchases(String type, boolean cached) {
        synchronized (owned) {
            return owned.toArray(new OwnedItem[owned.size()]);
        }
    }
}
