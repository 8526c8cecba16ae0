package com.vallenix.client;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

// Lista de movimiento táctil: se muestra mientras la ventana de mover del
// juego está abierta y las banderas táctiles lo permiten.
final class TouchMoveList extends TouchOverlay {

	/**
	 * Passed as the first argument to nativeCommand().
	 */
	private static final int CMD_MOVE = 21;
	private static final int CMD_MOVE_CLOSE = 22;

	// Claves de texto para MainActivity.t().
	private static final int T_MOVELIST = 0xE6C;

	private String mMoves = "";
	private LinearLayout mList;

	TouchMoveList(Activity activity, ViewGroup root) {
		super(activity, root);
	}

	// Sigue la lista nativa: visible mientras hay lista y está permitida.
	void poll(boolean allowed) {
		String described = allowed ? MainActivity.nativeDescribeMoveList() : "";
		if (described.isEmpty()) {
			if (isVisible()) hide();
			return;
		}
		if (!isVisible()) {
			build();
			mOverlay.setVisibility(View.VISIBLE);
		}
		if (!described.equals(mMoves)) {
			mMoves = described;
			fill();
		}
	}

	// Atrás: cierra la lista y la ventana de mover del juego.
	void close() {
		hide();
		MainActivity.nativeCommand(CMD_MOVE_CLOSE, 0, 0);
	}

	private void hide() {
		mOverlay.setVisibility(View.GONE);
		mOverlay.removeAllViews();
		mMoves = "";
	}

	private void build() {
		LinearLayout panel = panel(MainActivity.t(T_MOVELIST, "Movelist"));
		mList = new LinearLayout(mActivity);
		mList.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(mActivity);
		scroll.addView(mList);
		panel.addView(scroll, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		show(panel, 420, true);
	}

	// Una fila por mapa: "índice\tmapa\tnivel\tzen\tpermitido".
	private void fill() {
		mList.removeAllViews();
		for (String line : mMoves.split("\n")) {
			String[] f = line.split("\t", -1);
			if (f.length < 5) continue;
			final int index = Integer.parseInt(f[0]);
			LinearLayout row = new LinearLayout(mActivity);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(dp(14), 0, dp(14), 0);
			row.setBackground(box(0xff26262a, 0xff4a4436));
			row.addView(text(f[1], 17, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			TextView cost = text("Nv " + f[2] + "  ·  " + f[3] + " zen", 14, false);
			cost.setTextColor(0xffb0e0a0);
			row.addView(cost);
			// Un mapa no permitido se atenúa y no tiene click, como un servidor cerrado.
			if (f[4].equals("1")) {
				row.setOnClickListener(v -> MainActivity.nativeCommand(CMD_MOVE, index, 0));
			} else {
				row.setAlpha(0.5f);
			}
			mList.addView(row, rowParams(48));
		}
	}
}
