/*
 * Runs AnimatedWebViewPlugin on a Robolectric activity and checks each entry point against the
 * messages it sends toward Unity, which sent() reads back from the log and clears. setUp gives
 * every test a fresh activity, published through UnityPlayer.currentActivity before the plugin is
 * built, and webView() finds the plugin's view among the decor view's children. Tests that pass
 * client callbacks or touches to the view call setupSurfaceTexture first, because the view exists
 * only after it. Posted work runs only when a test idles the main looper.
 */
package com.galtero.androidapollosdkplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Drives the plugin as Unity does and reads what Unity was told from the stand-in's log tag. */
@RunWith(RobolectricTestRunner.class)
public class AnimatedWebViewPluginTest {
    private Activity activity;
    private AnimatedWebViewPlugin plugin;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // WebViewUtility opens its dialog on UnityPlayer.currentActivity, so it must point at this
        // activity before any vendor link is followed.
        UnityPlayer.currentActivity = activity;
        plugin = new AnimatedWebViewPlugin(activity);
    }

    /** Messages sent to Unity since the last call, as "Method: text". */
    private static List<String> sent() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            // Cuts the fixed object-name prefix, so "IframePremiumWidget.OnCreated: " becomes
            // "OnCreated: "; this assumes every message is addressed to that one object.
            messages.add(item.msg.substring("IframePremiumWidget.".length()));
        }
        // Clearing makes each call return only what was sent since the previous call, which is why
        // tests also call sent() just to discard setup messages.
        ShadowLog.clear();
        return messages;
    }

    private WebView webView() {
        // Only direct children of the decor view are searched, so null means no WebView is
        // attached straight to the window.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof WebView) {
                return (WebView) decor.getChildAt(i);
            }
        }
        return null;
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET with a gesture, not a redirect, and with null headers; only the URL
        // changes between calls.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void setupPutsOffScreenWebViewOnTextureAndSkipsRepeats() {
        plugin.setupSurfaceTexture(5, 64, 32);
        assertEquals(Arrays.asList("OnCreated: ", "OnPluginReady: Ready"), sent());
        WebView first = webView();
        // With 64 by 32 the margins come out as -128 and -64, which places the view to the left of
        // and above the window, so it never shows on screen.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) first.getLayoutParams();
        assertEquals(-128, params.leftMargin);
        assertEquals(-64, params.topMargin);

        // The same texture and size a second time sends nothing.
        plugin.setupSurfaceTexture(5, 64, 32);
        assertEquals(List.of(), sent());

        // A new size counts as a new setup: the old view is detached and a fresh one reports
        // again.
        plugin.setupSurfaceTexture(5, 80, 40);
        assertEquals(Arrays.asList("OnCreated: ", "OnPluginReady: Ready"), sent());
        assertNotSame(first, webView());
        assertNull(first.getParent());

        // A texture ID of 0 and a negative height each fail on their own, with one error per call.
        plugin.setupSurfaceTexture(0, 80, 40);
        plugin.setupSurfaceTexture(6, 80, -1);
        assertEquals(Arrays.asList("OnError: Invalid GL texture ID or dimensions",
                "OnError: Invalid GL texture ID or dimensions"), sent());
    }

    @Test
    public void createNeedsSetupThenReplacesWebView() {
        // Calling create before any setup only reports an error.
        plugin.create(64, 32);
        assertEquals(List.of("OnError: SurfaceTexture not set up"), sent());

        plugin.setupSurfaceTexture(5, 64, 32);
        WebView first = webView();
        sent();
        // After setup, create sends OnCreated alone, with no second OnPluginReady, and swaps in a
        // new view.
        plugin.create(64, 32);
        assertEquals(List.of("OnCreated: "), sent());
        assertNotSame(first, webView());
        assertNull(first.getParent());
    }

    @Test
    public void loadUrlLoadsPageAndReportsItsProgress() {
        plugin.loadUrl("https://example.com/", false);
        assertEquals(List.of("OnError: WebView is null, cannot load URL"), sent());

        plugin.setupSurfaceTexture(5, 64, 32);
        sent();
        plugin.loadUrl("https://example.com/", false);
        WebView view = webView();
        assertEquals("https://example.com/", shadowOf(view).getLastLoadedUrl());
        // The loaded view refuses mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());

        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, "https://example.com/", null);
        client.onPageFinished(view, "https://example.com/");
        // The error text embeds the description, then the code in parentheses, then the failing
        // URL.
        client.onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", "https://example.com/");
        assertEquals(Arrays.asList("OnLoadStart: https://example.com/", "OnLoadComplete: https://example.com/",
                "OnError: WebView Error: net::ERR_NAME_NOT_RESOLVED (-2) for URL: https://example.com/"), sent());

        // The redraw posted on finish runs after a destroy.
        plugin.destroy();
        // Idling runs that posted redraw; there is no assertion, so the test only requires that it
        // runs without throwing once the plugin is destroyed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void vendorLinksAskForUserDataThenOpenInOwnWebView() {
        String vendor = "https://websdk.sdkvendor.example/offer?platform=web";
        plugin.setupSurfaceTexture(5, 64, 32);
        plugin.loadUrl("https://example.com/", false);
        WebView view = webView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        sent();
        // With userData false, the client keeps the link out of this view by returning true, asks
        // Unity for user data and opens no dialog.
        assertTrue(client.shouldOverrideUrlLoading(view, request(vendor)));
        assertEquals(List.of("ObtainUserEvent: "), sent());
        assertNull(ShadowDialog.getLatestDialog());

        // The client fetched before this call is reused, so the new userData flag must take effect
        // without a new client.
        plugin.loadUrl("https://example.com/", true);
        assertTrue(client.shouldOverrideUrlLoading(view, request(vendor)));
        assertEquals(List.of(), sent());
        // The vendor page now opens in a showing dialog, and its platform=web parameter is
        // rewritten to platform=android.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // setContentView puts the WebView as the first child of the dialog's content frame.
        WebView shown = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://websdk.sdkvendor.example/offer?platform=android", shadowOf(shown).getLastLoadedUrl());

        // Any other link returns false, so the page's own view goes on to load it.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://example.com/next")));
    }

    @Test
    public void touchReachesWebViewAsOneGestureAndRetriesUnhandledDown() {
        plugin.setupSurfaceTexture(7, 200, 100);
        List<long[]> seen = new ArrayList<>();
        // Returning false marks every event as unhandled, and the plugin then retries the down
        // later.
        webView().setOnTouchListener((v, e) -> {
            seen.add(new long[] {e.getAction(), e.getDownTime(), (long) e.getX(), (long) e.getY()});
            return false;
        });
        // As the assertions below map them, codes 0 to 3 mean down, up, move and cancel; code 7
        // never reaches the view.
        plugin.handleTouch(20, 30, 0);
        plugin.handleTouch(25, 35, 2);
        plugin.handleTouch(25, 35, 1);
        plugin.handleTouch(25, 35, 3);
        plugin.handleTouch(25, 35, 7);
        assertEquals(4, seen.size());
        // Down, move and up share the first down's time, so the view sees one gesture. The cancel
        // carries a down time of 0, and coordinates pass through unscaled.
        long downTime = seen.get(0)[1];
        assertArrayEquals(new long[] {MotionEvent.ACTION_DOWN, downTime, 20, 30}, seen.get(0));
        assertArrayEquals(new long[] {MotionEvent.ACTION_MOVE, downTime, 25, 35}, seen.get(1));
        assertArrayEquals(new long[] {MotionEvent.ACTION_UP, downTime, 25, 35}, seen.get(2));
        assertArrayEquals(new long[] {MotionEvent.ACTION_CANCEL, 0, 25, 35}, seen.get(3));

        // Within 60 ms of looper time the unhandled down is sent once more, with its original time
        // and point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals(5, seen.size());
        assertArrayEquals(new long[] {MotionEvent.ACTION_DOWN, downTime, 20, 30}, seen.get(4));
    }

    @Test
    public void framesReachUnityCallbackAndAreLatchedOnce() {
        int[] frames = {0};
        // The callback is static, so it outlives this plugin; here it only counts calls.
        AnimatedWebViewPlugin.setUnityNewFrameCallback(() -> frames[0]++);
        plugin.setupSurfaceTexture(5, 64, 32);
        // Idling lets the posted frame work reach the callback at least once.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(frames[0] > 0);

        // The log is cleared so that only the two update calls' entries are compared.
        ShadowLog.clear();
        plugin.updateSurfaceTexture();
        // A second update with no new frame in between finds nothing to latch and logs that it
        // skipped.
        plugin.updateSurfaceTexture();
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ApolloAdsWebViewPlugin")) {
            logged.add(item.msg);
        }
        assertEquals(Arrays.asList("updateSurfaceTexture: SurfaceTexture updated successfully.",
                "updateSurfaceTexture: No new frame available. Skipping update."), logged);
    }

    @Test
    public void pageLogReachesAndroidLog() throws Exception {
        plugin.setupSurfaceTexture(5, 64, 32);
        // The page-side handler comes back as a plain Object, so its log method is found by
        // reflection; setAccessible lets invoke work even if the handler's class is not public.
        Object handler = shadowOf(webView()).getJavascriptInterface("UnityInputHandler");
        Method log = handler.getClass().getMethod("log", String.class);
        log.setAccessible(true);
        log.invoke(handler, "hello");
        assertTrue(ShadowLog.getLogsForTag("ApolloAdsWebViewPlugin").stream()
                .anyMatch(item -> item.msg.equals("WebView JS Log: hello")));
    }

    @Test
    public void destroyTearsDownAndAllowsNewSetup() {
        int[] frames = {0};
        AnimatedWebViewPlugin.setUnityNewFrameCallback(() -> frames[0]++);
        plugin.setupSurfaceTexture(5, 64, 32);
        WebView view = webView();
        sent();
        plugin.destroy();
        assertEquals(List.of("OnWebViewDestroyed: "), sent());
        assertNull(view.getParent());
        assertNull(webView());

        // Setup after destroy works from scratch and reports just as the first setup did.
        plugin.setupSurfaceTexture(5, 64, 32);
        assertEquals(Arrays.asList("OnCreated: ", "OnPluginReady: Ready"), sent());
        shadowOf(Looper.getMainLooper()).idle();
        // No frame reaches the callback registered before destroy, so destroy cleared it and the
        // new setup did not restore it.
        assertEquals(0, frames[0]);
    }
}
