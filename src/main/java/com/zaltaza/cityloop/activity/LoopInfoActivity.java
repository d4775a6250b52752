/*
 * Shows an expandable list in which each group is a loop line from the city loop data and its
 * children are the status entries for the lines that loop runs over. The status comes as JSON from
 * the scrape URL. The raw JSON and the time of the last good response survive recreation through
 * the saved-state bundle, so a restored activity reparses them instead of fetching again.
 * doLineStatus fetches asynchronously, stores the parsed list in mMetroStatus and notifies the
 * adapter. A pending-request counter drives the title-bar spinner before Honeycomb, or a progress
 * view in the refresh menu item on later versions. The adapter resolves groups and children
 * against adapterTime, which it resets whenever the data set changes.
 */
package com.zaltaza.cityloop.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zaltaza.cityloop.R;
import com.zaltaza.cityloop.dal.CityLoopJson;
import com.zaltaza.cityloop.dal.JsonData;
import com.zaltaza.cityloop.dal.LoopLine;
import com.zaltaza.cityloop.dal.LoopLine.LoopResult;
import com.zaltaza.cityloop.dal.MetroLineStatus;
import com.zaltaza.cityloop.dal.MetroLineStatus.Alert;
import com.zaltaza.cityloop.dal.MetroLineStatus.HealthboardLine;
import com.zaltaza.cityloop.dal.MetroLineStatus.PlannedEvent;
import com.zaltaza.cityloop.util.DateUtil;
import com.zaltaza.cityloop.util.LoopPainter;
import com.zaltaza.cityloop.util.UIUtil;
import com.zaltaza.cityloop.widgetprovider.CityLoopWidgetProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.zaltaza.cityloop.util.UIUtil.toTitleCase;

public class LoopInfoActivity extends Activity {
	public static final String TAG = "LoopInfoActivity";

	private CityLoopJson mCityLoopJson;

	/**
	 * onResume fetches again only when the last good response is older than this, so a resume 100
	 * seconds after a response makes no request and one at 130 seconds does.
	 */
	public static final long MIN_REFRESH_INTERVAL = (120 * 1000); // 120 seconds

	/**
	 * Raw body of the last good status response, stored only after it has parsed, so mapResult can
	 * rebuild mMetroStatus from it after recreation.
	 */
	private String mMetroStatusStr;
	/**
	 * Stays null until a response is parsed; getLineStatusForLoop then returns empty lists, so
	 * every group shows no children.
	 */
	private List<HealthboardLine> mMetroStatus;
	private LoopInfoAdapter mAdapter;
	/**
	 * Zero means no response yet, so the staleness test in onResume passes unless a request is
	 * pending.
	 */
	private long mLastResponseTime = 0;

	/**
	 * Null until onCreateOptionsMenu runs, and onRequestingChanged skips the action-view swap
	 * while it is null.
	 */
	private Menu mMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this comes first.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		mCityLoopJson = JsonData.getInstance(this).getCityLoopData();
		
		setContentView(R.layout.loopinfo);
		ExpandableListView list = (ExpandableListView) findViewById(R.id.expandable_list);
		
		if (savedInstanceState != null) {
			mMetroStatusStr = savedInstanceState.getString("metroStatusStr");
			mLastResponseTime = savedInstanceState.getLong("mLastResponseTime");
		}

		// A saved body is parsed locally; otherwise a fetch starts. mapResult runs before mAdapter
		// exists, which is why it checks the adapter for null.
		if (mMetroStatusStr == null)
			doLineStatus(mCityLoopJson.getScrapeUrl());
		else
			mapResult(mMetroStatusStr);

		mAdapter = new LoopInfoAdapter();
		list.setAdapter(mAdapter);
		
		// Runs only on first creation, not when the activity is restored.
		if (savedInstanceState == null)
			CityLoopWidgetProvider.updateJsonDataIfNeeded(getApplicationContext());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Brings the spinner back in line with the counter, for example when a request is still
		// pending on return.
		onRequestingChanged();
				
		// After a fresh onCreate the counter is already 1, so this check keeps onResume from
		// starting a second request.
		if (!isRequesting() && mLastResponseTime < System.currentTimeMillis() - MIN_REFRESH_INTERVAL)
			doLineStatus(mCityLoopJson.getScrapeUrl());
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.loopinfo_options, menu);
	    mMenu = menu;
	    // The menu can appear after a request has started, so the refresh item must take its
	    // spinner here.
	    onRequestingChanged();
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.settings:
	            Intent preferenceIntent = new Intent(this, CityLoopPreferenceActivity.class);
	            startActivity(preferenceIntent);
	            return true;
	        case R.id.refresh:
	            // Refresh is ignored while any request is pending.
	            if (!isRequesting())
	            	doLineStatus(mCityLoopJson.getScrapeUrl());
	            return true;
	        case R.id.network_map:
	            Intent networkMapIntent = new Intent(this, NetworkMapActivity.class);
	            startActivity(networkMapIntent);
	            return true;
	        case R.id.help:
	            Intent helpIntent = new Intent(this, WidgetConfigureActivity.class);
	            startActivity(helpIntent);
	            return true;
	        default:
	            return false;
	    }
	}	

	private void mapResult(String metroStatusStr) {
		mMetroStatus = new MetroLineStatus(JsonData.loadHealthboardLineIds(this)).parseJson(metroStatusStr);

		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Each doLineStatus adds one before the request and its callback takes one away, so the count
	 * is the number of requests in flight.
	 */
	private int requestingCount = 0;
	public boolean isRequesting() {
		return requestingCount > 0;
	}
	
	public void requestingChanged(boolean requesting) {
		if (requesting)
			requestingCount++;
		else
			requestingCount--;
		
		onRequestingChanged();
	}
	
	@SuppressLint("NewApi")
	public void onRequestingChanged() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			setProgressBarIndeterminateVisibility(isRequesting());
		} else if (mMenu != null) {
			final MenuItem refresh = mMenu.findItem(R.id.refresh);
		    if (isRequesting()) {
		    	ProgressBar progressView = new ProgressBar(this);
		        progressView.setIndeterminate(true);
		        refresh.setActionView(progressView);
		    } else {
		        refresh.setActionView(null);
		    }
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("metroStatusStr", mMetroStatusStr);
		savedInstanceState.putLong("mLastResponseTime", mLastResponseTime);
	}

	/**
	 * The callback lowers the counter first, whatever the outcome, so the spinner stops on failure
	 * too. A null body leaves every field unchanged, so the next stale onResume tries again.
	 */
	private void doLineStatus(String url) {
		AQuery aq = new AQuery(this);
		
		requestingChanged(true);
		aq.ajax(url, String.class, new AjaxCallback<String>() {
			@Override
			public void callback(String url, String jsonStr, AjaxStatus status) {
				requestingChanged(false);
				if (jsonStr != null) {
					try {
						mMetroStatus = new MetroLineStatus(JsonData.loadHealthboardLineIds(getApplicationContext())).parseJson(jsonStr);
						// The string and time are set only after parseJson returns; a throwing
						// parse leaves the earlier body, time and list in place.
						mMetroStatusStr = jsonStr;
						mLastResponseTime = System.currentTimeMillis();
						if (mAdapter != null)
							mAdapter.notifyDataSetChanged();						
					} catch (Exception e) {
						Log.e(TAG, "Json error: ", e);
					}
				}
			}
		});
	}

	
	/**
	 * Asks the loop for its line names at forTime and looks up each one; names with no status
	 * entry are dropped, so a loop of three lines may show fewer children.
	 */
	private List<HealthboardLine> getLineStatusForLoop(LoopLine loop, long forTime) {
		List<HealthboardLine> results = new ArrayList<HealthboardLine>();
		if (mMetroStatus != null) {
			for (String lineName : loop.getLinesAsArray(this, forTime)) {
				HealthboardLine lineStatus = MetroLineStatus.getStatusForLine(mMetroStatus, lineName);
				if (lineStatus != null)
					results.add(lineStatus);
			}
		}
		
		return results;
	}

	private void doText(View root, String text1, String text2) {
		TextView tv1 = (TextView) root.findViewById(R.id.text1);
		tv1.setText(text1);

		final TextView tv2 = (TextView) root.findViewById(R.id.text2);
		// A null or empty second line is hidden with GONE, so the row takes no space for it.
		if (text2 != null && text2.length() > 0) {
			tv2.setText(text2);
			tv2.setVisibility(View.VISIBLE);
		} else {
			tv2.setVisibility(View.GONE);
		}
	}
	
	private Drawable getLoopGroupIndicator(boolean allGoodService) {
		// mutate gives this call its own drawable state, so recolouring one indicator leaves other
		// drawables loaded from the same resource alone. Layer 1 must be a GradientDrawable or the
		// cast fails.
		LayerDrawable layers = (LayerDrawable)getResources().getDrawable(R.drawable.loop_group_indicator).mutate();
		GradientDrawable shape = (GradientDrawable) layers.getDrawable(1);
		
		int color = Color.TRANSPARENT;
		// Red marks a loop where some line lacks good service; transparent leaves only the other
		// layers visible.
		if (!allGoodService)
			color = Color.RED;
			
		shape.setColor(color);
	
		return layers;
	}
	
	/**
	 * Only adapterTime and the holiday text are cached; group lists and child lists are recomputed
	 * on every call.
	 */
	class LoopInfoAdapter extends BaseExpandableListAdapter {
		/**
		 * One timestamp shared by every count and item lookup, so getGroupCount and getGroup agree
		 * during one pass of the list.
		 */
		long adapterTime;
		String publicHolidayDetails;
		
		LoopInfoAdapter() {
			adapterTime = System.currentTimeMillis();
			Calendar cal = DateUtil.getCalendarInstance(adapterTime);
			DateUtil.setDayToUse(cal);
			
			// The holiday description is looked up for the calendar after setDayToUse has changed
			// it, not for the raw current time.
			publicHolidayDetails = mCityLoopJson.getPublicHolidayDescription(cal.getTimeInMillis());
		}
		
		@Override
		public void notifyDataSetChanged() {
			// Moving the time forward before the base notify means the rebind that follows sees
			// current lines and holiday text.
			adapterTime = System.currentTimeMillis();
			Calendar cal = DateUtil.getCalendarInstance(adapterTime);
			DateUtil.setDayToUse(cal);
			
			publicHolidayDetails = mCityLoopJson.getPublicHolidayDescription(cal.getTimeInMillis());

			super.notifyDataSetChanged();
		}

		@Override
		public HealthboardLine getChild(int groupPosition, int childPosition) {
			// The list is rebuilt on each call; childPosition must be below getChildrenCount for
			// the same adapterTime.
			return getLineStatusForLoop(getGroup(groupPosition), adapterTime).get(childPosition);
		}
		
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Child ids are only positions, which matches hasStableIds returning false.
			return childPosition;
		}
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null)
		        convertView = getLayoutInflater().inflate(R.layout.cell_line_status, parent, false);
			
			final HealthboardLine lineStatus = getChild(groupPosition, childPosition); 

			TextView tv = ((TextView)convertView.findViewById(R.id.text1));
			tv.setText(lineStatus.getLineName());
			
			TextView tvStatus = ((TextView)convertView.findViewById(R.id.text2));
			TextView tvDetail = ((TextView)convertView.findViewById(R.id.text_status_detail));
			tvStatus.setText(lineStatus.getStatus());
			tvStatus.setTextColor(lineStatus.getStatusColour());
			// Built as HTML: each alert, planned work and extra service adds a bold heading of its
			// title-cased type and date range, then its text.
			String detailText = "";
			
			for (Alert alertItem : lineStatus.getAlerts()) {
				String dateStr = DateUtils.formatDateRange(getApplicationContext(),
							alertItem.getFrom().getTime(),
							alertItem.getTo().getTime(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
				detailText += "<b>" + toTitleCase(alertItem.getAlertType()) + " - " + dateStr + "</b><br />" + alertItem.toString() + "<br />";
			}

			for (PlannedEvent alertItem : lineStatus.getPlannedWorksList()) {
				String dateStr = DateUtils.formatDateRange(getApplicationContext(),
							alertItem.getFrom().getTime(),
							alertItem.getTo().getTime(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
				detailText += "<b>" + toTitleCase(MetroLineStatus.ALERT_TYPE_WORKS) + " - " + dateStr + "</b><br />" + alertItem.toString() + "<br />";
			}

			for (PlannedEvent alertItem : lineStatus.getExtraServicesList()) {
				String dateStr = DateUtils.formatDateRange(getApplicationContext(),
							alertItem.getFrom().getTime(),
							alertItem.getTo().getTime(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
				detailText += "<b>" + toTitleCase(MetroLineStatus.ALERT_TYPE_EXTRA_SERVICES) + " - " + dateStr + "</b><br />" + alertItem.toString() + "<br />";
			}

			if (detailText.length() == 0)
				detailText = " ";
			
			tvDetail.setText(Html.fromHtml(detailText));
			
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return getLineStatusForLoop(getGroup(groupPosition), adapterTime).size();
		}

		@Override
		public LoopLine getGroup(int groupPosition) {
			return mCityLoopJson.getAllLines(adapterTime).get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return mCityLoopJson.getAllLines(adapterTime).size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Group ids are the loop's line id.
			return getGroup(groupPosition).getLineId();
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null)
		        convertView = getLayoutInflater().inflate(R.layout.cell_loop_line_group, parent, false);
			
			final LoopLine loop = getGroup(groupPosition);

			String titleText = loop.getLineName();
			String subText;
			// The other lines are shown without the " Loop" suffix or a direction row.
			boolean isOthers = loop.getLineId() == CityLoopJson.OTHERS;
			if (!isOthers)
				titleText += " Loop";
			// For example, lines A and B give the sub-line text from listToStringWithAmp followed
			// by " lines".
			subText = UIUtil.listToStringWithAmp(loop.getLinesAsArray(LoopInfoActivity.this, adapterTime)) + " lines";
			
			doText(convertView, titleText, subText);
			
			((TextView)convertView.findViewById(R.id.text1)).setTextColor(LoopPainter.getLineColour(LoopInfoActivity.this, loop.getLineId()));
			
			// It stops at the first line without good service; with no status entries, as before
			// the first response, it stays true, giving white text and a transparent indicator.
			boolean allGood = true;			
			for (HealthboardLine lineStatus : getLineStatusForLoop(loop, adapterTime)) {
				if (lineStatus.goodService() == false) {
					allGood = false;
					break;
				}
			}
			
			((TextView)convertView.findViewById(R.id.text2)).setTextColor(allGood ? Color.WHITE : Color.RED);
			
			((ImageView)convertView.findViewById(R.id.loop_group_indicator)).setImageDrawable(getLoopGroupIndicator(allGood));
			
			// A non-empty public holiday description replaces the loop's own description.
			final String descriptionText = UIUtil.isNullOrEmpty(publicHolidayDetails) ? loop.getDescription(mCityLoopJson, adapterTime) : publicHolidayDetails;
			
			if (isOthers) {
				convertView.findViewById(R.id.text_loop_line_direction).setVisibility(View.GONE);				
			} else {
				// Direction uses the current time rather than adapterTime, so the "until" time is
				// correct at the moment the row is bound.
				long now = System.currentTimeMillis();
				LoopResult loopResult = loop.getDirection(mCityLoopJson, now);
				final TextView loopDirectionText = (TextView)convertView.findViewById(R.id.text_loop_line_direction);
				String direction = loopResult.getDirectionStr() + " until "
							+ DateUtils.formatDateTime(LoopInfoActivity.this, loopResult.getUntil(), DateUtils.FORMAT_SHOW_TIME);
				loopDirectionText.setText(direction);
				loopDirectionText.setVisibility(View.VISIBLE);
				
			}
			((TextView)convertView.findViewById(R.id.text_loop_line_details))
				.setText(Html.fromHtml(descriptionText));

			// The details section shows only while the group is expanded.
			convertView.findViewById(R.id.loop_line_group_expanded).setVisibility(isExpanded ? View.VISIBLE : View.GONE);
						
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
	}
}
