/*
 * Lists the notification messages from the city loop data whose isReadyToShow is true at the
 * moment onCreate runs; the filter is not run again while the activity stays open. Each row shows
 * a title and summary. Tapping a row opens NotificationMessageActivity with the message id, which
 * the adapter supplies as the row id.
 */
package com.zaltaza.cityloop.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltaza.cityloop.dal.JsonData;
import com.zaltaza.cityloop.dal.NotificationMessage;

import java.util.ArrayList;
import java.util.List;

public class MessageListActivity extends ListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		List<NotificationMessage> messages = JsonData.getInstance(this).getCityLoopData().getMessages();
		List<NotificationMessage> filteredMessages = new ArrayList<NotificationMessage>();

		long now = System.currentTimeMillis();
		
		for (NotificationMessage message : messages) {
			if (message.isReadyToShow(now))
				filteredMessages.add(message);
		}
		
		setListAdapter(new MessageAdapter(filteredMessages));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, NotificationMessageActivity.class);
		// The row id comes from getItemId, which is the message's own id, narrowed to int for the
		// extra.
		intent.putExtra(NotificationMessageActivity.EXTRA_MESSAGE_ID ,(int)id);
		startActivity(intent);
	}

	class MessageAdapter extends BaseAdapter {
		private List<NotificationMessage> data;

		MessageAdapter(List<NotificationMessage> data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public NotificationMessage getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returning the message id rather than the position is what lets onListItemClick pass
			// it straight on.
			return getItem(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
		        convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, null);
			}
			
			final NotificationMessage msg = getItem(position);
			((TextView)convertView.findViewById(android.R.id.text1)).setText(msg.getTitle());
			((TextView)convertView.findViewById(android.R.id.text2)).setText(msg.getSummary());
			
			return convertView;
		}		
	}
}
