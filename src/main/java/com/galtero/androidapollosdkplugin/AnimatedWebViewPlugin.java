/*
 * Renders web pages into a Unity GL texture: the web view is drawn off-screen onto a Surface whose
 * SurfaceTexture is bound to a texture id Unity supplies, and Unity is told about each new frame.
 * Call setupSurfaceTexture first, because it creates the SurfaceTexture and Surface and then
 * builds the web view through createWebViewInternal; create, loadUrl and handleTouch all need the
 * objects it builds. In software layer mode a loop on the main-thread handler calls drawToSurface
 * about every 33 ms. Each posted frame fires the frame-available listener, which sets
 * newFrameAvailable and notifies through TextureJNIBridge; the thread holding the GL context then
 * calls updateSurfaceTexture to latch the frame. Status and errors go to Unity through
 * UnitySendMessage on the "IframePremiumWidget" object, and destroy tears everything down on the
 * UI thread so setup can run again.
 */
package com.galtero.androidapollosdkplugin;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Most state is touched only inside runnables posted with runOnUiThread or to the main-looper
 * handler, so those fields are read and written on one thread; newFrameAvailable is atomic because
 * it is also polled from the texture-update caller.
 */
public class AnimatedWebViewPlugin {
    /**
     * Current off-screen web view, null before creation and after destroy; createWebViewInternal
     * replaces it and destroys any previous instance first.
     */
    private SurfaceWebView mWebView;
    /**
     * Bound to the Unity GL texture id; when set, mSurface wraps it, and releaseSurfaceTexture
     * frees both together.
     */
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;

    private static final String TAG = "ApolloAdsWebViewPlugin";

    private Activity unityActivity;

    private int textureWidth;
    private int textureHeight;

    private Handler handler;
    /**
     * Set on the main thread by the frame-available listener and cleared by compareAndSet in
     * updateSurfaceTexture, so each posted frame is latched at most once.
     */
    private AtomicBoolean newFrameAvailable = new AtomicBoolean(false);

    private boolean isDestroying = false;
    private boolean isWebViewContentReady = false;

    private final String originalHost = "websdk.sdkvendor.example";

    /**
     * Decides in shouldOverrideUrlLoading whether a link to the matched host is blocked pending
     * user data or opened through WebViewUtility; loadUrl is the only place it is written.
     */
    private boolean isUserDataObtained = false;

    private Runnable periodicDrawRunnable;

    /**
     * Zero means no texture is bound; releaseSurfaceTexture resets it to zero.
     */
    private int mUnityGLTextureId = 0;

    /**
     * Down time of the touch gesture in progress, shared by the later MOVE, UP and CANCEL events
     * so they form one gesture in the web view.
     */
    private long currentGestureDownTime = 0;

    static UnityNewFrameCallbackFromNative s_unityNewFrameCallbackFromNative;

    public interface UnityNewFrameCallbackFromNative {
        void notifyUnityOfNewFrame();
    }

    /**
     * Static, so the callback is held for the whole process until destroy clears it.
     */
    public static void setUnityNewFrameCallback(UnityNewFrameCallbackFromNative callback) {
        s_unityNewFrameCallbackFromNative = callback;
        Log.d(TAG, "JNI Callback: setUnityNewFrameCallback set from native code.");
    }

    /**
     * True when the FLAG_DEBUGGABLE bit is set in the application flags; used to enable remote
     * web-content debugging only in debuggable builds.
     */
    private static boolean isDebuggableApp(Activity activity) {
        return (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public AnimatedWebViewPlugin(Activity activity) {
        this.unityActivity = activity;
        // Bound to the main looper, so the frame-available listener and the periodic draw loop
        // both run on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        Log.d(TAG, "AnimatedWebViewPlugin: Constructor called with Activity: " + activity.getClass().getName());
    }

    /**
     * Can be called from any thread because the work is posted to the UI thread; the id must name
     * a GL texture Unity created, and the width and height become the texture buffer size and the
     * web view layout size.
     */
    public void setupSurfaceTexture(final int unityTexId, final int width, final int height) {
        Log.d(TAG, "setupSurfaceTexture: Called with unityTexId=" + unityTexId + ", width=" + width + ", height=" + height);
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Setup is refused while destroy is running so it cannot rebuild objects that are
                // being freed.
                if (isDestroying) {
                    Log.w(TAG, "setupSurfaceTexture: Plugin is destroying, aborting setup.");
                    return;
                }

                // A repeated call with the same id, width and height keeps the current texture and
                // web view, so no reload or flicker happens.
                if (mSurfaceTexture != null && mUnityGLTextureId == unityTexId && textureWidth == width && textureHeight == height) {
                    Log.i(TAG, "setupSurfaceTexture: SurfaceTexture already set up with same ID and dimensions. Skipping.");
                    return;
                }

                // Any earlier texture is freed before the new values are stored, so a change of id
                // or size starts from an empty state.
                if (mSurfaceTexture != null) {
                    Log.i(TAG, "setupSurfaceTexture: Releasing existing SurfaceTexture resources.");
                    releaseSurfaceTexture();
                }

                // The fields are stored before validation, so after a rejected call they hold the
                // bad values while mSurfaceTexture stays null.
                mUnityGLTextureId = unityTexId;
                textureWidth = width;
                textureHeight = height;

                // Zero or negative values are rejected; for example id 5 with width 0 sends
                // OnError and creates nothing.
                if (unityTexId <= 0 || width <= 0 || height <= 0) {
                    Log.e(TAG, "setupSurfaceTexture: Invalid GL texture ID or dimensions: ID=" + unityTexId + ", W=" + width + ", H=" + height);
                    UnityPlayer.UnitySendMessage("IframePremiumWidget", "OnError", "Invalid GL texture ID or dimensions");
                    return;
                }

                try {
                    mSurfaceTexture = new SurfaceTexture(unityTexId);
                    // The buffer size must match the texture size, or the drawn canvas would be
                    // scaled to the wrong dimensions.
                    mSurfaceTexture.setDefaultBufferSize(width, height);

                    // Passing the main-thread handler makes this listener run on the UI thread
                    // whenever drawToSurface posts a canvas.
                    mSurfaceTexture.setOnFrameAvailableListener(st -> {
                        newFrameAvailable.set(true);
                        Log.v(TAG, "SurfaceTexture: OnFrameAvailableListener triggered. New frame available.");
                        TextureJNIBridge.notifyUnityOfNewFrame();
                    }, handler);

                    mSurface = new Surface(mSurfaceTexture);
                    Log.i(TAG, "setupSurfaceTexture: SurfaceTexture and Surface created successfully.");

                    // Already on the UI thread, so runOnUiThread inside this call runs the
                    // creation at once and OnCreated is sent before OnPluginReady below.
                    createWebViewInternal();
                    Log.i(TAG, "setupSurfaceTexture: WebView creation initiated.");

                    UnityPlayer.UnitySendMessage("IframePremiumWidget", "OnPluginReady", "Ready");
                    Log.i(TAG, "setupSurfaceTexture: Sent OnPluginReady to Unity.");

                } catch (Exception e) {
                    Log.e(TAG, "setupSurfaceTexture: Error during SurfaceTexture setup.", e);
                    UnityPlayer.UnitySendMessage("IframePremiumWidget", "OnError", "Error during SurfaceTexture setup: " + e.getMessage());
                    // After a failure the partial Surface and SurfaceTexture are freed so the next
                    // setup call starts clean.
                    releaseSurfaceTexture();
                }
            }
        });
    }

    /**
     * Must be called on the thread whose GL context owns the texture, since updateTexImage copies
     * the newest frame into the bound texture there; without a pending frame it does nothing.
     */
    public void updateSurfaceTexture() {
        // The flag is cleared atomically before the update, so a frame posted during the update
        // sets it again and is not lost.
        if (newFrameAvailable.compareAndSet(true, false)) {
            if (mSurfaceTexture != null) {
                try {
                    mSurfaceTexture.updateTexImage();
                    Log.v(TAG, "updateSurfaceTexture: SurfaceTexture updated successfully.");
                } catch (Exception e) {
                    // Errors are only logged; the flag is already cleared, so the next update
                    // waits for another posted frame.
                    Log.e(TAG, "updateSurfaceTexture: Error updating SurfaceTexture. This can happen if the GL context is lost or invalid.", e);

                }
            } else {
                Log.w(TAG, "updateSurfaceTexture: mSurfaceTexture is null. Cannot update.");
            }
        } else {
            Log.v(TAG, "updateSurfaceTexture: No new frame available. Skipping update.");
        }
    }

    /**
     * Used by setupSurfaceTexture and destroy; running it again when nothing is held only resets
     * the flag.
     */
    private void releaseSurfaceTexture() {
        Log.d(TAG, "releaseSurfaceTexture: Releasing SurfaceTexture resources.");
        // The Surface wraps the SurfaceTexture, so it is released first.
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
            Log.d(TAG, "releaseSurfaceTexture: Surface released.");
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
            mUnityGLTextureId = 0;
            Log.d(TAG, "releaseSurfaceTexture: SurfaceTexture released and GL ID reset.");
        }
        // Cleared so a frame flagged for the old texture is not latched into the next one.
        newFrameAvailable.set(false);
        Log.d(TAG, "releaseSurfaceTexture: newFrameAvailable flag reset.");
    }

    /**
     * Only changes the layout size the next web view uses; the texture buffer keeps the size given
     * to setupSurfaceTexture.
     */
    public void create(int width, int height) {
        Log.d(TAG, "create: Called with width=" + width + ", height=" + height);
        this.textureWidth = width;
        this.textureHeight = height;

        // A web view needs the Surface from setupSurfaceTexture to draw into, so calling this
        // first only reports an error.
        if (mSurfaceTexture == null) {
            Log.e(TAG, "create: SurfaceTexture not set up. Cannot create WebView.");
            UnityPlayer.UnitySendMessage("IframePremiumWidget", "OnError", "SurfaceTexture not set up");
            return;
        }
        createWebViewInternal();
    }

    /**
     * Builds a fresh web view every time, adds it off-screen to the window and starts the draw
     * loop when the view uses a software layer.
     */
    private void createWebViewInternal() {
        Log.d(TAG, "createWebViewInternal: Initiating WebView creation/recreation.");
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDestroying) {
                    Log.w(TAG, "createWebViewInternal: Plugin is destroying, aborting WebView creation.");
                    return;
                }
                // The old view is detached from its parent and cleared before destroy, so only one
                // web view is ever in the window.
                if (mWebView != null) {
                    Log.i(TAG, "createWebViewInternal: Existing WebView found, destroying it first.");
                    if (mWebView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) mWebView.getParent()).removeView(mWebView);
                    }
                    mWebView.stopLoading();
                    mWebView.loadUrl("about:blank");
                    mWebView.destroy();
                    mWebView = null;
                    Log.i(TAG, "createWebViewInternal: Old WebView destroyed.");
                }

                // The Surface may have been released since the call was posted, for example by
                // destroy or a failed setup.
                if (mSurface == null) {
                    Log.e(TAG, "createWebViewInternal: mSurface is null. Cannot create WebView.");
                    UnityPlayer.UnitySendMessage("IframePremiumWidget", "OnError", "Internal: WebView surface is null.");
                    return;
                }

                try {
                    mWebView = new SurfaceWebView(unityActivity, mSurface);
                    Log.i(TAG, "createWebViewInternal: New SurfaceWebView instance created.");

                    // Settings run before the layer check below, because setupWebViewSettings sets
                    // the software layer type that check reads.
                    setupWebViewSettings();
                    setupWebViewClients();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isDebuggableApp(unityActivity)) {
                        WebView.setWebContentsDebuggingEnabled(true);
                        Log.d(TAG, "createWebViewInternal: WebView remote debugging enabled.");
                    }

                    // Exposes one annotated method, log, to page scripts under the name
                    // UnityInputHandler so they can write to the Android log.
                    mWebView.addJavascriptInterface(new Object() {
                        @JavascriptInterface
                        public void log(String message) {
                            Log.d(TAG, "WebView JS Log: " + message);
                        }
                    }, "UnityInputHandler");
                    Log.d(TAG, "createWebViewInternal: JavaScript interface 'UnityInputHandler' added.");

                    // The web view must be in the window hierarchy, even off-screen, to lay out
                    // and draw its content.
                    ViewGroup decorView = (ViewGroup) unityActivity.getWindow().getDecorView();
                    if (decorView == null) {
                        Log.e(TAG, "createWebViewInternal: Failed to get DecorView.");
                        UnityPlayer.UnitySendMessage("IframePremiumWidget", "OnError", "Failed to get DecorView");
                        destroy();
                        return;
                    }

                    // Negative margins keep the WebView off-screen; its content is rendered into the texture instead.
                    ViewGroup.LayoutParams lParams;
                    // The margins are twice the size; for a 640 by 480 texture the view sits at
                    // left -1280 and top -960, wholly outside the screen.
                    if (decorView instanceof FrameLayout) {
                        FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(textureWidth, textureHeight);
                        flParams.leftMargin = -textureWidth * 2;
                        flParams.topMargin = -textureHeight * 2;
                        lParams = flParams;
                    } else if (decorView instanceof LinearLayout) {
                        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(textureWidth, textureHeight);
                        llParams.leftMargin = -textureWidth * 2;
                        llParams.topMargin = -textureHeight * 2;
                        lParams = llParams;
                    } else if (decorView instanceof RelativeLayout) {
                        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(textureWidth, textureHeight);
                        rlParams.leftMargin = -textureWidth * 2;
                        rlParams.topMargin = -textureHeight * 2;
                        lParams = rlParams;
                    } else {
                        Log.w(TAG, "createWebViewInternal: DecorView is an unknown type (" + decorView.getClass().getName() + "). Using generic LayoutParams.");
                        lParams = new ViewGroup.LayoutParams(textureWidth, textureHeight);
                    }

                    mWebView.setLayoutParams(lParams);
                    mWebView.setVisibility(View.VISIBLE);
                    mWebView.setBackgroundColor(Color.TRANSPARENT);
                    Log.d(TAG, "createWebViewInternal: WebView layout params set and visibility set to VISIBLE.");

                    // Added after its layout params are set, so the parent lays it out with the
                    // off-screen margins.
                    decorView.addView(mWebView);
                    Log.d(TAG, "createWebViewInternal: WebView added to DecorView.");

                    // Measuring and laying out at once gives the view its texture size right away,
                    // so the first drawToSurface uses a nonzero height before the parent's layout
                    // pass.
                    mWebView.measure(View.MeasureSpec.makeMeasureSpec(textureWidth, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(textureHeight, View.MeasureSpec.EXACTLY));
                    mWebView.layout(0, 0, textureWidth, textureHeight);
                    mWebView.requestLayout();
                    mWebView.invalidate();

                    // setupWebViewSettings has just set the software layer type, so this branch is
                    // the one taken for views built here.
                    if (mWebView.getLayerType() == View.LAYER_TYPE_SOFTWARE) {
                        Log.d(TAG, "createWebViewInternal: WebView is in LAYER_TYPE_SOFTWARE. Starting periodic draw runnable.");
                        // Any loop from an earlier web view is removed first, or two loops would
                        // draw at double the rate.
                        if (periodicDrawRunnable != null) {
                            handler.removeCallbacks(periodicDrawRunnable);
                        }
                        // Reposts itself every 33 ms, about 30 frames a second, and stops on its
                        // own once the web view is gone or destroy is running.
                        periodicDrawRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (mWebView != null && !isDestroying) {
                                    mWebView.drawToSurface();
                                    handler.postDelayed(this, 33);
                                } else {
                                    Log.d(TAG, "PeriodicDrawRunnable: WebView is null or destroying, stopping runnable.");
                                }
                            }
                        };
                        // The first draw runs on the next handler turn, not after a 33 ms wait.
                        handler.post(periodicDrawRunnable);
                    } else {
                        Log.d(TAG, "createWebViewInternal: WebView is in LAYER_TYPE_HARDWARE. Not starting periodic draw runnable (relying on WebView's internal updates).");
                    }

                    // OnCreated is sent as soon as the view exists, before any URL is loaded.
                    UnityPlayer.UnitySendMessage("IframePremiumWidget", "OnCreated", "");
                    Log.i(TAG, "createWebViewInternal: Sent OnCreated to Unity.");
                } catch (Exception e) {
                    // Errors after the view was made leave it in mWebView; the next call to this
                    // method destroys it first.
                    Log.e(TAG, "createWebViewInternal: Critical error during WebView creation.", e);
                    UnityPlayer.UnitySendMessage("IframePremiumWidget", "OnError", "Critical WebView creation error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Must run after mWebView is set, since every call here works on it.
     */
    private void setupWebViewSettings() {
        WebSettings settings = mWebView.getSettings();
        Log.d(TAG, "setupWebViewSettings: Configuring WebView settings.");
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        // The software layer makes the view draw through its Canvas, which lets drawToSurface copy
        // it onto the Surface.
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // JavaScript and DOM storage are enabled for pages that script their content.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        // File access is allowed, but file URLs may not read other files or other origins.
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        // LOAD_NO_CACHE fetches every resource from the network on each load.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(false);

        // Focus is needed so the web view reacts to the synthetic touch events from handleTouch.
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        mWebView.requestFocusFromTouch();
        mWebView.setClickable(true);
        mWebView.setWillNotDraw(false);

        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setScrollContainer(false);
        mWebView.setScrollbarFadingEnabled(false);

        // Mixed content mode exists only from Lollipop on; NEVER_ALLOW blocks HTTP resources on
        // HTTPS pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            Log.d(TAG, "setupWebViewSettings: Mixed content mode set to NEVER_ALLOW.");
        }

        mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        Log.d(TAG, "setupWebViewSettings: WebView settings configured.");
    }

    /**
     * Reports page loads and errors to Unity and routes links to the matched host away from this
     * view.
     */
    private void setupWebViewClients() {
        Log.d(TAG, "setupWebViewClients: Setting up WebViewClient and WebChromeClient.");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Reset on each page start and set again when that page finishes, so it tracks
                // only the current load.
                isWebViewContentReady = false;
                Log.i(TAG, "WebViewClient: Page started loading: " + url);
                UnityPlayer.UnitySendMessage("IframePremiumWidget", "OnLoadStart", url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                isWebViewContentReady = true;
                Log.i(TAG, "WebViewClient: Page finished loading: " + url);
                UnityPlayer.UnitySendMessage("IframePremiumWidget", "OnLoadComplete", url);

                // A layout and an immediate draw make the finished page reach the texture before
                // the next loop tick.
                view.requestLayout();
                view.invalidate();
                if (mWebView.getLayerType() == View.LAYER_TYPE_SOFTWARE) {
                    handler.post(() -> {
                        if (mWebView != null && !isDestroying) {
                            mWebView.drawToSurface();
                        }
                    });
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // A failed load clears the ready flag and the error text goes to Unity, so Unity
                // learns of failure as well as completion.
                isWebViewContentReady = false;
                String errorMsg = "WebView Error: " + description + " (" + errorCode + ") for URL: " + failingUrl;
                Log.e(TAG, "WebViewClient: " + errorMsg);
                UnityPlayer.UnitySendMessage("IframePremiumWidget", "OnError", errorMsg);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only this WebResourceRequest overload is overridden, so only calls that go
                // through it are routed here.
                String url = request.getUrl().toString();
                Log.d(TAG, "WebViewClient: shouldOverrideUrlLoading: " + url);

                // The match is a substring test on the whole URL, so the host text anywhere in it,
                // such as in a query value, also matches.
                if (url.contains(originalHost)) {
                    // Until loadUrl passes true, the navigation is blocked and Unity is asked for
                    // user data instead.
                    if (!isUserDataObtained) {
                        Log.i(TAG, "WebViewClient: Requesting user data due to host match and !isUserDataObtained.");
                        UnityPlayer.UnitySendMessage("IframePremiumWidget", "ObtainUserEvent", "");
                        return true;
                    } else {
                        Log.d(TAG, "WebViewClient: User data obtained, processing URL for external browser.");
                        // The platform parameter is forced to android: "x?platform=web" becomes
                        // "x?platform=android", "x" becomes "x?platform=android" and "x?a=1"
                        // becomes "x?a=1&platform=android".
                        if (url.contains("platform=web")) {
                            url = url.replace("platform=web", "platform=android");
                        } else if (!url.contains("platform=android")) {
                            url += url.contains("?") ? "&platform=android" : "?platform=android";
                        }
                        // The rewritten URL goes to WebViewUtility, and returning true keeps this
                        // view on its current page.
                        WebViewUtility.getInstance().showWebView(url);
                        Log.i(TAG, "WebViewClient: Launched external WebView for URL: " + url);
                        return true;
                    }
                }
                // Other hosts load in this view as normal.
                Log.d(TAG, "WebViewClient: shouldOverrideUrlLoading - Not overriding, allowing WebView to load: " + url);
                return false;
            }
        });

        // These callbacks only log progress and title.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                Log.v(TAG, "WebChromeClient: Loading progress: " + newProgress + "%");
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Log.d(TAG, "WebChromeClient: Received title: " + title);
            }
        });
        Log.d(TAG, "setupWebViewClients: WebViewClient and WebChromeClient configured.");
    }

    /**
     * The flag is stored on the calling thread before the load is posted, so it is in place before
     * any navigation from that load reaches shouldOverrideUrlLoading.
     */
    public void loadUrl(final String url, boolean userDataObtained) {
        this.isUserDataObtained = userDataObtained;
        Log.d(TAG, "loadUrl: Called to load URL: " + url + ", isUserDataObtained=" + userDataObtained);
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDestroying) {
                    Log.w(TAG, "loadUrl: Plugin is destroying, cannot load URL.");
                    UnityPlayer.UnitySendMessage("IframePremiumWidget", "OnError", "Cannot load URL: Plugin destroying");
                    return;
                }
                // A load with no web view, before setup or after destroy, is reported to Unity and
                // not queued.
                if (mWebView != null) {
                    try {
                        mWebView.loadUrl(url);
                        mWebView.requestLayout();
                        mWebView.invalidate();
                        Log.i(TAG, "loadUrl: WebView.loadUrl called for: " + url);
                    } catch (Exception e) {
                        Log.e(TAG, "loadUrl: Error during WebView.loadUrl call for: " + url, e);
                        UnityPlayer.UnitySendMessage("IframePremiumWidget", "OnError", "Error loading URL: " + e.getMessage());
                    }
                } else {
                    Log.e(TAG, "loadUrl: WebView is null, cannot load URL: " + url);
                    UnityPlayer.UnitySendMessage("IframePremiumWidget", "OnError", "WebView is null, cannot load URL");
                }
            }
        });
    }

    /**
     * The action uses the MotionEvent codes (0 down, 1 up, 2 move, 3 cancel), and x and y are in
     * web view pixels, so the caller must map texture coordinates to the texture size first.
     */
    public void handleTouch(int x, int y, int action) {
        Log.v(TAG, "handleTouch: Received touch event from Unity - x=" + x + ", y=" + y + ", action=" + action);
        unityActivity.runOnUiThread(() -> {
            // Touches that arrive during or after destroy are dropped.
            if (isDestroying || mWebView == null) {
                Log.w(TAG, "handleTouch: Plugin is destroying or WebView is null. Skipping touch handling.");
                return;
            }

            MotionEvent motionEvent = null;
            try {
                // One timestamp serves as both event time and, for DOWN, down time, so a DOWN has
                // zero duration.
                long eventTime = System.currentTimeMillis();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Saved so later events of the same gesture report the same down time; for
                        // example DOWN at 1000 then UP at 1120 gives an UP with down time 1000.
                        currentGestureDownTime = eventTime;
                        motionEvent = MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_DOWN, x, y, 0);
                        mWebView.requestFocus();
                        mWebView.requestFocusFromTouch();
                        Log.d(TAG, "handleTouch: Created MotionEvent.ACTION_DOWN for (" + x + "," + y + ")");
                        break;
                    case MotionEvent.ACTION_UP:
                        motionEvent = MotionEvent.obtain(currentGestureDownTime, eventTime, MotionEvent.ACTION_UP, x, y, 0);
                        // Zeroed after UP and CANCEL, so a MOVE with no DOWN before it has down
                        // time zero.
                        currentGestureDownTime = 0;
                        Log.d(TAG, "handleTouch: Created MotionEvent.ACTION_UP for (" + x + "," + y + ")");
                        break;
                    case MotionEvent.ACTION_MOVE:
                        motionEvent = MotionEvent.obtain(currentGestureDownTime, eventTime, MotionEvent.ACTION_MOVE, x, y, 0);
                        Log.v(TAG, "handleTouch: Created MotionEvent.ACTION_MOVE for (" + x + "," + y + ")");
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        motionEvent = MotionEvent.obtain(currentGestureDownTime, eventTime, MotionEvent.ACTION_CANCEL, x, y, 0);
                        currentGestureDownTime = 0;
                        Log.d(TAG, "handleTouch: Created MotionEvent.ACTION_CANCEL for (" + x + "," + y + ")");
                        break;
                    // Any other code, such as 5, is logged and ignored; motionEvent is still null,
                    // so the finally block frees nothing.
                    default:
                        Log.w(TAG, "handleTouch: Unknown action type received: " + action);
                        return;
                }

                if (motionEvent != null) {
                    boolean handled = mWebView.dispatchTouchEvent(motionEvent);
                    Log.d(TAG, "handleTouch: MotionEvent dispatched to WebView. Handled: " + handled);
                    // In software mode the page is drawn again after the event is handled, so
                    // pressed states and scrolls show on the texture without waiting for the loop.
                    if (mWebView.getLayerType() == View.LAYER_TYPE_SOFTWARE) {
                        mWebView.post(() -> {
                            if (mWebView != null && !isDestroying) {
                                mWebView.drawToSurface();
                                Log.v(TAG, "handleTouch: Forcing WebView redraw after touch event.");
                            }
                        });
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "handleTouch: Error processing touch event.", e);
            } finally {
                // Every event obtained here is recycled, even when dispatch throws.
                if (motionEvent != null) {
                    motionEvent.recycle();
                }
            }
        });
    }

    /**
     * Safe to call from any thread; teardown runs on the UI thread, and OnWebViewDestroyed is sent
     * when it ends.
     */
    public void destroy() {
        Log.d(TAG, "destroy: Attempting to destroy WebView plugin.");
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Guards against the teardown running again while it is under way.
                if (isDestroying) {
                    Log.w(TAG, "destroy: Plugin already in destruction process. Aborting.");
                    return;
                }
                // While this is true, the draw loop, touch handling and posted draws stop, and
                // setup or load calls are refused.
                isDestroying = true;
                isWebViewContentReady = false;

                // The loop is removed before the view is destroyed so no draw runs on a destroyed
                // view.
                if (periodicDrawRunnable != null) {
                    handler.removeCallbacks(periodicDrawRunnable);
                    periodicDrawRunnable = null;
                    Log.d(TAG, "destroy: Stopped periodicDrawRunnable.");
                }

                // Loading is stopped and history and cache cleared before the view is detached and
                // destroyed.
                if (mWebView != null) {
                    Log.i(TAG, "destroy: Destroying WebView instance.");
                    mWebView.stopLoading();
                    mWebView.clearHistory();
                    mWebView.clearCache(true);
                    mWebView.loadUrl("about:blank");
                    mWebView.removeAllViews();
                    mWebView.destroyDrawingCache();

                    if (mWebView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) mWebView.getParent()).removeView(mWebView);
                        Log.d(TAG, "destroy: Removed WebView from parent view group.");
                    }

                    // SurfaceWebView.destroy also drops its Surface reference, so any draw left in
                    // the queue returns early.
                    mWebView.destroy();
                    mWebView = null;
                    Log.i(TAG, "destroy: WebView instance destroyed and nulled.");
                }

                // The Surface is released only after the view that draws into it is gone.
                releaseSurfaceTexture();
                Log.d(TAG, "destroy: SurfaceTexture resources released.");

                s_unityNewFrameCallbackFromNative = null;
                Log.d(TAG, "destroy: JNI callback cleared.");

                // Cleared at the end so a later setupSurfaceTexture can build a new texture and
                // web view.
                isDestroying = false;

                UnityPlayer.UnitySendMessage("IframePremiumWidget", "OnWebViewDestroyed", "");
                Log.i(TAG, "destroy: Plugin destruction complete. Sent OnWebViewDestroyed to Unity.");
            }
        });
    }

    /**
     * A WebView that paints itself onto a given Surface on request, which lets the off-screen page
     * be captured as texture frames.
     */
    private static class SurfaceWebView extends WebView {
        private final String TAG = "SurfaceWebView";
        /**
         * Borrowed from the outer plugin, which releases it; this class only draws into it and
         * drops the reference on destroy.
         */
        private Surface mTargetSurface;
        /**
         * Stops a second drawToSurface from locking the canvas while one is still drawing.
         */
        private final AtomicBoolean isSurfaceLocked = new AtomicBoolean(false);
        /**
         * Used only in destroy, around clearing the surface reference.
         */
        private final Object mLock = new Object();

        public SurfaceWebView(Activity activity, Surface surface) {
            super(activity);
            Log.d(TAG, "Constructor: SurfaceWebView instance created.");
            this.mTargetSurface = surface;
            this.setWillNotDraw(false);
            this.setBackgroundColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isDebuggableApp(activity)) {
                WebView.setWebContentsDebuggingEnabled(true);
                Log.d(TAG, "Constructor: WebView remote debugging enabled.");
            }
        }

        /**
         * Replaces the target without locking; the caller keeps ownership of both the old and new
         * Surface.
         */
        public void setSurface(Surface surface) {
            this.mTargetSurface = surface;
            Log.d(TAG, "setSurface: Target surface updated to: " + (surface != null ? "not null" : "null"));
        }

        /**
         * Locks the Surface canvas, clears it, draws the view flipped vertically and posts it,
         * which fires the frame-available listener in the outer class.
         */
        public void drawToSurface() {
            // Returns early once the surface is cleared on destroy or released.
            if (mTargetSurface == null || !mTargetSurface.isValid()) {
                Log.e(TAG, "drawToSurface: Target surface is null or invalid. Cannot draw.");
                return;
            }

            // If another draw holds the lock the frame is skipped, not queued; the next loop tick
            // draws again.
            if (!isSurfaceLocked.compareAndSet(false, true)) {
                Log.v(TAG, "drawToSurface: Surface already locked or another thread is drawing. Skipping frame.");
                return;
            }

            Canvas surfaceCanvas = null;
            try {
                // A null dirty rect locks the whole surface, so the whole frame is redrawn.
                surfaceCanvas = mTargetSurface.lockCanvas(null);
                if (surfaceCanvas != null) {
                    Log.v(TAG, "drawToSurface: Surface canvas locked successfully.");
                    // CLEAR wipes to fully transparent pixels, so no earlier frame shows through
                    // transparent page areas.
                    surfaceCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    // The canvas state is saved so restore undoes the flip before the canvas is
                    // posted.
                    surfaceCanvas.save();
                    // Flip vertically so the content matches the GL texture orientation.
                    surfaceCanvas.translate(0, getHeight());
                    // With a height of 480, page row 0 lands at 480 and row 480 at 0, so row y
                    // ends up at 480 minus y.
                    surfaceCanvas.scale(1, -1);
                    // Calling the base draw paints the view tree into the surface canvas and not
                    // into the window.
                    super.draw(surfaceCanvas);
                    Log.v(TAG, "drawToSurface: WebView content drawn onto surfaceCanvas.");
                    surfaceCanvas.restore();
                } else {
                    Log.e(TAG, "drawToSurface: Failed to lock canvas from surface. surfaceCanvas is null.");
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "drawToSurface: IllegalArgumentException during lockCanvas or unlockCanvasAndPost. Surface may be invalid or already consumed.", e);
            } catch (IllegalStateException e) {
                Log.e(TAG, "drawToSurface: IllegalStateException (e.g., surface already locked) during lockCanvas.", e);
            } catch (Exception e) {
                Log.e(TAG, "drawToSurface: Generic Exception while drawing to Surface.", e);
            } finally {
                // The lock flag is released on every path, including when unlocking throws or
                // locking returned no canvas.
                if (surfaceCanvas != null) {
                    try {
                        mTargetSurface.unlockCanvasAndPost(surfaceCanvas);
                        Log.v(TAG, "drawToSurface: Surface canvas unlocked and posted.");
                    } catch (Exception e) {
                        Log.e(TAG, "drawToSurface: Exception during unlockCanvasAndPost. Possible surface issue.", e);
                    } finally {
                        isSurfaceLocked.set(false);
                    }
                } else {
                    isSurfaceLocked.set(false);
                }
            }
        }

        /**
         * Adds focus on DOWN, and a thrown error is logged and reported as not handled.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            Log.v(TAG, "onTouchEvent: MotionEvent received by WebView - Action: " + MotionEvent.actionToString(event.getAction()) + ", Coords: (" + event.getX() + "," + event.getY() + ")");
            try {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    this.requestFocus();
                    this.requestFocusFromTouch();
                    Log.d(TAG, "onTouchEvent: Requesting focus for WebView on ACTION_DOWN.");
                }
                // The base WebView handles the touch itself, such as link taps and scrolling.
                boolean superResult = super.onTouchEvent(event);
                Log.d(TAG, "onTouchEvent: MotionEvent handled by super.onTouchEvent: " + superResult);
                return superResult;
            } catch (Exception e) {
                Log.e(TAG, "onTouchEvent: Error in touch handling for WebView.", e);
                return false;
            }
        }

        /**
         * Entry point for the synthetic events from handleTouch; an unhandled DOWN is dispatched
         * once more after a delay.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            Log.v(TAG, "dispatchTouchEvent: MotionEvent dispatched to WebView - Action: " + MotionEvent.actionToString(event.getAction()) + ", Coords: (" + event.getX() + "," + event.getY() + ")");
            try {
                boolean handled = super.dispatchTouchEvent(event);
                Log.d(TAG, "dispatchTouchEvent: MotionEvent handled by super.dispatchTouchEvent: " + handled);
                // Only DOWN is retried, once, 50 ms later, and the retry result is only logged.
                if (!handled && event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.w(TAG, "dispatchTouchEvent: Initial dispatch not handled for DOWN event, attempting retry.");
                    // A copy is made because the caller recycles the original event as soon as
                    // this method returns.
                    MotionEvent retryEvent = MotionEvent.obtain(event);
                    // The copy is recycled inside the delayed task after use, so each retry frees
                    // its own event.
                    postDelayed(() -> {
                        boolean retryHandled = super.dispatchTouchEvent(retryEvent);
                        retryEvent.recycle();
                        Log.d(TAG, "dispatchTouchEvent: Retry dispatch handled: " + retryHandled);
                    }, 50);
                }
                return handled;
            } catch (Exception e) {
                Log.e(TAG, "dispatchTouchEvent: Error dispatching touch event to WebView.", e);
                return false;
            }
        }

        /**
         * Adds nothing to the base drawing, so the view draws as a normal WebView.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
        }

        /**
         * Destroys the WebView and then drops the surface reference, so later drawToSurface calls
         * return early.
         */
        @Override
        public void destroy() {
            super.destroy();
            Log.d(TAG, "destroy: SurfaceWebView instance destroyed.");
            // Clearing happens under the lock; the surface itself is not released here because the
            // outer plugin owns it.
            synchronized (mLock) {
                if (mTargetSurface != null) {
                    mTargetSurface = null;
                    Log.d(TAG, "destroy: TargetSurface reference cleared.");
                }
            }
        }
    }
}
