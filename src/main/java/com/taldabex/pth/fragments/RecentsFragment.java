/*
 * Shows the latest call-log entries in a ListView through a CallLogAdapter that wraps the static
 * calls list. RecentsLoadTask queries the call log in the background into a list of its own, and
 * on the UI thread copies that list into calls and switches between the list, the spinner and the
 * empty-state text. Reloads are driven by AppSettings.reloadCallLog: onResume and becoming visible
 * each clear the flag and start a new task, and onPause sets it again when it cancels a running
 * task. reloadCalls lets other code start a load directly.
 */
package com.taldabex.pth.fragments;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldabex.pth.CallLogAdapter;
import com.taldabex.pth.MainActivity;
import com.taldabex.pth.R;
import com.taldabex.pth.model.CallRecord;
import com.taldabex.pth.preferences.AppSettings;
import com.taldabex.pth.preferences.DialerActions;
import com.taldabex.pth.preferences.PrefKeys;

import java.util.ArrayList;
import java.util.Date;

public class RecentsFragment extends Fragment{

	boolean loaded;
	private String argument;
	View rootView;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		if (isVisibleToUser) {
			DialerActions.showRatePrompt(MainActivity.appContext);
			DialerActions.loadInterstitialAd(MainActivity.appContext);
		}
		// The flag is cleared before the task starts, so whichever of onResume and this hint sees
		// it first starts the only reload.
		if (isVisibleToUser) {
			if (AppSettings.reloadCallLog) {
				AppSettings.reloadCallLog = false;
				
				if (MainActivity.prefs.getBoolean(PrefKeys.keyPermissionGiven, false)) {
					loadTask = new RecentsLoadTask();
					loadTask.execute();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (AppSettings.reloadCallLog) {
			AppSettings.reloadCallLog = false;
			
			if (MainActivity.prefs.getBoolean(PrefKeys.keyPermissionGiven, false)) {
				loadTask = new RecentsLoadTask();
				loadTask.execute();
			}
		}
	}
	
	static RecentsLoadTask loadTask;
	
	/**
	 * Starts a new task and replaces the stored reference, so onPause can only cancel the latest
	 * task.
	 */
	public static void reloadCalls() {
		
		if (MainActivity.prefs.getBoolean(PrefKeys.keyPermissionGiven, false)) {
			loadTask = new RecentsLoadTask();
			loadTask.execute();
		}
		
	}

	/**
	 * Factory method to generate a new instance of the fragment given an
	 * argument.
	 */
	public static RecentsFragment newInstance(String argument) {
		RecentsFragment fragment = new RecentsFragment();
		Bundle args = new Bundle();
		args.putString("this_is_a_constant", argument);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		argument = getArguments().getString("this_is_a_constant");
		loaded = false;
	}
	/**
	 * onActivityCreated sets these views and the adapter, and the static task reads them. They
	 * must be set before a task reaches onPostExecute, which does not null-check the views.
	 */
	static LinearLayout mainLayout;
	static ListView callsList;
	static RelativeLayout loadingLayout;
	static TextView noRecentsText;
	
	static ContentResolver contentResolver;
	static CallLogAdapter adapter;
	static ArrayList<CallRecord> calls;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		contentResolver = getActivity().getContentResolver();
		// rootView comes from onCreateView, which the fragment lifecycle runs before
		// onActivityCreated.
		mainLayout = (LinearLayout) rootView.findViewById(R.id.main_layout_recent);
		callsList = (ListView) rootView.findViewById(R.id.contacts_list);
		loadingLayout = (RelativeLayout) rootView.findViewById(R.id.loading_recent);
		noRecentsText = (TextView) rootView.findViewById(R.id.noRecentToShow);
		
		// The adapter wraps this same list. The task fills a list of its own in the background and
		// copies it into this one on the UI thread; notifyDataSetChanged then shows the new entries.
		calls = new ArrayList<>();
		adapter = new CallLogAdapter(calls, MainActivity.appContext);

		callsList.setAdapter(adapter);
		
		if (MainActivity.prefs.getBoolean(PrefKeys.keyPermissionGiven, false)) {
			loadTask = new RecentsLoadTask();
			loadTask.execute();
		}
		else {
			loadingLayout.setVisibility(View.GONE);
			noRecentsText.setVisibility(View.VISIBLE);
		} 
		
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_recents, container,
				false);
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Only a running load is cancelled when the fragment pauses. The background loop stops at
		// the cancel, and the load is asked for again so that onResume runs it anew.
		if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadTask.cancel(true);
			AppSettings.reloadCallLog = true;
		}
	}
	
	static public class RecentsLoadTask extends AsyncTask<Void, Void, Void>{

		/**
		 * Each task instance starts with its own empty list.
		 */
		ArrayList<CallRecord> found = new ArrayList<>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (loadingLayout != null)
				loadingLayout.setVisibility(View.VISIBLE);
			if (mainLayout != null)
				mainLayout.setVisibility(View.GONE);
			if (noRecentsText != null)
				noRecentsText.setVisibility(View.GONE);
			
			// The shared list is emptied while loading, with the list view hidden.
			if (calls != null && calls.size() != 0){
				calls.clear();
			}
				
		}

		@Override
		protected Void doInBackground(Void... voids) {
			if(ContextCompat.checkSelfPermission(MainActivity.appContext, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED){
				// A Toast has to be shown on the UI thread. found stays empty here, so
				// onPostExecute then shows the empty-state text.
				MainActivity.activity.runOnUiThread(new Runnable() {
			        @Override
					public void run() {
			        	Toast.makeText(MainActivity.activity, MainActivity.appContext.getResources().getString(R.string.permNotGiven) , Toast.LENGTH_SHORT).show();
			        }
			    });
			}
			else
			{
				DialerActions.updateCallLogNames();
				String[] projection = { Calls.NUMBER, Calls.TYPE, Calls.DATE, Calls.DURATION, Calls.CACHED_NAME,  Calls._ID };
				// " limit 50" is appended to the sort order, which is newest first, so at most the
				// 50 latest calls are read.
				Cursor cursor = MainActivity.appContext.getContentResolver().query(Calls.CONTENT_URI, projection, null, null, Calls.DEFAULT_SORT_ORDER+" limit 50");
		
				if (cursor != null) {

					// isCancelled is checked before every row, so a cancel from onPause ends the
					// loop at the next row.
					while (!cursor.isClosed() && !isCancelled() && cursor.moveToNext()) {

						String number = cursor.getString(cursor.getColumnIndex(Calls.NUMBER));
						
						String callType = cursor.getString(cursor.getColumnIndex(Calls.TYPE));
						
						String callDate = cursor.getString(cursor.getColumnIndex(Calls.DATE));
						// The stored date is milliseconds since the epoch.
						Date cDate = new Date(new Long(callDate));
						
						String callDuration = cursor.getString(cursor.getColumnIndex(Calls.DURATION));
						String callId = cursor.getString(cursor.getColumnIndex(Calls._ID));
						
						String name = cursor.getString(cursor.getColumnIndex(Calls.CACHED_NAME));
						
						String dir = null;
			            int dirCode = Integer.parseInt(callType);
			            // Any type code other than these three leaves the label null.
			            switch (dirCode) {
				            case Calls.OUTGOING_TYPE:
				                dir = "Outgoing";
				                break;
				            case Calls.INCOMING_TYPE:
				            	dir = "Incoming";
				                break;
				            case Calls.MISSED_TYPE:
				            	dir = "Missed";
				                break;
			            }

			            CallRecord callRecord = new CallRecord();
			            callRecord.setName(name);
			            callRecord.setNumber(number);
			            callRecord.setCallDate(cDate);
			            callRecord.setLabel(dir);
			            callRecord.setDuration(callDuration);
			            // The type field receives the row's _ID value.
			            callRecord.setType(callId);
			            
			            found.add(callRecord);
					}
					
				}
		
				 
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				
				
			}
			return null; 
		
		}
		
		@Override
		protected void onPostExecute(Void result){
			super.onPostExecute(result);
			// AsyncTask calls this only for tasks that were not cancelled. The list wrapped by the
			// adapter is refilled in place rather than replaced.
			if (calls != null) {
				calls.clear();
				calls.addAll(found);
			}

			if (calls != null && calls.size() > 0 && adapter != null) {
				loadingLayout.setVisibility(View.GONE);
				mainLayout.setVisibility(View.VISIBLE);
				noRecentsText.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				
				callsList.setOnItemClickListener(new OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						// The position is checked against the current list size before it is used
						// as an index.
						if (position < calls.size()) {
							MainActivity.selectedRecord = calls.get(position);
							DisplayMetrics displaymetrics = MainActivity.activity.getResources().getDisplayMetrics();
					        int screenWidth = displaymetrics.widthPixels;
							if (PrefKeys.emptyView != null) {
								RelativeLayout viewLayout = (RelativeLayout) PrefKeys.emptyView.getChildAt(0);
								viewLayout.removeAllViews();
								viewLayout.addView(DialerActions.contactPopup(MainActivity.appContext, screenWidth, calls.get(position)));
								PrefKeys.emptyView.setVisibility(View.VISIBLE);
							}
						}
					}
				});

				callsList.setFastScrollEnabled(true);
				
			}
			else {
				loadingLayout.setVisibility(View.GONE);
				mainLayout.setVisibility(View.GONE);
				noRecentsText.setVisibility(View.VISIBLE);
			}
				
		}
		
	}
}
