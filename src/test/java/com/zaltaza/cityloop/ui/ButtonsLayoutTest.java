/*
 * Checks that ButtonsLayout turns parallel arrays of titles and tags into buttons, picking each
 * background by the button's position, and that clicks and selection by tag reach the right
 * button. The layout is built from the application context without an activity, and setTitles is
 * called a second time in a test to replace the buttons.
 */
package com.zaltaza.cityloop.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import com.zaltaza.cityloop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ButtonsLayoutTest {
	private final ButtonsLayout buttons = new ButtonsLayout(RuntimeEnvironment.getApplication());

	@Test
	public void titlesBecomeTaggedButtonsWithRoundedEnds() {
		// Titles and tags pair by index, so tag "1" belongs to "+1 hr".
		buttons.setTitles(new String[] { "Now", "+1 hr", "+2 hr" }, new Object[] { "now", "1", "2" });
		assertEquals(3, buttons.getButtonCount());
		// With three buttons the first gets a left-rounded background, the middle a square one and
		// the last a right-rounded one; each resource id is read back through the drawable's
		// shadow.
		int[] backgrounds = { R.drawable.button_left_round, R.drawable.button_no_round, R.drawable.button_right_round };
		for (int i = 0; i < 3; i++)
			assertEquals(backgrounds[i], shadowOf(buttons.getButtonAt(i).getBackground()).getCreatedFromResId());
		assertEquals("+1 hr", buttons.getButtonByTag("1").getText().toString());

		buttons.setTitles(new String[] { "Now" }, new Object[] { "now" });
		// A lone button gets button_dark rather than a rounded shape.
		assertEquals(R.drawable.button_dark, shadowOf(buttons.getButtonAt(0).getBackground()).getCreatedFromResId());
	}

	@Test
	public void aClickReportsTheButtonsIndexAndSelectingByTagMarksOnlyThatButton() {
		buttons.setTitles(new String[] { "Now", "+1 hr", "+2 hr" }, new Object[] { "now", "1", "2" });
		// Slot 0 receives the clicked button and slot 1 its index, because the anonymous listener
		// can write into a final array but cannot assign the test's locals.
		final Object[] clicked = new Object[2];
		buttons.setListener(new ButtonsLayout.OnButtonsViewButtonClickListener() {
			@Override
			public void onButtonsViewButtonClick(Button btn, int i, ButtonsLayout buttonsViewRef) {
				clicked[0] = btn;
				clicked[1] = i;
			}
		});
		// Clicking the third button must report that very button instance and index 2.
		buttons.getButtonAt(2).performClick();
		assertSame(buttons.getButtonAt(2), clicked[0]);
		assertEquals(2, clicked[1]);

		// Selecting tag "1" must set the selected state on the second button only.
		buttons.selectButtonByTag("1");
		assertFalse(buttons.getButtonAt(0).isSelected());
		assertTrue(buttons.getButtonAt(1).isSelected());
		assertFalse(buttons.getButtonAt(2).isSelected());
		// The selected and unselected buttons show different current drawables, so the background
		// follows the selected state.
		assertNotSame(buttons.getButtonAt(0).getBackground().getCurrent(), buttons.getButtonAt(1).getBackground().getCurrent());
	}
}
