/* Stand-in for SDL's Java layer (SDLSurface): the surface SDL renders into. */
package org.libsdl.app;

import android.content.Context;
import android.view.SurfaceView;

public class SDLSurface extends SurfaceView {

    public SDLSurface(Context context) {
        super(context);
    }
}
