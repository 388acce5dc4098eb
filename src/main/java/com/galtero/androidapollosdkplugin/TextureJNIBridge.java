/*
 * Static entry point that passes a frame notification on to whichever Unity callback is registered
 * at the moment of the call.
 */
package com.galtero.androidapollosdkplugin;

/**
 * Hands each new frame of the SurfaceTexture on to the callback that Unity's native side
 * registered with AnimatedWebViewPlugin.setUnityNewFrameCallback.
 */
public class TextureJNIBridge {
    public static void notifyUnityOfNewFrame() {
        // The field is read once into a local, so the null check and the call below use the same
        // reference.
        AnimatedWebViewPlugin.UnityNewFrameCallbackFromNative callback = AnimatedWebViewPlugin.s_unityNewFrameCallbackFromNative;
        // Nothing is registered before setup from native code, nor after destroy() cleared it.
        if (callback != null) {
            callback.notifyUnityOfNewFrame();
        }
    }
}
