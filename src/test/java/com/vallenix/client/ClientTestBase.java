package com.vallenix.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the app's start does, with the stand-ins, and finds what it shows. */
@RunWith(RobolectricTestRunner.class)
public abstract class ClientTestBase {

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void resetGame() {
        ShadowGame.reset();
    }

    void start() throws Exception {
        controller = Launch.start();
        activity = controller.get();
        Launch.run(200);
    }

    /** Starts and logs in: the game is rendered. */
    void startInGame() throws Exception {
        start();
        until("server list", () -> ShadowGame.loginState == 1);
        ShadowGame.loginState = 0;
        ShadowGame.inGame = true;
        Launch.run(200);
        events();
    }

    void until(String what, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) Launch.run(50);
        assertTrue(what + ", screen:\n" + screen(), done.getAsBoolean());
    }

    /** The views of type T that show, in layout order. */
    <T extends View> List<T> shown(Class<T> type) {
        final List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
        if (!v.isShown()) return;
        if (type.isInstance(v)) found.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), type, found);
            }
        }
    }

    /** The shown text view with this text or hint, or null. */
    TextView view(String text) {
        for (TextView t : shown(TextView.class)) {
            if (text.equals(t.getText().toString()) || text.equals(String.valueOf(t.getHint()))) return t;
        }
        return null;
    }

    /** Clicks the view with this text, or the nearest parent that listens; false when none does. */
    boolean tap(String text) throws Exception {
        View v = view(text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        final boolean clicked = v.hasOnClickListeners() && v.performClick();
        Launch.run(200);
        return clicked;
    }

    String screen() {
        return Launch.texts(activity.getWindow().getDecorView());
    }

    /** The events since the last call. */
    static List<String> events() {
        synchronized (ShadowGame.EVENTS) {
            final List<String> events = new ArrayList<>(ShadowGame.EVENTS);
            ShadowGame.EVENTS.clear();
            return events;
        }
    }
}
