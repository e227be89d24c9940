/*
 * Turns stored recognition entries into Android broadcasts, one intent per entry, carrying the
 * formatted capture time, plate, country, confidence and GPS coordinates. Each intent is delivered
 * only to receivers holding the result permission.
 */
package com.peltatro.anpr.results;

import android.content.Context;
import android.content.Intent;

import com.peltatro.anpr.storage.AnprContentEntry;
import com.peltatro.camera.util.DebugUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AnprBroadcaster {

	public static void broadcastEntries(Context context, AnprContentEntry[] entries) {
		// A null array is logged and ignored; an empty array simply sends nothing.
		if(entries == null) {
			DebugUtil.logD("Nothing to broadcast about");
			return;
		}
		for(AnprContentEntry entry: entries){
			Intent i = new Intent ("com.peltatro.anpr.RESULT");
			Date ts = entry.getCaptureTime();
			if(ts!=null){
				// A new formatter is built per entry; milliseconds follow a colon, not a dot.
				String str = (new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss:SSS")).format(ts);
				i.putExtra("_TIMESTAMP", str);
			}
			// Plate and country extras are left out when null, while confidence and coordinates
			// are always put.
			if(entry.getPlate()!=null) i.putExtra("_VALUE", entry.getPlate());
			if(entry.getCountryCode()!=null) i.putExtra("_COUNTRY", entry.getCountryCode());
			i.putExtra("_CONFIDENCE", entry.getConfidence());
			i.putExtra("_GPS_LATI", entry.getLatitude());
			i.putExtra("_GPS_LONGI", entry.getLongitude());
			
			// Only apps holding the app's signature permission receive the results.
			context.sendBroadcast(i, "com.peltatro.anpr.permission.RESULT");
		}
	}
}
