/*
 * Looks up the message by the int in EXTRA_MESSAGE_ID, using 0 when the extra is missing, and
 * renders its body in a WebView that fills the screen.
 */
package com.zaltaza.cityloop.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.zaltaza.cityloop.dal.JsonData;
import com.zaltaza.cityloop.dal.NotificationMessage;
import com.zaltaza.cityloop.widgetprovider.NotificationReceiver;

/**
 * Shows one message as HTML; an unknown id or a type other than TYPE_HTML closes the activity at
 * once.
 */
public class NotificationMessageActivity extends Activity {
	/**
	 * Key of the int extra naming the message to show.
	 */
	public static final String EXTRA_MESSAGE_ID = "com.zaltaza.cityloop.activity.NotificationMessageActivity.messageId";

	private WebView mWebView;
	private NotificationMessage mMessage;
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int messageId = getIntent().getIntExtra(EXTRA_MESSAGE_ID, 0);
        mMessage = JsonData.getInstance(this).getCityLoopData().getMessage(messageId);
  
        if (mMessage != null && mMessage.getType() == NotificationMessage.TYPE_HTML) {
        	setTitle(mMessage.getTitle());
        	mWebView = new WebView(this);
        	
        	// The body is loaded as an HTML string, not a URL, with UTF-8 stated as the encoding.
        	mWebView.loadData(mMessage.getMessage(), "text/html", "UTF-8");
        	setContentView(mWebView);

        	// Checked only on first creation, so the click is not recorded a second time when the
        	// activity is recreated, for example on rotation.
        	if (savedInstanceState == null) {
        		// Record that this notification has been opened
        		NotificationReceiver.saveNotificationIdClicked(this, mMessage.getId());
        	}
        } else {
        	finish();
        }
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
