/*
 * Horizontal segmented button bar. The outer layout pads and centres a single inner container with
 * a rounded background, and the buttons are added to that container. setTitles inflates one button
 * per title, picks a background by position and hands the list to setButtons. setButtons gives
 * each button its index as id and routes clicks through onClick to the registered listener, with
 * that index. Lookups and selection work by tag.
 */
package com.zaltaza.cityloop.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zaltaza.cityloop.R;

import java.util.ArrayList;

public class ButtonsLayout extends LinearLayout implements View.OnClickListener {

	/**
	 * Values are in dp and converted to pixels with the display density.
	 */
	private static final int PADDING = 5, RADIUS = 10;
	public static final int HEIGHT = 45;
	private OnButtonsViewButtonClickListener listener;
	private int buttonCount = 0;
	private LinearLayout mContainer;

	public ButtonsLayout(Context context) {
		this(context, null);
	}

	public ButtonsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		final float sysDensity = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel, for example density 1.5 gives 7.5 + 0.5 = 8 px.
		final int padding = (int) (sysDensity * PADDING + 0.5f);
		setPadding(padding, padding, padding, padding);
		setGravity(Gravity.CENTER);

		mContainer = new LinearLayout(context);
		mContainer.setOrientation(LinearLayout.HORIZONTAL);
		mContainer.setGravity(Gravity.CENTER);
		
		// background drawable comes from XML
		final GradientDrawable bg = (GradientDrawable) getResources().getDrawable(R.drawable.rounded); 
		bg.setCornerRadius((int) (sysDensity * RADIUS + 0.5f));
		bg.setStroke(1, 0);
		mContainer.setBackgroundDrawable(bg);
		mContainer.setPadding(0, 0, 0, 0);
		
		final int height = (int) (sysDensity * HEIGHT + 0.5f);
		addView(mContainer, new LayoutParams(LayoutParams.FILL_PARENT, height));

	}

	public void setListener(OnButtonsViewButtonClickListener l) {
		listener = l;
	}

	/**
	 * Replaces all current buttons; ids run from 0 in list order and buttonCount is set to the
	 * list size.
	 */
	public void setButtons(ArrayList<Button> buttons) {
		mContainer.removeAllViews();
		int i = 0;
		for (Button btn : buttons) {
			// A view may have only one parent, and Android throws when adding a view that still
			// has one, so the button is detached first.
			if (btn.getParent() != null) {
				final ViewGroup vg = (ViewGroup) btn.getParent();
				vg.removeView(btn);
			}
			btn.setId(i);
			btn.setOnClickListener(this);
			btn.setMovementMethod(ScrollingMovementMethod.getInstance());
			// Weight 1 for every button shares the width equally; the 1 px right margin on all but
			// the last leaves a thin gap of container background between buttons.
			LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT, 1f);
			if (i < buttons.size() - 1)
				lp.setMargins(0, 0, 1, 0);
			mContainer.addView(btn, lp);
			i += 1;
		}
		buttonCount = buttons.size();
	}

	/**
	 * tags must have at least as many entries as texts, since tags[i] is read for every title. A
	 * single title gets the fully rounded background, and for more titles the first and last get
	 * left- and right-rounded ends.
	 */
	public void setTitles(String[] texts, Object[] tags) {
		int i = 0;
		ArrayList<Button> buttons = new ArrayList<Button>();
		for (String text : texts) {
			Button btn = (Button) LayoutInflater.from(getContext()).inflate(
					R.layout.button_buttonsview, mContainer, false);
			btn.setText(text);
			if (texts.length == 1)
				btn.setBackgroundResource(R.drawable.button_dark);
			else if (i == 0)
				btn.setBackgroundResource(R.drawable.button_left_round);
			else if (i == texts.length - 1)
				btn.setBackgroundResource(R.drawable.button_right_round);
			else
				btn.setBackgroundResource(R.drawable.button_no_round);
			btn.setTag(tags[i]);
			buttons.add(btn);
			i++;
		}
		setButtons(buttons);
	}

	@Override
	public void onClick(View v) {
		// The id passed to the listener is the button's position set in setButtons.
		if (listener != null && v instanceof Button) {
			listener.onButtonsViewButtonClick((Button) v, v.getId(), this);
		}

	}

	public Button getButtonAt(int i) {
		return (Button) mContainer.getChildAt(i);
	}

	public int getButtonCount() {
		return buttonCount;
	}

	/**
	 * tag must be non-null because equals is called on it; returns null when no button matches.
	 */
	public Button getButtonByTag(Object tag) {
		final int count = mContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			final View v = mContainer.getChildAt(i);
			if (v instanceof Button && tag.equals(v.getTag())) {
				return (Button) v;
			}
		}
		return null;
	}

	/**
	 * Selects every button whose tag equals the given one and clears selection on all others.
	 */
	public void selectButtonByTag(Object tag) {
		final int count = mContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			final View v = mContainer.getChildAt(i);
			if (v instanceof Button) {
				v.setSelected(tag.equals(v.getTag()));
			}
		}
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		// Forwards focus from the bar to its first button so keyboard navigation lands on a
		// clickable view.
		if (gainFocus == true && mContainer.getChildCount() > 0) {
			getButtonAt(0).requestFocus();
		}
	}

	public interface OnButtonsViewButtonClickListener {
		public void onButtonsViewButtonClick(Button btn, int i,
				ButtonsLayout buttonsViewRef);
	}

}
