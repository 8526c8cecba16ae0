package com.vallenix.client;

import android.app.Activity;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

// Chat táctil: canal, destinatario del susurro, texto y enviar, con las
// últimas líneas del chat del juego encima.
final class TouchChat extends TouchOverlay {

	/**
	 * Channel pids for nativeChatSend(); gens is offered only while MainActivity.hasGens().
	 */
	private static final int CHAT_GENS = 3;
	private static final int CHAT_WHISPER = 4;
	private static final String[] CHANNELS = {"Normal", "Grupo", "Clan", "Gens", "Susurro"};

	// Claves de texto para MainActivity.t().
	private static final int T_CHAT = 0xE71;

	private int mChannel = 0;             // canal elegido
	private String mChat = "";

	private TextView mLines;
	private LinearLayout mChannels;
	private EditText mTarget;
	private EditText mText;

	TouchChat(Activity activity, ViewGroup root) {
		super(activity, root);
	}

	void show() {
		if (isVisible()) return;
		if (mChannel == CHAT_GENS && !MainActivity.hasGens()) mChannel = 0;
		build();
		mOverlay.setVisibility(View.VISIBLE);
		MainActivity.nativeChatOpen(true);
		showKeyboard(mText);
	}

	void hide() {
		if (!isVisible()) return;
		hideKeyboard();
		mOverlay.setVisibility(View.GONE);
		mOverlay.removeAllViews();
		MainActivity.nativeChatOpen(false);
	}

	// Con el chat abierto, se repintan las líneas cuando cambian.
	void poll() {
		if (!isVisible()) return;
		String described = MainActivity.nativeDescribeChat();
		if (described.equals(mChat)) return;
		mChat = described;
		StringBuilder sb = new StringBuilder();
		// Cada línea es "pid\ttexto"; se muestra el texto.
		for (String line : described.split("\n")) {
			String[] f = line.split("\t", 2);
			if (f.length < 2) continue;
			if (sb.length() > 0) sb.append('\n');
			sb.append(f[1]);
		}
		mLines.setText(sb);
	}

	private void build() {
		LinearLayout panel = panel(MainActivity.t(T_CHAT, "Chat"));

		mLines = text("", 14, false);
		mLines.setSingleLine(false);
		mLines.setTextColor(0xffc8c0a8);
		panel.addView(mLines);
		mChat = "";   // fuerza el primer relleno en poll()

		mChannels = new LinearLayout(mActivity);
		mChannels.setOrientation(LinearLayout.HORIZONTAL);
		panel.addView(mChannels, rowParams(40));
		fillChannels();

		mTarget = field("Destinatario", false);
		panel.addView(mTarget, rowParams(46));
		mTarget.setVisibility(mChannel == CHAT_WHISPER ? View.VISIBLE : View.GONE);

		LinearLayout row = new LinearLayout(mActivity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		mText = field("Mensaje", false);
		// Sin el límite de diez caracteres del login; "Enviar" en el teclado manda.
		mText.setFilters(new InputFilter[0]);
		mText.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI
				| EditorInfo.IME_FLAG_NO_FULLSCREEN);
		mText.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_SEND
					|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				send();
				return true;
			}
			return false;
		});
		row.addView(mText, new LinearLayout.LayoutParams(0, dp(46), 1));
		row.addView(new View(mActivity), new LinearLayout.LayoutParams(dp(10), 1));
		TextView send = button("Enviar", this::send);
		send.setBackground(box(0xff5a4a28, 0xffd8b860));
		row.addView(send, new LinearLayout.LayoutParams(dp(110), dp(46)));
		panel.addView(row, rowParams(52));

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(520), ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		lp.topMargin = dp(12);
		mOverlay.addView(panel, lp);
	}

	// Un botón por canal; el elegido se marca como el grupo elegido del login.
	private void fillChannels() {
		mChannels.removeAllViews();
		for (int i = 0; i < CHANNELS.length; i++) {
			if (i == CHAT_GENS && !MainActivity.hasGens()) continue;
			final int pid = i;
			TextView b = button(CHANNELS[i], () -> {
				mChannel = pid;
				mTarget.setVisibility(pid == CHAT_WHISPER ? View.VISIBLE : View.GONE);
				fillChannels();
			});
			b.setTextSize(14);
			boolean selected = (i == mChannel);
			b.setBackground(box(selected ? 0xff5a4a28 : 0xff26262a, selected ? 0xffd8b860 : 0xff4a4436));
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
			lp.setMargins(dp(2), 0, dp(2), 0);
			mChannels.addView(b, lp);
		}
	}

	private void send() {
		String text = mText.getText().toString().trim();
		String target = mChannel == CHAT_WHISPER ? mTarget.getText().toString().trim() : "";
		// Un texto vacío, o un susurro sin destinatario, no manda nada.
		if (text.isEmpty()) { mText.requestFocus(); return; }
		if (mChannel == CHAT_WHISPER && target.isEmpty()) { mTarget.requestFocus(); return; }
		MainActivity.nativeChatSend(mChannel, target, text);
		mText.setText("");
	}
}
