package com.vallenix.client;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

// Menú del juego táctil: cada paso es una lista de entradas que da el
// código nativo; una entrada abre otro paso o se ejecuta.
final class TouchMenu extends TouchOverlay {

	/**
	 * Passed as the first argument to nativeCommand().
	 */
	private static final int CMD_MENU = 10;

	// Claves de texto para MainActivity.t().
	private static final int T_MENU = 0xE6B;

	// Pasos abiertos y sus títulos; el último es el que se ve.
	private final List<Integer> mSteps = new ArrayList<>();
	private final List<String> mTitles = new ArrayList<>();

	TouchMenu(Activity activity, ViewGroup root) {
		super(activity, root);
	}

	void showMenu() {
		mSteps.clear();
		mTitles.clear();
		open(0, MainActivity.t(T_MENU, "Menú del juego"));
	}

	// Atrás: sube un paso; desde el primero cierra el menú.
	void back() {
		mSteps.remove(mSteps.size() - 1);
		mTitles.remove(mTitles.size() - 1);
		if (mSteps.isEmpty()) hide();
		else build();
	}

	void hide() {
		mOverlay.setVisibility(View.GONE);
		mOverlay.removeAllViews();
		mSteps.clear();
		mTitles.clear();
	}

	private void open(int step, String title) {
		mSteps.add(step);
		mTitles.add(title);
		build();
	}

	// Lee el paso de arriba: líneas "id\tetiqueta\tsiguiente"; vacío cierra el menú.
	private void build() {
		final int step = mSteps.get(mSteps.size() - 1);
		String described = MainActivity.nativeDescribeOptions(step);
		if (described.isEmpty()) {
			hide();
			return;
		}
		mOverlay.removeAllViews();
		LinearLayout panel = panel(mTitles.get(mTitles.size() - 1));
		LinearLayout list = new LinearLayout(mActivity);
		list.setOrientation(LinearLayout.VERTICAL);
		for (String line : described.split("\n")) {
			String[] f = line.split("\t", -1);
			if (f.length < 3) continue;
			final int id = Integer.parseInt(f[0]);
			final String label = f[1];
			final int next = Integer.parseInt(f[2]);
			list.addView(button(label, () -> {
				if (next > 0) {
					open(next, label);
				} else {
					// La entrada se ejecuta y el paso se vuelve a leer.
					MainActivity.nativeCommand(CMD_MENU, step, id);
					build();
				}
			}), rowParams(46));
		}
		ScrollView scroll = new ScrollView(mActivity);
		scroll.addView(list);
		panel.addView(scroll);
		show(panel, 360, false);
		mOverlay.setVisibility(View.VISIBLE);
	}
}
