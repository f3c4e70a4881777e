/*
 * Gives one shared store whose flush, unlike Android's, persists nothing but counts calls.
 */
package host;

import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCookieManager;

/** Stand-in for the WebView provider's cookie store: Robolectric's, counting flushes to disk. */
@Implements(CookieManager.class)
public class CookieManagerShadow extends ShadowCookieManager {
    public static int flushes;

    private static final CookieManager STORE = new RoboCookieManager() {
        @Override
        public void flush() {
            flushes++;
        }
    };

    @Implementation
    protected static CookieManager getInstance() {
        return STORE;
    }
}
