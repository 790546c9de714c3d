/*
 * Shows call log rows from the local contacts database as a paged list and hands the tapped row's
 * contact id back to the caller as the activity result. onCreate loads the first page into
 * entries, which the list adapters share, then counts all rows with noOfTimes '1' into totalCount.
 * The scroll listener uses that count to advance offset and append further pages through
 * loadCallLogs. The static selectedContactIds set is filled by CallLogAdapter and emptied in
 * onDestroy, and the clear-all menu action empties the list and three log tables.
 */
package com.prirara.zeo.ui.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.liteezal.app.R;
import com.prirara.zeo.db.ContactsDatabase;
import com.prirara.zeo.ui.MainActivity;
import com.prirara.zeo.ui.calllog.CallLogAdapter;
import com.prirara.zeo.ui.calllog.CallLogEntry;
import com.prirara.zeo.ui.calllog.ChildCallLogAdapter;
import com.prirara.zeo.ui.callback.NumberListener;
import com.prirara.zeo.ui.generic.AppConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CallHistoryFragment extends AppCompatActivity {

	/**
	 * Backs both adapters; loadCallLogs appends to it in place, so the list only shows new rows
	 * after notifyDataSetChanged.
	 */
	private final ArrayList<CallLogEntry> entries = new ArrayList<CallLogEntry>();
	private final ArrayList<CallLogEntry> extraEntries = new ArrayList<CallLogEntry>();
	private NumberListener contactListener;
	ListView listView;
	CallLogAdapter adapter;
	ChildCallLogAdapter childAdapter;
	ContactsDatabase database;
	CallLogEntry selectedEntry = null;
	/**
	 * Contact ids toggled by tapping a row's caller image in CallLogAdapter, which reads it to
	 * grey out selected rows; static so the adapter can reach it without a reference to this
	 * activity.
	 */
	public static ArrayList selectedContactIds = new ArrayList();
	/**
	 * Rows skipped by the next loadCallLogs query; each scroll-triggered load moves it on by
	 * pageSize.
	 */
	long offset = 0;
	long pageSize = 10;
	/**
	 * Loading is allowed only while the list holds at most this many rows: a list of 30 rows still
	 * loads a page, giving 40, and then loading stops.
	 */
	int scrollLimit = 30;
	int totalCount = 0;
	ImageButton actionButton = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listview);
		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_color)));

		AppConfig.callHistory = this;

		listView = (ListView) findViewById(R.id.list_view);
		database = new ContactsDatabase(MainActivity.instance);
		// Runs before the adapters exist, so the first page is already in entries when
		// CallLogAdapter wraps that list and needs no notify.
		loadCallLogs();

		View emptyView = findViewById(R.id.empty);
		listView.setEmptyView(emptyView);
		Drawable divider = new ColorDrawable(MainActivity.instance.getApplicationContext().getResources()
				.getColor(R.color.barLightColor));
		listView.setDivider(divider);
		listView.setDividerHeight(1);
		contactListener = MainActivity.instance;
		adapter = new CallLogAdapter(MainActivity.instance, entries, contactListener);
		childAdapter = new ChildCallLogAdapter(MainActivity.instance, entries);

		listView.setAdapter(adapter);
		int color = Color.rgb(36, 33, 32);
		listView.setCacheColorHint(color);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reuses the selectedEntry field, which loadCallLogs also overwrites for each row
				// it reads.
				selectedEntry = (CallLogEntry) listView.getItemAtPosition(position);
				String selectedNumber = selectedEntry.contactId;
				try {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("result", selectedNumber);
					setResult(Activity.RESULT_OK, returnIntent);
					finish();

				} catch (Exception e) {
				}
			}
		});

		// Total number of logged calls, used to decide whether more rows can be loaded
		String query = "select count(*) from contacts_log where noOfTimes='1'";
		// The connection is opened for the count query and closed right after, so loadCallLogs has
		// to open it again itself.
		database.query = query;
		database.open();
		Cursor countCursor = database.rawQuery(database.query);
		countCursor.moveToFirst();
		int count = countCursor.getInt(0);
		countCursor.close();
		database.sqlDb.close();
		// totalCount counts the contacts_log rows the list is loaded from.
		totalCount = count;

		/**
		 * on Scroll
		 */
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// Loads the next page when the last row comes into view and rows remain: with
				// totalCount 25, ten rows shown loads rows 11 to 20, then 21 to 25, after which 25
				// > 25 fails and loading stops.
				if (totalCount > totalItemCount && firstVisibleItem + visibleItemCount >= totalItemCount
						&& totalItemCount <= scrollLimit) {
					offset = offset + pageSize;
					loadCallLogs();
					// Needed because loadCallLogs adds to entries directly and the adapter is not
					// otherwise told.
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.callhistory_menu, menu);
		return true;
	}

	/**
	 * Appends to entries the next pageSize contacts_log rows from offset whose noOfTimes is '1', newest _id first.
	 */
	public final void loadCallLogs() {

		// LIMIT and OFFSET are bound from pageSize and offset as string arguments.
		String query = "select * from contacts_log where noOfTimes='1' ORDER BY _id DESC LIMIT ? OFFSET ?";

		database.query = query;
		database.open();
		Cursor cursor = database.sqlDb.rawQuery(query, new String[]{"" + pageSize, "" + offset});

		try {
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						do {
							try {
								selectedEntry = new CallLogEntry();

								// lastCalledTime is read as epoch milliseconds and formatted as
								// year-month-day with a 12-hour clock and AM/PM marker.
								String contactId = cursor.getString(cursor.getColumnIndex("contact_id"));
								int flag = cursor.getInt(cursor.getColumnIndex("flag"));
								int noOfTimes = cursor.getInt(cursor.getColumnIndex("noOfTimes"));
								// flag and noOfTimes are kept as strings; CallLogAdapter compares
								// noOfTimes to "1".
								String flagVal = "" + flag;
								String noOfTimesVal = "" + noOfTimes;
								String contactName = cursor.getString(cursor.getColumnIndex("contactName"));
								String totalTime = cursor.getString(cursor.getColumnIndex("totalTime"));
								Date date = new Date(cursor.getLong(cursor.getColumnIndex("lastCalledTime")));
								SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
								String lastCalledTime = format.format(date);
								selectedEntry.contactId = contactId;
								selectedEntry.flag = flagVal;
								selectedEntry.noOfTimes = noOfTimesVal;
								selectedEntry.contactName = contactName;
								selectedEntry.totalTime = totalTime;
								selectedEntry.lastCalledTime = lastCalledTime;

								entries.add(selectedEntry);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} while (cursor.moveToNext());
					}
				} catch (SQLiteException e) {
				}
			}
		} finally {
			// Closes the cursor on every path, including when reading rows failed.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Empties the shared selection so the next opening starts with no highlighted rows.
		selectedContactIds.clear();
		super.onDestroy();
	}

	@Override
	public boolean onSupportNavigateUp() {
		this.finish();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Empties entries and the three log tables, then notifies so the list falls back to
			// its empty view.
			case R.id.action_clear_all:
				entries.clear();
				database.open();
				database.clearTable("contacts_log");
				database.clearTable("master_contacts_log");
				database.clearTable("child_contacts_log");
				database.sqlDb.close();
				adapter.notifyDataSetChanged();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
