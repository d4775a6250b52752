/*
 * Shows a test layout, and when the refresh menu item is picked it saves a PNG snapshot of the
 * layout's image view to the app's external files directory. Each file is named by the current
 * local time, and its full path is shown in a toast.
 */
package com.zaltaza.cityloop.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.zaltaza.cityloop.R;

import java.io.File;
import java.io.FileOutputStream;

public class TestSaveActivity extends Activity {
	/**
	 * Pattern for strftime-style formatting: year-month-day, then hour.minute.second separated by
	 * dots.
	 */
	static final String TIME_FORMAT = "%Y-%m-%d %H.%M.%S";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.test_loop_painter_view);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.loopinfo_options, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.refresh:
	        	final ImageView img = (ImageView)findViewById(R.id.imageView);
	        	Time mTime = new Time();
	        	mTime.setToNow();
	    		String fileName = mTime.format(TIME_FORMAT) + "_bitmap.png";
	        	
	        	// The drawing cache must be on for getDrawingCache to return a bitmap of the view.
	        	img.setDrawingCacheEnabled(true);
	        	
	        	Bitmap bitmap = img.getDrawingCache();
	        	
	        	File file = new File (getExternalFilesDir(null), fileName);
		        try {
		        	file.createNewFile();
		        	FileOutputStream ostream = new FileOutputStream(file);
		        	// PNG is lossless, so Android ignores the quality value of 100 for this
		        	// format.
		        	bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
		        	ostream.close();		        	
		        	Toast.makeText(this, "Saved: " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
		        } catch (Exception e) {
		        	e.printStackTrace();
		        }

		        // Turning the cache off afterwards releases the bitmap it held.
		        img.setDrawingCacheEnabled(false);
	            return true;
	        default:
	            return false;
	    }
	}
}
