/*
 * Stand-in for the game's native library (libmain.so), which can't run here: a Robolectric
 * shadow of MainActivity's natives, holding one small world (two server groups, three servers of
 * which one is closed, a move list of three maps of which one is not allowed, a top menu and one
 * sub-step). No rendering, no network, no game rules. Every call the Java side makes into it is
 * appended to EVENTS; tests and runs set its state.
 */
package com.vallenix.client;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.libsdl.app.SDLActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MainActivity.class)
public class ShadowGame extends ShadowActivity {

    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());
    public static final Map<Integer, String> TEXTS = Collections.synchronizedMap(new HashMap<>());
    public static final Map<Integer, String> MENU = Collections.synchronizedMap(new HashMap<>());
    public static final List<String> CHAT = Collections.synchronizedList(new ArrayList<>());

    public static volatile int loginState;
    public static volatile boolean inGame;
    public static volatile int touchFlags;
    public static volatile float worldRight;
    public static volatile boolean chatRequest;
    public static volatile boolean menuRequest;
    public static volatile int langType;
    public static volatile String servers;
    public static volatile String moveList;
    public static volatile boolean moveOpen;   // the game's move window
    public static volatile String loginTitle;
    public static volatile String user;

    static {
        reset();
    }

    public static void reset() {
        EVENTS.clear();
        TEXTS.clear();
        CHAT.clear();
        MENU.clear();
        MENU.put(0, "1\tOpciones\t1\n2\tAyuda\t0");
        MENU.put(1, "3\tSonido\t0\n4\tMúsica\t0");
        loginState = 0;
        inGame = false;
        touchFlags = 0x337;
        worldRight = 1f;
        chatRequest = false;
        menuRequest = false;
        langType = 0;
        servers = "G\t0\tValle\tServidores normales\n"
                + "G\t1\tFrontera\tServidores PvP\n"
                + "S\t0\t0\tValle 1\t42\t0\t0\n"
                + "S\t0\t1\tValle 2\t128\t0\t0\n"
                + "S\t1\t0\tFrontera 1\t100\t1\t1";
        moveOpen = false;
        moveList = "0\tCiudad\t1\t0\t1\n1\tBosque\t10\t2000\t1\n2\tDesierto\t400\t50000\t0";
        loginTitle = "";
        user = "";
    }

    static void event(String event) {
        EVENTS.add(event);
    }

    @Implementation
    protected static void nativeCommand(int cmd, int a, int b) {
        event("command " + cmd + " " + a + " " + b);
        if (cmd == 5) {
            for (String line : servers.split("\n")) {
                final String[] f = line.split("\t");
                if (f[0].equals("S") && f[1].equals("" + a) && f[2].equals("" + b)) loginTitle = f[3];
            }
            loginState = 2;
        } else if (cmd == 7) {
            loginState = 1;
        } else if (cmd == 8) {
            ((Activity) SDLActivity.getContext()).finish();
        } else if (cmd == 21 || cmd == 22) {
            moveList = "";
        }
    }

    @Implementation
    protected static int nativeLoginState() {
        return loginState;
    }

    @Implementation
    protected static void nativeLogin(String id, String password) {
        event("login " + id + " " + password);
        user = id;
        loginState = 0;
        inGame = true;
    }

    @Implementation
    protected static String nativeDescribeLogin() {
        return loginTitle + "\t" + user;
    }

    @Implementation
    protected static void nativeChatSend(int channelPid, String target, String text) {
        event("chat " + channelPid + " " + target + " " + text);
        CHAT.add(channelPid + "\t" + user + ": " + text);
    }

    @Implementation
    protected static void nativeChatOpen(boolean open) {
        event("chatOpen " + open);
    }

    @Implementation
    protected static String nativeDescribeChat() {
        return String.join("\n", CHAT);
    }

    @Implementation
    protected static String nativeDescribeMoveList() {
        return moveOpen ? moveList : "";
    }

    @Implementation
    protected static String nativeDescribeOptions(int step) {
        return MENU.getOrDefault(step, "");
    }

    @Implementation
    protected static String nativeDescribeServers() {
        return servers;
    }

    @Implementation
    protected static boolean nativeTakeChatRequest() {
        final boolean request = chatRequest;
        chatRequest = false;
        return request;
    }

    @Implementation
    protected static String nativeText(int resId) {
        return TEXTS.getOrDefault(resId, "");
    }

    @Implementation
    protected static boolean nativeInGame() {
        return inGame;
    }

    @Implementation
    protected static int nativeTouchFlags() {
        return touchFlags;
    }

    @Implementation
    protected static float nativeWorldRight() {
        return worldRight;
    }

    @Implementation
    protected static boolean nativeTakeMenuRequest() {
        final boolean request = menuRequest;
        menuRequest = false;
        return request;
    }

    @Implementation
    protected static void nativeToggleKeys() {
        event("toggleKeys");
    }

    @Implementation
    protected static int nativeLangType() {
        return langType;
    }

    @Implementation
    protected static void nativeSkillHold(boolean down) {
        event("skillHold " + down);
    }

    @Implementation
    protected static void nativeBackground(boolean background) {
        event("background " + background);
    }
}
