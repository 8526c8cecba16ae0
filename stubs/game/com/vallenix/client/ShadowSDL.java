/*
 * Stand-in for SDL's native library (libSDL3.so), which can't run here: a Robolectric shadow of
 * SDLActivity's natives. Keys go to ShadowGame's events; the game's main, on SDL's thread, waits
 * in MainActivity.waitForUpdate() and, on true, shows the server list.
 */
package com.vallenix.client;

import org.libsdl.app.SDLActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(SDLActivity.class)
public class ShadowSDL extends ShadowActivity {

    @Implementation
    protected static void onNativeKeyDown(int keycode) {
        ShadowGame.event("keyDown " + keycode);
    }

    @Implementation
    protected static void onNativeKeyUp(int keycode) {
        ShadowGame.event("keyUp " + keycode);
    }

    @Implementation
    protected static int nativeRunMain(String library, String function, Object arguments) {
        if (((MainActivity) SDLActivity.getContext()).waitForUpdate()) ShadowGame.loginState = 1;
        return 0;
    }
}
