/*
 * Lets the user report problems with stored ANPR results. It first shows a details form; the
 * form's begin command stores the email and text, queries the results content provider with the
 * where clause from the ARG_WHERE_CONDITION extra, and uploads each matching entry from a
 * background task as a multipart form. Four fragments take turns in one container: enter details,
 * progress, success and failure. The task sends progress to the progress fragment and swaps in
 * success or failure when it ends, while fragment callbacks drive cancel, retry and close, and the
 * current fragment is saved across recreation.
 */
package com.peltatro.anpr.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.peltatro.anpr.reporting.ReportIssueTaskResult;
import com.peltatro.anpr.storage.AnprContentEntry;
import com.peltatro.anpr.utils.MultipartUploadUtility;
import com.peltatro.anpr.view.listener.OnReportIssuesFragmentsListener;
import com.peltatro.anpr.view.report_issues.ReportIssueProgressFragment;
import com.peltatro.anpr.view.report_issues.ReportIssuesEnterDetailsFragment;
import com.peltatro.anpr.view.report_issues.ReportIssuesFailureFragment;
import com.peltatro.anpr.view.report_issues.ReportIssuesSuccessFragment;
import com.peltatro.anprservice.oem.R;
import com.peltatro.camera.util.DebugUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ReportAnprResultsIssuesActivity extends AppCompatActivity implements OnReportIssuesFragmentsListener{
	
	private Fragment currentFragment;
	
	private String senderEmail = "";
	private String reportDetail = "";
	
	public static final String ARG_WHERE_CONDITION = "ARG_WHERE_CONDITION";
	
	/**
	 * Takes the entries to upload, publishes {done, total} pairs as progress and returns a result
	 * whose code 0 means every entry was sent.
	 */
	public class ReportIssuesTask extends AsyncTask<AnprContentEntry , Float, ReportIssueTaskResult> {
		
		@Override
		protected ReportIssueTaskResult doInBackground( AnprContentEntry... args) {
			
			// Counts uploaded entries and is published before each upload, so with 3 entries the
			// updates are 0/3, 1/3, 2/3 and, after the loop, 3/3.
			float progress = 0.f;
			float maxItems = (float)args.length;
			for(AnprContentEntry e: args) {
				// update progress
				publishProgress(new Float[]{progress, maxItems});
				
				String plate = e.getPlate();
				String jsonParams = e.getAnprParamsJson();
				File file = e.getImageFile();
				
				// send them
				try {
				String encoded = "aHR0cHM6Ly93d3cuc2QtdG9vbGtpdC5jb20vd2FucHJfZmVlZHMyLnBocA";
				byte[] data = Base64.decode(encoded, Base64.URL_SAFE);
				String target = new String(data);
					
					// Each entry gets its own multipart request carrying the plate, its JSON
					// parameters, the sender email, the report text and the image file; finish()
					// sends it and its return is only logged.
					MultipartUploadUtility multi = new MultipartUploadUtility(target, "utf-8");
					multi.addFormField("aplate", plate);
					multi.addFormField("aparams", jsonParams);
					multi.addFormField("asenderemail", senderEmail);
					multi.addFormField("areportdetail", reportDetail);
					multi.addFilePart("file", file);
					
					DebugUtil.logD("Upload complete: " + multi.finish());
					
					// update progress
					progress += 1.f;
				} catch(IOException ex) {
					// The first IOException ends the whole task with code -2 and the exception
					// message, so later entries are not sent.
					return new ReportIssueTaskResult(-2, ex.getMessage());
				}
				
				
			}
			// update progress
			publishProgress(new Float[]{progress, maxItems});
			
			return new ReportIssueTaskResult(0, "");
		}
		
		@Override
		protected void onPostExecute(ReportIssueTaskResult result) {
			// Runs on the UI thread; code 0 shows success, any other code shows failure with the
			// description.
			if(result.ResultCode == 0) {
				showSuccessFragment();
			} else {
				showFailureFragment(result.Desc);
			}
		}
		
		@Override
		protected void onProgressUpdate(Float... progressMax) {
			// Progress is forwarded only when the progress fragment exists and both values are
			// present.
			if(progressFragment != null && progressMax != null && progressMax.length >= 2) {
				progressFragment.setProgress( progressMax[0], progressMax[1]);
			}
		}
		
		@Override
		protected void onCancelled() {
			// Runs instead of onPostExecute when the task was cancelled, by
			// onReportIssuesCmdCancel or by a later startReport.
			showFailureFragment( getString(R.string.operation_canceled) );
		}
	}
	
	private ReportIssuesTask reportTask;
	
	private ReportIssueProgressFragment progressFragment;
	
	/**
	 * Synchronized with onReportIssuesCmdCancel so the reportTask field is not replaced and
	 * cleared at the same time.
	 */
	private synchronized void startReport() {
		//get the where condition to be used for querying the database
		Intent intent = getIntent();
		if(intent != null && intent.hasExtra(ARG_WHERE_CONDITION)) {
			String where_condition = intent.getStringExtra(ARG_WHERE_CONDITION);
			
			// Columns requested from the results provider; each returned row becomes one
			// AnprContentEntry.
			String[] projection = new String[]{
					"_id",
					"captat",
					"image",
					"plate",
					"country",
					"lati",
					"longi",
					"conf",
					"params"
			};
			
			ContentResolver resolver = getContentResolver();
			// The where clause is used as given, with no selection arguments.
			Cursor result = resolver.query(AnprContentEntry.RESULTS_URI, projection, where_condition, null, null);
			
			ArrayList<AnprContentEntry> entries = new ArrayList<>();
			while(result.moveToNext()) {
				AnprContentEntry entry = new AnprContentEntry(result);
				entries.add( entry );
			}
			
			// When nothing matches, the failure fragment is shown instead of starting an upload.
			if( entries.size() == 0 ) {
				showFailureFragment( getString(R.string.error_no_items_seleted) );
				return;
			}
			
			// Any task still held is cancelled before a new one replaces it.
			if(reportTask != null) reportTask.cancel(true);
			reportTask = new ReportIssuesTask();
			
			try {
				// execute may be called only once per AsyncTask, which is why a fresh task is
				// built each time; any exception here is only printed.
				reportTask.execute( entries.toArray( new AnprContentEntry[entries.size()] ) );
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			showProgressFragment();
		} else {
			showFailureFragment( getString(R.string.error_cannot_perform_operation) );
		}
	}
	
	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled( true );
		}
	}
	
	
	private void showEnterDetailsFragment() {
		
		currentFragment = ReportIssuesEnterDetailsFragment.createInstance();
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		
		try {
			// commit throws IllegalStateException once state has been saved; the exception is
			// swallowed, so the fragment is then not shown.
			fragmentManager.beginTransaction()
					.replace( R.id.fragment_container, currentFragment )
					.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
					.commit();
		} catch(IllegalStateException e) {
		}
	}
	
	private void showFailureFragment(String errorMessage) {
		
		currentFragment = ReportIssuesFailureFragment.createInstance(errorMessage);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		
		try {
			// commitAllowingStateLoss lets the failure screen appear even after the activity state
			// has been saved, which can happen when it comes from the task's callbacks.
			fragmentManager.beginTransaction()
					.replace( R.id.fragment_container, currentFragment )
					.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
					.commitAllowingStateLoss();
		} catch(IllegalStateException e) {
		}
		
	}
	
	private void showProgressFragment() {
		
		// Kept in progressFragment as well so onProgressUpdate can reach it.
		currentFragment = progressFragment = ReportIssueProgressFragment.createInstance();
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		
		try {
			fragmentManager.beginTransaction()
					.replace( R.id.fragment_container, progressFragment )
					.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
					.commit();
		} catch(IllegalStateException e) {
		}
		
	}
	
	private void showSuccessFragment() {
		currentFragment = ReportIssuesSuccessFragment.createInstance();
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		
		try {
			fragmentManager.beginTransaction()
					.replace( R.id.fragment_container, currentFragment )
					.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
					.commitAllowingStateLoss();
		} catch(IllegalStateException e) {
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_report_anpr_results_issues);
		
		setupActionBar();
		
		// On recreation the fragment manager restores the container itself; only the
		// currentFragment reference is looked up again, under the key written in
		// onSaveInstanceState.
		if(savedInstanceState != null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			currentFragment = fragmentManager.getFragment(savedInstanceState, "CurrentFragment");
		} else {
			showEnterDetailsFragment();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base class handles items first; the up button ends the activity with
		// RESULT_CANCELED.
		if( super.onOptionsItemSelected(item)) {
			return true;
		}
		
		switch(item.getItemId()) {
			case android.R.id.home :
			{
				setResult(RESULT_CANCELED);
				finish();
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public void onReportIssuesCmdBegin(String email, String details) {
		senderEmail = email;
		reportDetail = details;
		
		startReport();
	}
	
	@Override
	public synchronized void onReportIssuesCmdCancel() {
		// Cancelling interrupts the task, whose onCancelled then shows the failure fragment with
		// the cancel message.
		if(reportTask == null) return;
		
		reportTask.cancel(true);
		reportTask = null;
	}
	
	@Override
	public void onReportIssuesCmdClose() {
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	public void onReportIssuesCmdCloseOnError() {
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	public void onReportIssuesCmdRetryOnError() {
		// Retry reuses the email and details stored by the last begin command.
		startReport();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Saved under "CurrentFragment", the key read back in onCreate.
		fragmentManager.putFragment(outState, "CurrentFragment", currentFragment);
		}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
