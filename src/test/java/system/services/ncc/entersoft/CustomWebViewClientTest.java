/*
 * Robolectric tests that check how CustomWebViewClient.shouldOverrideUrlLoading routes links. http
 * and https links stay in the WebView, while other schemes and intent URLs launch an app
 * registered in the shadow package manager. When no app handles a link, it loads an https fallback
 * URL, opens a store page, or swallows the link. setUp builds a fresh activity, WebView and client
 * for each test, and install must run before the call it is meant to affect.
 */
package system.services.ncc.entersoft;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomWebViewClientTest {
    /**
     * Left without its closing "end" so tests can append either "end" or FALLBACK as the last
     * extra.
     */
    static final String SHOP = "intent://pay#Intent;scheme=shop;package=com.shop;";
    static final String FALLBACK = "S.browser_fallback_url=https%3A%2F%2Fshop.test%2Fpay;end";
    Activity activity;
    WebView webView;
    CustomWebViewClient client;

    @Before public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new WebView(activity);
        client = new CustomWebViewClient(activity);
        webView.setWebViewClient(client);
    }

    /**
     * Registers a fake activity with a VIEW filter for the scheme; leaving out BROWSABLE lets
     * tests check that the client only starts browsable handlers.
     */
    void install(String pkg, String scheme, boolean browsable) throws Exception {
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        var packageManager = shadowOf(activity.getPackageManager());
        packageManager.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (browsable) filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        packageManager.addIntentFilterForActivity(app, filter);
    }

    /**
     * Pops the next queued started intent, so each call consumes one, and returns null once none
     * are queued.
     */
    Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * A swallowed link is claimed by the client yet neither starts an activity nor loads anything
     * into the WebView.
     */
    void assertSwallowed(String url) {
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        assertNull(started());
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }

    @Test public void webLinksStayInWebView() {
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://shop.test/"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://shop.test/"));
        assertNull(started());
    }

    @Test public void installedAppOpensLink() throws Exception {
        install("com.phone", "tel", true);
        install("com.shop", "shop", true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"));
        Intent intent = started();
        assertEquals("tel:123", intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        // No component is set, so the system resolves the target from the data and the browsable
        // category.
        assertNull(intent.getComponent());
        assertTrue(client.shouldOverrideUrlLoading(webView, SHOP + "end"));
        assertEquals("shop://pay", started().getDataString());
    }

    @Test public void missingAppLoadsFallbackUrl() {
        // A file fallback is not loaded, so with no app the link is swallowed; the percent-encoded
        // https fallback is loaded decoded.
        assertSwallowed(SHOP + "S.browser_fallback_url=file:///x;end");
        assertTrue(client.shouldOverrideUrlLoading(webView, SHOP + FALLBACK));
        assertEquals("https://shop.test/pay", shadowOf(webView).getLastLoadedUrl());
        assertNull(started());
    }

    @Test public void missingAppWithoutFallbackOpensStorePage() throws Exception {
        // With nothing installed, not even the store, the link is dropped; once a market handler
        // exists, the store page for the intent's package opens.
        assertSwallowed(SHOP + "end");
        install("com.store", "market", false);
        assertTrue(client.shouldOverrideUrlLoading(webView, SHOP + "end"));
        assertEquals("market://details?id=com.shop", started().getDataString());
    }

    @Test public void explicitComponentThatIsNotBrowsableIsNotStarted() throws Exception {
        install("com.shop", "shop", false);
        String url = "intent://pay#Intent;scheme=shop;component=com.shop/.Main;" + FALLBACK;
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        assertNull(started());
        // The component's filter lacks BROWSABLE, so the client goes to the fallback instead.
        assertEquals("https://shop.test/pay", shadowOf(webView).getLastLoadedUrl());
    }

    @Test public void unhandledAndMalformedLinksAreSwallowed() {
        assertSwallowed("mailto:a@shop.test");
        // An extra with no value still counts as a swallowed link and raises nothing.
        assertSwallowed("intent:#Intent;S.browser_fallback_url;end");
    }
}
