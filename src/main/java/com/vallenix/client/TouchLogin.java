/*
 * Drives touch screens for server choice and login over the game, following the login state that
 * MainActivity.nativeLoginState() reports on each poll. poll compares that state with the screen
 * built last and rebuilds the inherited overlay when they differ. While the server list is open,
 * it also refills the lists whenever the native server description text changes and asks for a
 * refresh at most every 10 s. Server commands and login hide the overlay and set a waiting flag,
 * so poll builds nothing until the native state moves off the state the request was sent from. The
 * first server screen shows only an Enter button, and tapping it sets mEntered so later server
 * screens go straight to the list.
 */
package com.vallenix.client;

import android.app.Activity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

// Pantallas táctiles de login y de elección de servidor, montadas sobre el
// juego según el estado de login que indica el código nativo.
final class TouchLogin extends TouchOverlay {

	/**
	 * Values compared with the native login state. Any other value leaves the overlay visible,
	 * empty and dimmed, because none of the build methods run for it.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_SERVERS = 1;
	private static final int STATE_LOGIN = 2;

	/**
	 * Command codes passed as the first argument of nativeCommand. SERVER carries the group id and
	 * server id, and REFRESH carries 1 after a group change or 0 for the periodic refresh.
	 */
	private static final int CMD_LOGIN_SERVER = 5;
	private static final int CMD_LOGIN_CANCEL = 7;
	private static final int CMD_LOGIN_EXIT = 8;
	private static final int CMD_LOGIN_REFRESH = 9;

	// Claves de texto para MainActivity.t().
	private static final int T_CHOOSE_SERVER = 382;
	private static final int T_EXIT_GAME = 381;
	private static final int T_USER = 450;
	private static final int T_PASSWORD = 451;
	private static final int T_VOLVER = 1306;
	private static final int T_NO_SERVERS = 3685;
	private static final int T_FULL = 3686;
	private static final int T_CLOSED = 3687;
	private static final int T_ENTER = 3688;

	/**
	 * State whose views are currently built. Resetting it to STATE_NONE makes the next poll
	 * rebuild even if the native state has not changed.
	 */
	private int mShown = STATE_NONE;
	private boolean mWaiting = false;     // comando mandado, esperando el cambio de estado
	/**
	 * State a command or login was sent from; poll does nothing while the native state still
	 * equals it.
	 */
	private int mWaitingFrom = STATE_NONE;
	private boolean mEntered = false;     // ya se toco Entrar
	private int mGroup = 0;               // grupo elegido
	/**
	 * Last server description drawn. Setting it to "" forces a refill on the next poll unless the
	 * native text is empty too.
	 */
	private String mServers = "";
	/**
	 * Starts at 0, so the first poll that shows the list asks for a refresh at once.
	 */
	private long mLastRefresh = 0;

	private EditText mUser;
	private EditText mPassword;
	private LinearLayout mGroupList;
	private TextView mDescription;
	private LinearLayout mServerList;

	TouchLogin(Activity activity, ViewGroup root) {
		super(activity, root);
	}

	// Atrás: cancela el login o, en la lista de servidores, sale del juego.
	void back() {
		if (mShown == STATE_LOGIN) {
			command(CMD_LOGIN_CANCEL, 0, 0);
		} else if (mShown == STATE_SERVERS) {
			command(CMD_LOGIN_EXIT, 0, 0);
		}
	}

	// Sigue el estado de login nativo y rehace la pantalla cuando cambia.
	void poll() {
		int state = MainActivity.nativeLoginState();

		if (mWaiting) {
			// Tras mandar un comando no se repinta hasta que el estado
			// nativo deje de ser el de partida.
			if (state == mWaitingFrom) return;
			// Example: a server is tapped from state 1, so mWaitingFrom is 1. poll returns early
			// while the state stays 1. When the state turns to 2, the flag clears, and because
			// mShown is STATE_NONE the login panel is built.
			mWaiting = false;
		}

		if (state != mShown) {
			mShown = state;
			mOverlay.removeAllViews();
			hideKeyboard();

			// La primera vez en servidores solo se enseña el botón Entrar,
			// sin fondo oscuro.
			boolean enter = (state == STATE_SERVERS && !mEntered);
			// The Enter-only screen is transparent and not clickable, so touches outside the
			// button reach the game.
			mOverlay.setBackgroundColor(enter ? 0x00000000 : 0x66000000);
			mOverlay.setClickable(!enter);
			if (enter) {
				buildEnter();
			} else if (state == STATE_SERVERS) {
				buildServers();
			} else if (state == STATE_LOGIN) {
				buildLogin();
			}
			mOverlay.setVisibility(state == STATE_NONE ? View.GONE : View.VISIBLE);
		}

		// Con la lista de servidores visible: se repinta si cambia y se pide
		// un refresco cada 10 s.
		if (state == STATE_SERVERS && mEntered) {
			String described = MainActivity.nativeDescribeServers();
			if (!described.equals(mServers)) {
				mServers = described;
				fillServers();
			}
			long now = System.currentTimeMillis();
			// Example: with mLastRefresh at 0, the first poll on the list sends a refresh. After
			// that, a refresh is sent only once more than 10000 ms have passed.
			if (now - mLastRefresh > 10000) {
				mLastRefresh = now;
				MainActivity.nativeCommand(CMD_LOGIN_REFRESH, 0, 0);
			}
		}
	}

	/**
	 * Clears the screen before sending, so a second tap cannot send the command again. If the
	 * native state never leaves mWaitingFrom, the overlay stays hidden.
	 */
	private void command(int command, int arg1, int arg2) {
		mWaiting = true;
		mWaitingFrom = mShown;
		hideKeyboard();
		mOverlay.setVisibility(View.GONE);
		mOverlay.removeAllViews();
		mShown = STATE_NONE;
		MainActivity.nativeCommand(command, arg1, arg2);
	}

	private void buildEnter() {
		// Sin panel: solo el botón Entrar centrado sobre el juego.
		TextView enter = button(MainActivity.t(T_ENTER, "Entrar"), () -> {
			mEntered = true;
			// Resetting mShown makes the nested poll see a change and build the full dimmed server
			// list right away.
			mShown = STATE_NONE;
			poll();
		});
		enter.setTextSize(14);
		enter.setBackground(box(0xe05a4a28, 0xffd8b860));
		mOverlay.addView(enter, new FrameLayout.LayoutParams(dp(120), dp(36), Gravity.CENTER));
	}

	// -- Selección de servidor ------------------------------------------------

	private void buildServers() {
		LinearLayout panel = panel(MainActivity.t(T_CHOOSE_SERVER, "Elegir servidor"));

		LinearLayout body = new LinearLayout(mActivity);
		body.setOrientation(LinearLayout.HORIZONTAL);

		mGroupList = new LinearLayout(mActivity);
		mGroupList.setOrientation(LinearLayout.VERTICAL);
		ScrollView groupScroll = new ScrollView(mActivity);
		groupScroll.addView(mGroupList);
		body.addView(groupScroll, new LinearLayout.LayoutParams(dp(190), ViewGroup.LayoutParams.MATCH_PARENT));

		body.addView(new View(mActivity), new LinearLayout.LayoutParams(dp(12), 1));

		LinearLayout right = new LinearLayout(mActivity);
		right.setOrientation(LinearLayout.VERTICAL);
		mDescription = text("", 13, false);
		mDescription.setSingleLine(false);
		mDescription.setTextColor(0xffc8c0a8);
		right.addView(mDescription);

		mServerList = new LinearLayout(mActivity);
		mServerList.setOrientation(LinearLayout.VERTICAL);
		ScrollView serverScroll = new ScrollView(mActivity);
		serverScroll.addView(mServerList);
		right.addView(serverScroll, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		body.addView(right, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		panel.addView(body, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		TextView exit = button(MainActivity.t(T_EXIT_GAME, "Salir del juego"),
				() -> command(CMD_LOGIN_EXIT, 0, 0));
		LinearLayout.LayoutParams exitLp = new LinearLayout.LayoutParams(dp(200), dp(40));
		exitLp.gravity = Gravity.END;
		exitLp.topMargin = dp(8);
		panel.addView(exit, exitLp);

		show(panel, 620, true);
		// buildServers runs inside poll before the server block, so that same poll compares
		// against "" and fills the lists.
		mServers = "";   // fuerza el primer relleno
	}

	private void fillServers() {
		List<String[]> groups = new ArrayList<>();
		List<String[]> servers = new ArrayList<>();
		// Lines are tab separated. Group lines are G, id, name, description, and server lines are
		// S, group id, server id, name, load, frontier flag, pvp flag. Shorter or unknown lines
		// are skipped, and a non-numeric id or load makes parseInt throw.
		for (String line : mServers.split("\n")) {
			String[] f = line.split("\t", -1);
			if (f.length >= 4 && f[0].equals("G")) groups.add(f);
			else if (f.length >= 7 && f[0].equals("S")) servers.add(f);
		}

		// Se conserva el grupo elegido; solo se vuelve al primero si queda
		// fuera de rango.
		if (mGroup >= groups.size()) mGroup = 0;

		mGroupList.removeAllViews();
		for (String[] g : groups) {
			final int id = Integer.parseInt(g[1]);
			TextView b = button(g[2], () -> {
				// The list is not redrawn here. Clearing mServers makes the next poll refill it
				// with this group highlighted, and resetting mLastRefresh keeps the periodic
				// refresh from following right after this one.
				mGroup = id;
				// Al cambiar de grupo se vacía la lista y se pide un
				// refresco (arg 1).
				mServers = "";
				mLastRefresh = System.currentTimeMillis();
				MainActivity.nativeCommand(CMD_LOGIN_REFRESH, 1, 0);
			});
			boolean selected = (id == mGroup);
			b.setBackground(box(selected ? 0xff5a4a28 : 0xff26262a, selected ? 0xffd8b860 : 0xff4a4436));
			mGroupList.addView(b, rowParams(46));
		}

		mDescription.setText("");
		for (String[] g : groups) {
			// If several group lines share the id, the last one's description wins.
			if (Integer.parseInt(g[1]) == mGroup) mDescription.setText(g[3].trim());
		}
		mDescription.setVisibility(mDescription.getText().length() > 0 ? View.VISIBLE : View.GONE);

		mServerList.removeAllViews();
		for (String[] s : servers) {
			if (Integer.parseInt(s[1]) != mGroup) continue;
			final int id = Integer.parseInt(s[2]);
			int load = Integer.parseInt(s[4]);
			// The server id is captured when the row is built, while mGroup is read when the row
			// is tapped.
			mServerList.addView(serverRow(s[3], load, s[5].equals("1"), s[6].equals("1"),
					() -> command(CMD_LOGIN_SERVER, mGroup, id)), rowParams(52));
		}
		if (mServerList.getChildCount() == 0) {
			mServerList.addView(text(MainActivity.t(T_NO_SERVERS, "Sin servidores en este grupo"), 15, false));
		}
	}

	private View serverRow(String name, int load, boolean frontier, boolean pvp, Runnable action) {
		LinearLayout row = new LinearLayout(mActivity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(dp(14), 0, dp(14), 0);
		row.setBackground(box(0xff26262a, frontier ? 0xffd8a040 : 0xff4a4436));

		TextView n = text(name, 17, true);
		n.setTextColor(frontier ? 0xffffc860 : (pvp ? 0xfffff080 : 0xfff0f0f0));
		row.addView(n, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		// Example: a load of 130 shows "Cerrado", and the row is dimmed and gets no click
		// listener. A load of 100 to 127 shows "Lleno" in red, and a lower load such as 42 shows
		// "42 %" in green.
		boolean closed = load >= 128;
		boolean full = load >= 100;
		TextView l = text(closed ? MainActivity.t(T_CLOSED, "Cerrado")
				: full ? MainActivity.t(T_FULL, "Lleno") : (load + " %"), 14, false);
		l.setTextColor(closed ? 0xff909090 : (full ? 0xffff7060 : 0xffb0e0a0));
		l.setGravity(Gravity.END);
		row.addView(l, new LinearLayout.LayoutParams(dp(80), ViewGroup.LayoutParams.WRAP_CONTENT));

		if (closed) {
			row.setAlpha(0.5f);
		} else {
			row.setOnClickListener(v -> action.run());
		}
		return row;
	}

	// -- Login ----------------------------------------------------------------

	private void buildLogin() {
		// The description is the title and the remembered user, separated by a tab. Missing fields
		// become empty strings, and the limit of -1 keeps empty trailing fields.
		String[] login = MainActivity.nativeDescribeLogin().split("\t", -1);
		String title = login.length > 0 ? login[0] : "";
		String user = login.length > 1 ? login[1] : "";

		LinearLayout panel = panel(title.isEmpty() ? MainActivity.t(T_ENTER, "Entrar") : title);

		mUser = field(MainActivity.t(T_USER, "Usuario"), false);
		mUser.setText(user);
		mPassword = field(MainActivity.t(T_PASSWORD, "Contrase\u00f1a"), true);
		// Ir o Enter en el campo de la clave hace login.
		mPassword.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN
				| EditorInfo.IME_ACTION_GO);
		mPassword.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_GO
					|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				login();
				return true;
			}
			return false;
		});

		panel.addView(mUser, rowParams(50));
		panel.addView(mPassword, rowParams(50));

		LinearLayout row = new LinearLayout(mActivity);
		row.setOrientation(LinearLayout.HORIZONTAL);

		TextView cancel = button(MainActivity.t(T_VOLVER, "Volver"), () -> command(CMD_LOGIN_CANCEL, 0, 0));
		row.addView(cancel, new LinearLayout.LayoutParams(0, dp(46), 1));
		row.addView(new View(mActivity), new LinearLayout.LayoutParams(dp(10), 1));
		TextView enter = button(MainActivity.t(T_ENTER, "Entrar"), this::login);
		enter.setBackground(box(0xff5a4a28, 0xffd8b860));
		row.addView(enter, new LinearLayout.LayoutParams(0, dp(46), 1));

		LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rowLp.topMargin = dp(10);
		panel.addView(row, rowLp);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(380), ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		lp.topMargin = dp(12);
		mOverlay.addView(panel, lp);

		// Usuario recordado -> foco en la clave; el teclado se abre poco después.
		showKeyboard(user.isEmpty() ? mUser : mPassword);
	}

	/**
	 * Trims the user name but not the password. An empty field only takes focus and sends nothing.
	 * Otherwise login hides the screen the same way command does and waits for the native state to
	 * leave STATE_LOGIN.
	 */
	private void login() {
		String user = mUser.getText().toString().trim();
		String pass = mPassword.getText().toString();
		if (user.isEmpty()) { mUser.requestFocus(); return; }
		if (pass.isEmpty()) { mPassword.requestFocus(); return; }
		mWaiting = true;
		mWaitingFrom = STATE_LOGIN;
		hideKeyboard();
		mOverlay.setVisibility(View.GONE);
		mOverlay.removeAllViews();
		mShown = STATE_NONE;
		MainActivity.nativeLogin(user, pass);
	}

}
