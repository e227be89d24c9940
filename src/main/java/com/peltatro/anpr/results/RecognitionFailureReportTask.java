/*
 * Uploads recognition entries on a background thread, posting each entry's plate and image file as
 * a multipart form to a fixed report endpoint.
 */
package com.peltatro.anpr.results;

import android.os.AsyncTask;

import com.peltatro.anpr.storage.AnprContentEntry;
import com.peltatro.anpr.utils.MultipartUploadUtility;
import com.peltatro.camera.util.DebugUtil;

import java.io.IOException;

public class RecognitionFailureReportTask extends AsyncTask<AnprContentEntry, Integer, Integer> {

	/**
	 * Returns 0 once the server response is read and logged, or -1 when an IOException occurs
	 * during the upload.
	 */
	private int uploadEntry(AnprContentEntry entry) {
		
		try {
			MultipartUploadUtility utility = new MultipartUploadUtility("https://reports.example/wanpr_feeds2.php", "UTF-8");    
			utility.addFormField("plate", entry.getPlate());    
			utility.addFilePart("file", entry.getImageFile());
			
			// Print result  
			String response = utility.finish();
			DebugUtil.logD("Upload responce: " + response);
			
			return 0;
		}
		catch (IOException e) {
			e.printStackTrace();
			return -1;
		} 
	}

	@Override
	protected Integer doInBackground(AnprContentEntry... params) {
		// Entries upload one after another; a failure does not stop the rest, and the task result
		// is 0 whatever each upload returned.
		for(AnprContentEntry p : params) {
			uploadEntry(p);
		}
		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

}
