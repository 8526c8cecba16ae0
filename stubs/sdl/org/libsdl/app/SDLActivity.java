/*
 * Stand-in for SDL's Java layer (SDLActivity). SDL's own classes need libSDL3.so, which can't
 * run here; this keeps only what the project calls: the layout holding the game's surface, the
 * library list, the key natives and the start of the game's main on SDL's thread.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {

    /** The content: the game's surface, with whatever the subclass adds on top. */
    protected static ViewGroup mLayout;
    private static Activity sSingleton;

    private boolean mStarted = false;

    protected String[] getLibraries() {
        return new String[]{"SDL3", "main"};
    }

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }

    public static Context getContext() {
        return sSingleton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sSingleton = this;
        mLayout = new RelativeLayout(this);
        mLayout.addView(createSDLSurface(this));
        setContentView(mLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mStarted) return;
        mStarted = true;
        final String[] libraries = getLibraries();
        final String library = "lib" + libraries[libraries.length - 1] + ".so";
        final Thread sdl = new Thread(() -> nativeRunMain(library, "SDL_main", new String[0]),
                "SDLThread");
        sdl.setDaemon(true);
        sdl.start();
    }

    public static native void onNativeKeyDown(int keycode);

    public static native void onNativeKeyUp(int keycode);

    public static native int nativeRunMain(String library, String function, Object arguments);
}
