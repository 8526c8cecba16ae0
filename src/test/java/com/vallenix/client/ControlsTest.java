package com.vallenix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;

public class ControlsTest extends ClientTestBase {

    private static void touch(View v, int action, float x, float y) {
        final long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private TextView gear() {
        for (TextView t : shown(TextView.class)) {
            if (t.getText().length() == 0 && t.hasOnClickListeners()) return t;
        }
        return null;
    }

    @Test
    public void actionButtonsSendTheirKeysAndHoldOneSkillAtATime() throws Exception {
        startInGame();
        tap("Recoger");
        tap("1");
        view("1").performLongClick();
        assertEquals(List.of("keyDown 62", "keyUp 62", "command 25 1 0", "command 25 1 1"), events());

        touch(view("Skill"), MotionEvent.ACTION_DOWN, 1, 1);
        touch(view("Templo"), MotionEvent.ACTION_DOWN, 1, 1);
        touch(view("Templo"), MotionEvent.ACTION_UP, 1, 1);
        touch(view("Skill"), MotionEvent.ACTION_UP, 1, 1);
        touch(view("Templo"), MotionEvent.ACTION_DOWN, 1, 1);
        touch(view("Templo"), MotionEvent.ACTION_UP, 1, 1);
        assertEquals(List.of("skillHold true", "skillHold false",
                "keyDown 59", "skillHold true", "skillHold false", "keyUp 59"), events());
    }

    @Test
    public void touchFlagsShowLightAndHideTheControls() throws Exception {
        startInGame();
        final TextView skill = view("Skill");
        final TextView pvp = view("PvP");
        final int base = ((RelativeLayout.LayoutParams) skill.getLayoutParams()).rightMargin;
        assertNull(pvp.getBackground().getColorFilter());
        ShadowGame.touchFlags |= 0x40 | 0x2000;
        ShadowGame.worldRight = 0.9f;
        Launch.run(200);
        assertNotNull(pvp.getBackground().getColorFilter());
        assertEquals(0xFFF5D98A, view("1").getCurrentTextColor());
        assertEquals(0x80FFFFFF, view("2").getCurrentTextColor());
        final int shift = Math.round(0.1f * skill.getRootView().getWidth());
        assertTrue(shift > 0);
        assertEquals(base + shift, ((RelativeLayout.LayoutParams) skill.getLayoutParams()).rightMargin);

        touch(view("Templo"), MotionEvent.ACTION_DOWN, 1, 1);
        events();
        ShadowGame.touchFlags |= 0x400;
        Launch.run(200);
        assertEquals(List.of("skillHold false", "keyUp 59"), events());
        assertNull(view("Recoger"));
        assertEquals(1, shown(JoystickView.class).size());
        ShadowGame.touchFlags |= 8;
        Launch.run(200);
        assertTrue(shown(JoystickView.class).isEmpty());
        assertNull(gear());
    }

    @Test
    public void optionsRunTheirActionsSpanAnOddLastOneAndKeepHiddenControls() throws Exception {
        startInGame();
        gear().performClick();
        Launch.run(200);
        assertNotNull(view("Opciones"));
        events();
        tap("Quest");
        assertEquals(List.of("keyDown 48", "keyUp 48"), events());
        assertNull(view("Opciones"));

        ShadowGame.touchFlags &= ~1;      // Windows Time goes: thirteen options
        gear().performClick();
        Launch.run(200);
        assertEquals(null, view("Windows Time"));
        final GridLayout.LayoutParams last = (GridLayout.LayoutParams) view("Ocultar botones").getLayoutParams();
        assertTrue(last.width > ((GridLayout.LayoutParams) view("Quest").getLayoutParams()).width);
        tap("Ocultar joystick");
        assertTrue(shown(JoystickView.class).isEmpty());

        ShadowGame.TEXTS.put(0x181, "Options");
        ShadowGame.TEXTS.put(0xE7A, "Pick up");
        ShadowGame.langType = 1;
        start();
        ShadowGame.inGame = true;
        Launch.run(200);
        assertNotNull(view("Pick up"));
        assertTrue(shown(JoystickView.class).isEmpty());
        gear().performClick();
        Launch.run(200);
        assertNotNull(view("Mostrar joystick"));
    }

    @Test
    public void theJoystickSendsItsDirectionAndCentresOnRelease() throws Exception {
        startInGame();
        final JoystickView joystick = shown(JoystickView.class).get(0);
        final float w = joystick.getWidth(), h = joystick.getHeight();
        touch(joystick, MotionEvent.ACTION_DOWN, w / 2, h / 2);
        touch(joystick, MotionEvent.ACTION_MOVE, w, h / 2);
        touch(joystick, MotionEvent.ACTION_UP, w, h / 2);
        assertEquals(List.of("command 20 100 0", "command 20 0 0"), events());
    }

    @Test
    public void backGoesToTheTopOverlayAndPauseLetsGoOfTheSkill() throws Exception {
        startInGame();
        ShadowGame.moveOpen = true;
        ShadowGame.chatRequest = true;
        ShadowGame.menuRequest = true;
        Launch.run(200);
        events();
        final KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(back);
        assertNull(view("Menú del juego"));
        activity.dispatchKeyEvent(back);
        activity.dispatchKeyEvent(back);
        assertEquals(List.of("command 22 0 0", "chatOpen false"), events());

        touch(view("Skill"), MotionEvent.ACTION_DOWN, 1, 1);
        controller.pause();
        controller.resume();
        assertEquals(List.of("skillHold true", "skillHold false", "background true",
                "background false"), events());

        controller.pause().stop().destroy();
        ShadowGame.menuRequest = true;
        Launch.run(300);
        assertTrue("the poll outlives the activity", ShadowGame.menuRequest);
    }
}
