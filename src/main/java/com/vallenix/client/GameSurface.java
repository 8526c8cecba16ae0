package com.vallenix.client;

import android.content.Context;

import org.libsdl.app.SDLSurface;

/** The game's surface: SDL renders the game into it. */
final class GameSurface extends SDLSurface {

    GameSurface(Context context) {
        super(context);
    }
}
