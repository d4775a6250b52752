/*
 * Checks in Robolectric, with native graphics so bitmaps hold real pixels, that choosing the
 * refresh menu item in TestSaveActivity writes the picture shown in its image view to a PNG in the
 * app's external files directory and reports that file's path in a toast.
 */
package com.zaltaza.cityloop.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.zaltaza.cityloop.R;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TestSaveActivityTest {
	@Test
	public void refreshSavesTheDrawnLoopPictureAsAPngAndSaysWhere() throws Exception {
		TestSaveActivity activity = Robolectric.buildActivity(TestSaveActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TestSaveActivity.class)).setup().get();
		ImageView picture = (ImageView) activity.findViewById(R.id.imageView);
		// Taken before the click, because the saved file must later decode to a bitmap with these
		// same pixels.
		Bitmap drawn = ((BitmapDrawable) picture.getDrawable()).getBitmap();

		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.startsWith("Saved: "));
		// Everything after the "Saved: " prefix is read as the file path.
		File saved = new File(toast.substring("Saved: ".length()));
		assertEquals(activity.getExternalFilesDir(null), saved.getParentFile());
		// The name is a four-digit year, two-digit month and day, a space, hour, minute and second
		// joined by dots, then _bitmap.png.
		assertTrue(saved.getName(), saved.getName().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d\\.\\d\\d\\.\\d\\d_bitmap\\.png"));
		// sameAs compares size, config and every pixel, so the PNG round trip must lose nothing.
		assertTrue(drawn.sameAs(BitmapFactory.decodeStream(new FileInputStream(saved))));
	}
}
