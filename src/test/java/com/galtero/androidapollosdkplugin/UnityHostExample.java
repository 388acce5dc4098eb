/*
 * Runs the plugin end to end in one JVM. It registers a frame callback that counts and latches
 * each frame, sets up the texture, loads the page given by -Durl, taps the centre of the view and
 * lets the main looper run for one second of its clock. It then destroys the plugin and prints
 * every message sent to Unity, prefix included, along with the frame count.
 */
package com.galtero.androidapollosdkplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Plays Unity's part, with Robolectric as the Android host, and prints what the plugin told Unity.
 * An example, not a test: mvn -B -q test -Dtest=UnityHostExample -Durl=URL [-DuserData=true]
 * [-Dtexture=ID] [-Dwidth=W] [-Dheight=H]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Integer.getInteger reads a system property and falls back to its default, so the size is
        // 1024 by 512 without -Dwidth or -Dheight.
        int width = Integer.getInteger("width", 1024);
        int height = Integer.getInteger("height", 512);

        int[] frames = {0};
        // A one-slot array lets the callback, which is registered before the plugin exists, reach
        // the plugin once it is stored below.
        AnimatedWebViewPlugin[] holder = new AnimatedWebViewPlugin[1];
        // Unity's native side registers this; its render thread then latches the frame.
        AnimatedWebViewPlugin.setUnityNewFrameCallback(() -> {
            frames[0]++;
            holder[0].updateSurfaceTexture();
        });
        AnimatedWebViewPlugin plugin = holder[0] = new AnimatedWebViewPlugin(activity);
        plugin.setupSurfaceTexture(Integer.getInteger("texture", 1), width, height);
        plugin.loadUrl(System.getProperty("url", "about:blank"), Boolean.getBoolean("userData"));
        // A down followed by an up at the same centre point makes a tap.
        plugin.handleTouch(width / 2, height / 2, 0);
        plugin.handleTouch(width / 2, height / 2, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        plugin.destroy();

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println(item.msg);
        }
        System.out.println("Frames: " + frames[0]);
    }
}
