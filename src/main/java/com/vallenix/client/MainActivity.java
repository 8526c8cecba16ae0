/*
 * Hosts the SDL-rendered game and lays an Android overlay of touch controls over SDL's layout: a
 * joystick, a held skill button, small action buttons, three skill-key buttons, PvP and temple
 * buttons, and a gear that opens an options panel. onCreate builds every view hidden, then starts
 * a main-thread poll that reschedules itself every 150 ms. Each tick reads the native in-game
 * state and a flag word, shows or hides controls and panel entries, repaints button states, and
 * relabels text after a language change. It also opens chat or the menu on native request and
 * shifts the right-side controls with the world's right edge. Touches go back to native as key
 * down/up pairs, numbered commands or a skill hold; only one hold exists at a time, and
 * releaseSkill clears it when its button hides or the app pauses.
 */
package com.vallenix.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

/** Host activity: SDL renders the game, this adds the on-screen touch controls. */
public class MainActivity extends SDLActivity {

    // Native commands.
    private static final int CMD_CAMERA = 23;
    /**
     * Sent by the target button with both arguments zero.
     */
    private static final int CMD_NEXT_TARGET = 24;
    /**
     * Sent with the key number 1 to 3 as the first argument, and 0 for a tap or 1 for a long press
     * as the second.
     */
    private static final int CMD_SKILL_KEY = 25;
    // Button sizes and positions, in dp.
    private static final int POTION = 36;
    /**
     * Side of the pickup, target, PvP and temple buttons; potion and skill-key buttons are built
     * 36 dp wide.
     */
    private static final int SMALL = 42;
    /**
     * PvP and temple base margins; the poll adds the current pixel shift to their dp value, so
     * changing these moves the buttons at every shift.
     */
    private static final int PVP_RIGHT = 26;
    private static final int PVP_BOTTOM = 114;
    private static final int TEMPLE_RIGHT = 128;
    private static final int TEMPLE_BOTTOM = 134;

    // Panel options: {id res, default label, virtual key / command}.
    private static final Object[][] OPTIONS = {
        {0xE6C, "Movelist", 41}, {0xE6D, "Quest", 48}, {0xE74, "Party", 44},
        {0xE75, "Guild", 35}, {0x3AA, "Command Window", 32}, {0, "MU Helper", 54},
        {0xE6E, "Windows Time", 36}, {0xE6F, "Item Bank", 38},
        {0xE70, "Bot", 30}, {0xE71, "Chat", -2},     // open the on-screen chat
        {0xE7B, "Cámara", -3},                      // camera command
        {0xE6B, "Menú del juego", -1},               // open the menu
        {0xE81, "Ocultar joystick", -4},             // hide/show the joystick
        {0xE83, "Ocultar botones", -5},              // hide/show action buttons
    };

    /**
     * Rewritten on each poll from bit 0x200 of the touch flags; the same bit also decides four
     * panel entries.
     */
    private static volatile boolean sGens = false;  // set from the touch flags

    static boolean hasGens() { return sGens; }

    private View mPanel;            // the whole options panel
    private GridLayout mGrid;       // options, 2 per row
    private TouchLogin mLogin;
    private TouchChat mChat;
    private TouchMoveList mMoveList;
    private TouchMenu mMenu;
    /**
     * Copied into a local before use in waitForUpdate and onNewIntent, so one null check covers
     * each use.
     */
    private volatile UpdateScreen mUpdate;
    private View mJoystick, mGear;
    private TextView mSkillButton, mPvpButton, mTempleButton;
    private boolean mHideJoystick = false;   // hidden by the user, persisted
    private boolean mHideButtons = false;
    /**
     * Last PvP light painted, so paintRound runs only when bit 0x40 changes.
     */
    private boolean mPvpOn = false;

    // The action buttons, and their fixed right margins, shifted together
    // when the world's right edge moves.
    private final List<TextView> mActionButtons = new ArrayList<>();
    /**
     * Parallel to mActionButtons: index i holds button i's base right margin in dp, which the poll
     * re-adds to each new pixel shift.
     */
    private final List<Integer> mActionRights = new ArrayList<>();

    /**
     * Panel entries keyed by the third OPTIONS column; those keys are all distinct, so each entry
     * has its own view.
     */
    private final Map<Integer, View> mOptionViews = new HashMap<>();
    /**
     * Starts at 0, so margins are first rewritten only once the world's right edge leaves the
     * screen's right edge.
     */
    private int mRightShift = 0;    // last applied world offset, in pixels

    /**
     * Bound to the main looper, so the poll runs on the UI thread and may touch views directly.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mCheckInGame = new Runnable() {
        @Override
        public void run() {
            final boolean inGame = nativeInGame();
            final int f = nativeTouchFlags();
            // The buttons only exist while the game itself is rendered.
            final boolean show = inGame && (f & 8) == 0;
            final int vis = show ? View.VISIBLE : View.GONE;
            final int visJoy = show && !mHideJoystick ? View.VISIBLE : View.GONE;
            // Action buttons also need the user not to have hidden them and flag bit 0x400 to be
            // clear.
            final boolean keys = show && !mHideButtons && (f & 0x400) == 0;
            final int visKeys = keys ? View.VISIBLE : View.GONE;
            // Entries keyed 44, 35, 32 and 54 follow bit 0x200, while 36, 38 and 30 follow bits 1,
            // 2 and 4; the grid is rebuilt only for entries whose visibility actually changes.
            sGens = (f & 0x200) != 0;
            setOptionVisible(44, sGens);
            setOptionVisible(35, sGens);
            setOptionVisible(32, sGens);
            setOptionVisible(54, sGens);
            setOptionVisible(36, (f & 1) != 0);
            setOptionVisible(38, (f & 2) != 0);
            setOptionVisible(30, (f & 4) != 0);
            // Each control is compared before setting, so most ticks change nothing in the view
            // tree.
            if (mJoystick.getVisibility() != visJoy) mJoystick.setVisibility(visJoy);
            // The skill button's visibility stands for the whole action group, so the group is
            // switched only when the skill button differs from the wanted state.
            if (mSkillButton.getVisibility() != visKeys) {
                mSkillButton.setVisibility(visKeys);
                for (TextView b : mActionButtons) b.setVisibility(visKeys);
                if (!keys) releaseSkill();   // a hidden skill must not stay held
            }
            if (mGear.getVisibility() != vis) {
                mGear.setVisibility(vis);
                if (!show) showPanel(false);     // the panel hides when its gear does
            }
            // The PvP button needs the action buttons shown plus bit 0x20.
            final int vPvp = keys && (f & 0x20) != 0 ? View.VISIBLE : View.GONE;
            if (mPvpButton.getVisibility() != vPvp) mPvpButton.setVisibility(vPvp);
            // Bit 0x40 decides whether the PvP button is drawn tinted.
            final boolean pvpOn = (f & 0x40) != 0;
            if (pvpOn != mPvpOn) {
                mPvpOn = pvpOn;
                paintRound(mPvpButton, pvpOn);
            }
            // The temple button needs the action buttons shown plus bit 0x100.
            final int vTemple = keys && (f & 0x100) != 0 ? View.VISIBLE : View.GONE;
            if (mTempleButton.getVisibility() != vTemple) {
                mTempleButton.setVisibility(vTemple);
                // releaseSkill drops whichever button is held, the base skill button included, not
                // only the temple one.
                if (vTemple == View.GONE) releaseSkill();
            }
            paintSkillKeys(f);
            updateLabels();
            // The login, chat and move-list overlays poll on the same 150 ms tick.
            mLogin.poll();
            // The chat request is read before show is checked, so it is read on every tick
            // whatever show is.
            if (nativeTakeChatRequest() && show) mChat.show();
            if (!inGame) mChat.hide();
            mChat.poll();
            // The move list is told whether it may show: in game and bit 0x10 set.
            mMoveList.poll(inGame && (f & 0x10) != 0);
            // The options panel is closed before the menu opens, so the two are never both
            // visible.
            if (nativeTakeMenuRequest() && inGame) { showPanel(false); mMenu.showMenu(); }
            if (!inGame && mMenu.isVisible()) mMenu.hide();
            // Shift the right-side controls by the part of the screen right
            // of the world's right edge.
            final int right = Math.round((1f - nativeWorldRight()) * mLayout.getWidth());
            // Margins and layout requests are issued only when the shift changes, not on every
            // tick.
            if (right != mRightShift) {
                mRightShift = right;
                ((RelativeLayout.LayoutParams) mSkillButton.getLayoutParams()).rightMargin = dp(24) + right;
                ((RelativeLayout.LayoutParams) mGear.getLayoutParams()).rightMargin = dp(12) + right;
                ((RelativeLayout.LayoutParams) mPvpButton.getLayoutParams()).rightMargin = dp(PVP_RIGHT) + right;
                ((RelativeLayout.LayoutParams) mTempleButton.getLayoutParams()).rightMargin = dp(TEMPLE_RIGHT) + right;
                mTempleButton.requestLayout();
                for (int i = 0; i < mActionButtons.size(); i++) {
                    TextView b = mActionButtons.get(i);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) b.getLayoutParams();
                    // The base margin is converted from dp and the shift is already in pixels: 84
                    // dp at density 2 with a 200 px shift gives 368 px.
                    lp.rightMargin = dp(mActionRights.get(i)) + right;
                    b.requestLayout();
                }
                mSkillButton.requestLayout();
                mPvpButton.requestLayout();
                mGear.requestLayout();
            }
            // Poll again in 150 ms.
            mHandler.postDelayed(this, 150);
        }
    };

    /**
     * Enables or disables one options panel entry by virtual key / command.
     * Hidden entries collapse and the rest repack into two columns.
     */
    private void setOptionVisible(final int key, final boolean visible) {
        // A null view covers keys with no panel entry, and an unchanged state returns early, so
        // the grid is rebuilt only on a real change.
        final View view = mOptionViews.get(key);
        final int state = visible ? View.VISIBLE : View.GONE;
        if (view == null || view.getVisibility() == state) return;
        view.setVisibility(state);
        layoutOptions();
    }

    /** Rebuilds the panel grid from the option views that are visible. */
    private void layoutOptions() {
        // Entries are collected in OPTIONS order, so the panel keeps one fixed order whichever
        // entries are hidden.
        final List<View> shown = new ArrayList<>();
        for (Object[] o : OPTIONS) {
            final View v = mOptionViews.get((Integer) o[2]);
            if (v != null && v.getVisibility() == View.VISIBLE) shown.add(v);
        }
        // Every child is removed and re-added with fresh params, because a hidden entry leaves
        // positions that the rest must fill.
        mGrid.removeAllViews();
        for (int i = 0; i < shown.size(); i++) {
            // An odd option count leaves the last one alone: give it both
            // columns so the grid has no hole.
            final boolean span = i == shown.size() - 1 && i % 2 == 0;
            // Example: with 5 shown, index i goes to row i/2 and column i%2; index 4 is last and
            // even, so it sits at row 2, column 0 and spans both columns.
            GridLayout.LayoutParams glp = new GridLayout.LayoutParams(
                    GridLayout.spec(i / 2),
                    GridLayout.spec(i % 2, span ? 2 : 1));
            // 260 dp fills two columns: two 128 dp cells with 2 dp margins each take 264 dp, which
            // equals 260 plus the spanning cell's own 4 dp of margins.
            glp.width = dp(span ? 260 : 128);
            glp.height = dp(30);
            glp.setMargins(dp(2), dp(2), dp(2), dp(2));
            mGrid.addView(shown.get(i), glp);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Overlays are checked in a fixed order: the menu takes Back or Escape, while the move
        // list, chat and login take Back only. Both the down and up events are consumed so neither
        // reaches SDL, and the action runs on up only, so one press acts once.
        final int code = event.getKeyCode();
        if (mMenu != null && mMenu.isVisible()
                && (code == KeyEvent.KEYCODE_BACK
                    || code == KeyEvent.KEYCODE_ESCAPE)) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                mMenu.back();
            }
            return true;
        }
        if (mMoveList != null && mMoveList.isVisible()
                && code == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                mMoveList.close();
            }
            return true;
        }
        if (mChat != null && mChat.isVisible()
                && code == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) mChat.hide();
            return true;
        }
        if (mLogin != null && mLogin.isVisible()
                && code == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                mLogin.back();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected String[] getLibraries() {
        // SDLActivity loads these in array order, so SDL3 is loaded before the game library.
        return new String[]{"SDL3", "main"};
    }

    // The game's own SDL surface.
    @Override
    protected SDLSurface createSDLSurface(Context context) {
        // SDLActivity calls this to build its drawing surface, and the game's own surface class is
        // used in its place.
        return new GameSurface(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CrashLog.save(this);
        super.onCreate(savedInstanceState);
        // If super.onCreate left no layout, no controls are built and the poll never starts;
        // onPause, onDestroy and dispatchKeyEvent all cope with the fields still being null.
        if (mLayout == null) return;
        // The hide choices are read before the views are built, so the first poll already honors
        // them.
        final SharedPreferences prefs = getSharedPreferences("controls", MODE_PRIVATE);
        mHideJoystick = prefs.getBoolean("hideJoystick", false);
        mHideButtons = prefs.getBoolean("hideButtons", false);
        addJoystick();
        addSkillButton();
        addActionButtons();
        addOptions();
        mLogin = new TouchLogin(this, mLayout);
        mChat = new TouchChat(this, mLayout);
        mMoveList = new TouchMoveList(this, mLayout);
        mMenu = new TouchMenu(this, mLayout);
        mUpdate = new UpdateScreen(this, mLayout);
        mUpdate.start();
        // Every control starts GONE, and the first poll tick shows those that the game state calls
        // for.
        mJoystick.setVisibility(View.GONE);
        mSkillButton.setVisibility(View.GONE);
        for (TextView b : mActionButtons) b.setVisibility(View.GONE);
        mPvpButton.setVisibility(View.GONE);
        mTempleButton.setVisibility(View.GONE);
        mGear.setVisibility(View.GONE);
        // Starts the poll; it reposts itself from then on until onDestroy removes it.
        mHandler.post(mCheckInGame);
    }

    /** True when startup may continue, or when there is no update screen. */
    public boolean waitForUpdate() {
        final UpdateScreen u = mUpdate;
        return u == null || u.waitForUpdate();
    }

    // The installer's result arrives here as a new intent.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        final UpdateScreen u = mUpdate;
        // Only intents whose action is UpdateScreen.ACTION_INSTALLED reach the update screen;
        // other intents get only SDLActivity's handling.
        if (u != null && intent != null
                && UpdateScreen.ACTION_INSTALLED.equals(intent.getAction())) {
            u.onInstallResult(intent);
        }
    }

    @Override
    protected void onPause() {
        releaseSkill();     // never leave a skill held across an app switch
        // The native side is told about the background before super.onPause, and about the
        // foreground only after super.onResume.
        setBackground(true);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setBackground(false);
    }

    @Override
    protected void onDestroy() {
        // The poll reposts itself, so it is removed here or it would outlive the activity.
        mHandler.removeCallbacks(mCheckInGame);
        super.onDestroy();
    }

    private static void setBackground(boolean background) {
        try {
            nativeBackground(background);
        } catch (UnsatisfiedLinkError ignored) {
            // The native library may not be loaded.
        }
    }

    private void addJoystick() {
        final JoystickView joy = new JoystickView(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                dp(110), dp(110));
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // A 110 dp square anchored bottom-left, 14 dp in and 48 dp up.
        lp.leftMargin = dp(14);
        lp.bottomMargin = dp(48);
        mLayout.addView(joy, lp);
        mJoystick = joy;
    }

    // Base skill button, held while touched.
    private void addSkillButton() {
        mSkillButton = roundButton("Skill", R.drawable.ctl_skill);
        // A touch listener is used instead of a click listener, because a hold needs both the
        // press and the release.
        mSkillButton.setOnTouchListener((v, e) -> skillTouch(mSkillButton, false, e));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                dp(50), dp(50));
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // This 24 dp must match the dp(24) the poll uses when it re-applies the shift, or the
        // button jumps on the first shift.
        lp.rightMargin = dp(24);
        lp.bottomMargin = dp(56);
        mLayout.addView(mSkillButton, lp);
    }

    // The skill button currently held, if any.
    private TextView mSkillDown = null;
    private boolean mSkillShift = false;   // the held button also holds key 59

    /**
     * Returns true for every action, so the view keeps receiving the gesture through to its UP or
     * CANCEL.
     */
    private boolean skillTouch(TextView view, boolean shift, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press on a second button while one is held is ignored, and its release is
                // ignored too because mSkillDown is not that view.
                if (mSkillDown == null) {   // one skill at a time
                    mSkillDown = view;
                    mSkillShift = shift;
                    // For a shifted button, key 59 goes down before the skill hold starts;
                    // releaseSkill undoes the two in reverse order.
                    if (shift) onNativeKeyDown(59);
                    nativeSkillHold(true);
                    paintRound(view, true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSkillDown == view) releaseSkill();
                return true;
            default:
                return true;
        }
    }

    // The pickup and target buttons, potions, the 1-3 skill keys, PvP and
    // temple buttons.
    private final TextView[] mSkillKeys = new TextView[3];
    /**
     * -1 can never equal a masked value, so the first paintSkillKeys call always paints.
     */
    private int mSkillKeyFlags = -1;   // last skill-key states painted

    private void addActionButtons() {
        // smallButton takes resource id, default text, right and bottom margins in dp, size in dp
        // and icon.
        TextView pick = smallButton(0xE7A, "Recoger", 84, 50, SMALL, R.drawable.ctl_pick);
        pick.setOnClickListener(v -> pressKey(62));
        // The right value given to addAction must equal the one given to smallButton, because the
        // poll rebuilds the margin from it.
        addAction(pick, 84);
        TextView target = smallButton(0xE7C, "Objetivo", 78, 104, SMALL, R.drawable.ctl_target);
        target.setOnClickListener(v -> nativeCommand(CMD_NEXT_TARGET, 0, 0));
        addAction(target, 78);
        // Potion buttons Q, W, E.
        final int[] keys = {45, 51, 33};
        final String[] names = {"Q", "W", "E"};
        final int[] icons = {R.drawable.ctl_potion_q, R.drawable.ctl_potion_w,
            R.drawable.ctl_potion_e};
        for (int i = 0; i < 3; i++) {
            final int key = keys[i];
            // Potions sit at right margins 212, 172 and 132 dp, 52 dp from the bottom.
            final int right = 212 - i * 40;
            TextView b = smallButton(0, names[i], right, 52, 36, icons[i]);
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            b.setOnClickListener(v -> pressKey(key));
            addAction(b, right);
        }
        // The 1-3 skill keys, round buttons: tap sends the key, long press
        // sends it with 1.
        for (int i = 0; i < mSkillKeys.length; i++) {
            final int key = i + 1;
            final int right = 212 - i * 40;
            // Skill keys reuse the potion columns one row higher, at 94 dp from the bottom.
            TextView b = smallButton(0, String.valueOf(key), right, 94, 36, R.drawable.ctl_temple);
            // The icon background is replaced by an oval GradientDrawable; paintSkillKeys casts
            // each skill key's background to that class, so this replacement has to stay.
            final GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            b.setBackground(bg);
            b.setGravity(Gravity.CENTER);
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            b.setOnClickListener(v -> nativeCommand(CMD_SKILL_KEY, key, 0));
            // Returning true marks the long press as handled, so Android does not also fire the
            // tap listener and send the key with 0.
            b.setOnLongClickListener(v -> {
                nativeCommand(CMD_SKILL_KEY, key, 1);
                return true;
            });
            mSkillKeys[i] = b;
            addAction(b, right);
        }
        // Paints the no-flag look until the poll delivers real flags.
        paintSkillKeys(0);
        // The PvP toggle; it lights while PvP is on.
        mPvpButton = smallButton(0, "PvP", PVP_RIGHT, PVP_BOTTOM, SMALL, R.drawable.ctl_pvp);
        mPvpButton.setOnClickListener(v -> pressKey(137));
        // The temple button: held like the skill button, together with key 59.
        mTempleButton = smallButton(0xE7D, "Templo", TEMPLE_RIGHT, TEMPLE_BOTTOM, SMALL, R.drawable.ctl_temple);
        // The shift argument true makes this hold also press key 59.
        mTempleButton.setOnTouchListener((v, e) -> skillTouch(mTempleButton, true, e));
    }

    // Per skill key, one flag bit lights its text and one its ring and fill.
    private static final int KEY_TEXT = 0x2000;
    private static final int KEY_RING = 0x20000;
    private static final int KEY_MASK = 0xEE000;

    /**
     * Example: f = 0x24000 lights key 1's ring and fill (0x20000) and key 2's text (0x4000),
     * leaving key 3 dim.
     */
    private void paintSkillKeys(final int f) {
        final int keys = f & KEY_MASK;
        // Unchanged bits return early, so the three drawables are repainted only on a change.
        if (keys == mSkillKeyFlags) return;
        mSkillKeyFlags = keys;
        for (int i = 0; i < mSkillKeys.length; i++) {
            final boolean textOn = (keys & (KEY_TEXT << i)) != 0;
            final boolean ringOn = (keys & (KEY_RING << i)) != 0;
            final GradientDrawable bg = (GradientDrawable) mSkillKeys[i].getBackground();
            bg.setColor(ringOn ? 0xD0284E78 : 0xB0141A24);
            bg.setStroke(dp(2), ringOn ? 0xFFF5D98A : 0xFF4F83A8);
            mSkillKeys[i].setTextColor(textOn ? 0xFFF5D98A : 0x80FFFFFF);
        }
    }

    private void addAction(final TextView button, final int right) {
        mActionButtons.add(button);
        mActionRights.add(right);
    }

    private void releaseSkill() {
        // A no-op when nothing is held, so the poll and onPause may call it on every occasion.
        if (mSkillDown == null) return;
        nativeSkillHold(false);
        if (mSkillShift) onNativeKeyUp(59);
        paintRound(mSkillDown, false);
        mSkillDown = null;
        mSkillShift = false;
    }

    private TextView smallButton(int res, String desc, int right, int bottom, int size, int icon) {
        // Each button is registered through label, so a language change re-texts it; a resource id
        // of 0 keeps the given text.
        TextView b = roundButton(desc, icon);
        label(b, res, desc);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                dp(size), dp(size));
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.rightMargin = dp(right);
        lp.bottomMargin = dp(bottom);
        mLayout.addView(b, lp);
        return b;
    }

    private void addOptions() {
        final TextView gear = roundButton("", R.drawable.ctl_options);
        // The gear toggles the panel, while the cross, any entry and the menu request close it.
        gear.setOnClickListener(v -> showPanel(mPanel.getVisibility() != View.VISIBLE));
        mGear = gear;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                dp(40), dp(40));
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.rightMargin = dp(12);
        lp.topMargin = dp(28);
        // The generated id lets the panel be placed with a LEFT_OF rule against the gear.
        gear.setId(View.generateViewId());
        mLayout.addView(gear, lp);

        final LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(8), dp(6), dp(8), dp(8));
        final GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(10));
        bg.setColor(0xE01417FE);
        bg.setStroke(dp(2), 0xFF6E6248);
        panel.setBackground(bg);

        // A title row: the panel label plus a cross that shuts the panel.
        final LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        final TextView headLabel = new TextView(this);
        label(headLabel, 0x181, "Opciones");
        headLabel.setTextColor(0xFFF0E6C8);
        headLabel.setTypeface(Typeface.DEFAULT_BOLD);
        headLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        head.addView(headLabel, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        final TextView close = new TextView(this);
        close.setText("✕");
        close.setTextColor(0xFFFFFFFF);
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(v -> showPanel(false));
        head.addView(close, new LinearLayout.LayoutParams(dp(28), dp(28)));
        panel.addView(head);

        mGrid = new GridLayout(this);
        mGrid.setColumnCount(2);
        // One TextView per OPTIONS row, registered for relabelling and keyed by its third column.
        for (Object[] o : OPTIONS) {
            final int res = (Integer) o[0];
            final String desc = (String) o[1];
            final int key = (Integer) o[2];
            final TextView item = new TextView(this);
            label(item, res, desc);
            item.setTextColor(0xFFF0F0F0);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            item.setGravity(Gravity.CENTER);
            item.setPadding(dp(10), 0, dp(6), 0);
            item.setSingleLine(true);
            final GradientDrawable ibg = new GradientDrawable();
            ibg.setCornerRadius(dp(6));
            ibg.setColor(0xFF26262A);
            ibg.setStroke(dp(1), 0xFF4A4436);
            item.setBackground(ibg);
            item.setOnClickListener(v -> {
                showPanel(false);
                // Non-negative keys other than 0 are sent as a key tap; each negative key runs a
                // local action instead.
                if (key == 0) nativeToggleKeys();
                else if (key == -2) mChat.show();
                else if (key == -3) nativeCommand(CMD_CAMERA, 0, 0);
                else if (key == -4 || key == -5) toggleControls(key == -4);
                else if (key == -1) mMenu.showMenu();
                else pressKey(key);
            });
            mOptionViews.put(key, item);
        }
        // Lays out every entry once; the poll then hides those whose flags are clear.
        layoutOptions();
        panel.addView(mGrid);
        // Runs after the entries exist, so the two hide/show entries read right for the persisted
        // state from the start.
        labelControls();
        panel.setVisibility(View.GONE);
        // Keep clicks on the panel itself from reaching whatever is behind.
        panel.setClickable(true);

        RelativeLayout.LayoutParams plp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The panel opens beside the gear, at the same 28 dp top margin.
        plp.addRule(RelativeLayout.LEFT_OF, gear.getId());
        plp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        plp.topMargin = dp(28);
        plp.rightMargin = dp(6);
        mPanel = panel;
        mLayout.addView(panel, plp);
    }

    private void toggleControls(boolean joystick) {
        // Flips one choice and saves both; the views change on the next poll tick, which reads the
        // two fields.
        if (joystick) mHideJoystick = !mHideJoystick;
        else mHideButtons = !mHideButtons;
        getSharedPreferences("controls", MODE_PRIVATE).edit()
            .putBoolean("hideJoystick", mHideJoystick)
            .putBoolean("hideButtons", mHideButtons)
            .apply();
        labelControls();
    }

    private void labelControls() {
        final View j = mOptionViews.get(-4);
        // Picks the resource id and text for the action the entry would now perform.
        relabel(j, mHideJoystick ? 0xE82 : 0xE81,
            mHideJoystick ? "Mostrar joystick" : "Ocultar joystick");
        final View b = mOptionViews.get(-5);
        relabel(b, mHideButtons ? 0xE84 : 0xE83,
            mHideButtons ? "Mostrar botones" : "Ocultar botones");
    }

    private void relabel(final View view, final int res, final String desc) {
        // The stored label record is rewritten as well, so a later language change keeps the new
        // text and not the first one.
        for (Object[] o : mLabels) {
            if (o[0] == view) {
                o[1] = res;
                o[2] = desc;
            }
        }
        ((TextView) view).setText(t(res, desc));
    }

    private void showPanel(boolean show) {
        mPanel.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    // The game's text for a resource id, or the default when it has none.
    static String t(int res, String desc) {
        // Ids of 0 or less skip the native lookup, and a null or empty native text falls back to
        // the default.
        if (res <= 0) return desc;
        final String loaded = nativeText(res);
        return loaded == null || loaded.isEmpty() ? desc : loaded;
    }

    /**
     * Each record is {view, resource id, default text}, reapplied on every language change.
     */
    private final List<Object[]> mLabels = new ArrayList<>();
    /**
     * -1 forces one full relabel as soon as the game can supply text.
     */
    private int mLang = -1;

    private void label(TextView view, int res, String desc) {
        mLabels.add(new Object[]{view, res, desc});
        view.setText(t(res, desc));
    }

    // Relabels the controls when the game's language changes.
    private void updateLabels() {
        final int lang = nativeLangType();
        // While the header text for 0x181 is still null or empty, mLang is left unchanged, so the
        // relabel is retried on the next tick.
        final String probe = nativeText(0x181);   // the panel header
        if (lang == mLang || probe == null || probe.isEmpty()) return;
        mLang = lang;
        for (Object[] o : mLabels) {
            ((TextView) o[0]).setText(t((Integer) o[1], (String) o[2]));
        }
    }

    /**
     * Down then up at once: a tap with no hold.
     */
    private static void pressKey(int code) {
        onNativeKeyDown(code);
        onNativeKeyUp(code);
    }

    private TextView roundButton(String desc, int drawable) {
        final TextView b = new TextView(this);
        b.setText(desc);
        b.setTextColor(0xFFF5D98A);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        b.setShadowLayer(dp(2), 0, 0, 0xFF000000);
        b.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        b.setIncludeFontPadding(false);
        b.setSingleLine(true);
        // mutate gives this button its own drawable state, so one button's color filter does not
        // tint others made from the same resource.
        b.setBackground(getDrawable(drawable).mutate());
        paintRound(b, false);
        return b;
    }

    // A pressed or active button gets a tinted overlay.
    private void paintRound(TextView button, boolean down) {
        if (down) {
            // SRC_ATOP tints only the drawable's opaque pixels, keeping the button's shape.
            button.getBackground().setColorFilter(0x90FF3010, PorterDuff.Mode.SRC_ATOP);
        } else {
            button.getBackground().clearColorFilter();
        }
    }

    private int dp(int value) {
        // The cast truncates: 42 dp at density 2.625 gives 110.25, stored as 110 px.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    // Native side of the game.
    static native void nativeCommand(int cmd, int a, int b);

    static native int nativeLoginState();

    static native void nativeLogin(String id, String password);

    static native String nativeDescribeLogin();

    static native void nativeChatSend(int channelPid, String target, String text);

    static native void nativeChatOpen(boolean open);

    static native String nativeDescribeChat();

    static native String nativeDescribeMoveList();

    static native String nativeDescribeOptions(int step);

    static native String nativeDescribeServers();

    private static native boolean nativeTakeChatRequest();

    static native String nativeText(int resId);

    private static native boolean nativeInGame();

    /**
     * Bit set read once per poll; mCheckInGame and paintSkillKeys give each bit its use.
     */
    private static native int nativeTouchFlags();

    /**
     * The x where the world ends, as a fraction of width; 1 yields no shift of the right-side
     * controls.
     */
    private static native float nativeWorldRight();

    private static native boolean nativeTakeMenuRequest();

    private static native void nativeToggleKeys();

    private static native int nativeLangType();

    /**
     * Started and stopped only through skillTouch and releaseSkill, which keep at most one hold
     * active.
     */
    private static native void nativeSkillHold(boolean down);

    private static native void nativeBackground(boolean background);
}
