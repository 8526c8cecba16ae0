package com.vallenix.client;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

// Capa táctil sobre el juego: el overlay en la raíz y los widgets que
// comparten las pantallas táctiles (login, chat, lista de movimiento, menú).
abstract class TouchOverlay {

	final Activity mActivity;
	final FrameLayout mOverlay;

	TouchOverlay(Activity activity, ViewGroup root) {
		mActivity = activity;
		mOverlay = new FrameLayout(activity);
		// Fondo semitransparente; el overlay se traga los toques.
		mOverlay.setBackgroundColor(0x66000000);
		mOverlay.setClickable(true);
		mOverlay.setVisibility(View.GONE);
		root.addView(mOverlay, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	boolean isVisible() {
		return mOverlay.getVisibility() == View.VISIBLE;
	}

	// -- Widgets ---------------------------------------------------------------

	EditText field(String hint, boolean secret) {
		EditText e = new EditText(mActivity);
		e.setHint(hint);
		e.setHintTextColor(0xff808080);
		e.setTextColor(0xfff0f0f0);
		e.setTextSize(17);
		e.setSingleLine(true);
		e.setPadding(dp(12), 0, dp(12), 0);
		e.setBackground(box(0xff101012, 0xff6e6248));
		// The user field uses the visible-password variation for a plain keyboard without
		// suggestions.
		e.setInputType(secret ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
				: (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
						| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
		// "Siguiente" en el usuario salta al campo clave; "Ir" en la clave.
		e.setImeOptions((secret ? EditorInfo.IME_ACTION_GO : EditorInfo.IME_ACTION_NEXT)
				| EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
		// Como mucho diez caracteres.
		e.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(10) });
		return e;
	}

	// Foco en el campo; el teclado se abre poco después.
	void showKeyboard(EditText focus) {
		focus.requestFocus();
		// Showing the keyboard in the same pass as requestFocus can be ignored; the 200 ms delay
		// lets the field finish taking focus.
		focus.postDelayed(() -> {
			InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
		}, 200);
	}

	void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mOverlay.getWindowToken(), 0);
	}

	LinearLayout panel(String title) {
		LinearLayout p = new LinearLayout(mActivity);
		p.setOrientation(LinearLayout.VERTICAL);
		p.setPadding(dp(16), dp(10), dp(16), dp(14));
		// Fondo casi opaco con esquinas redondeadas y borde.
		GradientDrawable bg = new GradientDrawable();
		bg.setCornerRadius(dp(12));
		bg.setColor(0xf0141416);
		bg.setStroke(dp(2), 0xff6e6248);
		p.setBackground(bg);
		// Se traga los toques.
		p.setClickable(true);

		TextView t = text(title, 19, true);
		t.setTextColor(0xfff0e6c8);
		t.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = dp(10);
		p.addView(t, lp);
		return p;
	}

	// Centra el panel; con fixedHeight ocupa todo el alto, si no se ajusta
	// al contenido.
	void show(LinearLayout panel, int widthDp, boolean fixedHeight) {
		// With fixedHeight the panel fills the height minus the 12 dp margins above and below.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(widthDp),
				fixedHeight ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER);
		lp.topMargin = dp(12);
		lp.bottomMargin = dp(12);
		mOverlay.addView(panel, lp);
	}

	LinearLayout.LayoutParams rowParams(int heightDp) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, dp(heightDp));
		// Adds 3 dp above and below, so adjacent rows sit 6 dp apart.
		lp.setMargins(0, dp(3), 0, dp(3));
		return lp;
	}

	TextView button(String label, Runnable action) {
		TextView b = text(label, 16, true);
		b.setGravity(Gravity.CENTER);
		b.setBackground(box(0xff26262a, 0xff4a4436));
		b.setOnClickListener(v -> action.run());
		return b;
	}

	TextView text(String s, int sp, boolean bold) {
		TextView t = new TextView(mActivity);
		t.setText(s);
		t.setTextColor(0xfff0f0f0);
		t.setTextSize(sp);
		t.setSingleLine(true);
		if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
		return t;
	}

	GradientDrawable box(int fill, int stroke) {
		GradientDrawable d = new GradientDrawable();
		d.setCornerRadius(dp(8));
		d.setColor(fill);
		d.setStroke(dp(1), stroke);
		return d;
	}

	/**
	 * Truncates to int: at density 1.5, dp(12) gives 18 px and dp(1) gives 1 px.
	 */
	int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				mActivity.getResources().getDisplayMetrics());
	}

}
