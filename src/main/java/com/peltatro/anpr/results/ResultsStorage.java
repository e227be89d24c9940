/*
 * Persists recognition results. Each call to saveResultInfo takes a StatedResult and writes EXIF
 * metadata. When storage is enabled and there is room, it also writes a JPEG under DCIM/anpr and
 * inserts one content-provider row per plate, then returns an entry array. init must run first: it
 * copies the device and recognition switches into the flags that gate every write, and it starts
 * the background free-space poller. The poller writes the volatile spaceAvailable flag, and
 * saveResultInfo reads it once per call so the image and the rows follow the same decision.
 * Location data is written only when the fix is at most 30 seconds old.
 */
package com.peltatro.anpr.results;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import com.peltatro.anpr.api.AnprResult;
import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anpr.api.RecognitionParams;
import com.peltatro.anpr.cache.BitmapReuseCache;
import com.peltatro.anpr.storage.AnprContentEntry;
import com.peltatro.anpr.storage.AnprContentEntryInt;
import com.peltatro.anpr.utils.AnprResultsFromatter;
import com.peltatro.anpr.utils.FolderHelper;
import com.peltatro.camera.capture.exif.SdExifInterface;
import com.peltatro.camera.capture.exif.SdtUtf16Charset;
import com.peltatro.camera.util.DebugUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ResultsStorage {

    /**
     * Switches copied from DeviceParams and RecognitionParams by init. They default to false, so
     * nothing optional is written before init runs.
     */
    private boolean storeLocationInfo;
    private boolean storeGpsInJpeg;
    private boolean storeAnprResultsInJpeg;
    private boolean storeRecognitionResults;

    private ContentResolver contentResolver;

    /**
     * Compares the fix's elapsed-realtime stamp with the current one, both converted from
     * nanoseconds to milliseconds, so wall-clock changes do not affect the result, and a null
     * location counts as stale. Example: a fix taken at 100000 ms is fresh up to now = 130000 ms
     * and stale from 130001 ms.
     */
    private boolean isLocationFresh(Location location) {
        if (null == location) return false;
        long now = SystemClock.elapsedRealtimeNanos() / 1000000;
        long then = location.getElapsedRealtimeNanos() / 1000000;

        if (now > then + 30000 /* 30 seconds */) {
            return false;
        }

        return true;
    }

    public ResultsStorage(Context context) {
        contentResolver = context.getContentResolver();
    }

    /**
     * spaceAvailable is volatile because the poller thread writes it while saveResultInfo reads
     * it. It starts true, so saves are allowed before the first check completes.
     */
    private Thread spaceCheckThread = null;
    private volatile boolean spaceAvailable = true;

    /**
     * 50 * 1024 * 1024 = 52428800 bytes; hasEnoughFreeSpace needs strictly more free space than
     * this.
     */
    private static final long minSpaceRequiredBytes = 50 * 1024 * 1024; // 50Mb

    /**
     * Polls every 60 seconds while space suffices and every 10 seconds once it runs short, so a
     * recovery is noticed sooner. The loop runs while the running thread is still the one stored
     * in spaceCheckThread. An interrupt only cuts the current sleep short, and the loop then
     * checks again.
     */
    private void startSpaceCheckThread() {
        spaceCheckThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (Thread.currentThread() == spaceCheckThread) {
                    try {
                        int delaySeconds;
                        if (hasEnoughFreeSpace()) {
                            delaySeconds = 60;
                            spaceAvailable = true;
                        } else {
                            delaySeconds = 10;
                            spaceAvailable = false;
                        }
                        Thread.sleep(1000 * delaySeconds);
                    } catch (InterruptedException ex) { }
                }
            }
        });

        // A start failure is only logged, and spaceAvailable keeps its last value.
        try {
            spaceCheckThread.start();
        } catch (Exception ex) {
            Log.e("ResultsStorage", "Failed to start space check thread", ex);
        }
    }

    /**
     * Tag failures are printed and swallowed, so one bad tag does not stop the other tags or the
     * save.
     */
    private void writeStringTag(SdExifInterface exif, int tag, String text) {
        try {
            exif.setTag(exif.buildTag(tag, text));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void writeBytesTag(SdExifInterface exif, SdtUtf16Charset charset, int tag, byte[] bytes) {
        try {
            exif.setTag(exif.buildTag(tag, bytes));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null argument leaves its flags unchanged. Each call with storeRecognitionResults true
     * starts a new poller thread.
     */
    public void init(DeviceParams devParams, RecognitionParams rcParams) {
        if (devParams != null) {
            storeLocationInfo = devParams.propStoreLocationInformation().value();
            storeGpsInJpeg = devParams.propStoreGpsInJpeg().value();
            storeAnprResultsInJpeg = devParams.propStoreAnprResultsInJpeg().value();
        }
        if (rcParams != null) {
            storeRecognitionResults = rcParams.propStoreRecognitionResults().value();
            if (storeRecognitionResults) {
                startSpaceCheckThread();
            }
        }
    }

    /**
     * Returns null when the result has no plates, when a flagged high-res image is missing, when
     * saving it fails, or when an exception is thrown before the entry array is allocated.
     * Otherwise it returns one entry per plate, in the result's order. An entry's row URI is null
     * when no row was inserted.
     */
    public AnprContentEntry[] saveResultInfo(StatedResult sr,
                                             BitmapReuseCache bitmaps,
                                             Location location) {
        AnprContentEntryInt[] entries = null;

        if (sr != null && sr.getAnprResults() != null && sr.getAnprResults().length > 0) {
            try {

                // Read once, so the image write and the row inserts below use the same decision
                // even if the poller changes the field meanwhile.
                boolean spaceAvailable = isSpaceAvailable();

                File anprFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + File.separator + "anpr");
                anprFolder.mkdirs();

                // A .nomedia file keeps media scanners from indexing the folder; an error creating
                // it is ignored.
                File nomediaFile = new File(anprFolder + File.separator + ".nomedia");
                try {
                    nomediaFile.createNewFile();
                } catch (IOException ex) { }

                // The name is the current epoch milliseconds plus .jpg, for example
                // 1500000000000.jpg. The URI built from it is stored in the rows and entries
                // whether or not an image is written.
                String dateStr = System.currentTimeMillis() + ".jpg";

                File imageFile = new File(anprFolder + File.separator + dateStr);
                Uri uri = Uri.fromFile(imageFile);


                // A result marked as holding a high-res image whose image is null cannot be saved,
                // so nothing is recorded.
                if (sr.holdsHighResImage() && sr.getHighResImage() == null) {
                    return null;
                }

                // Tags go into the high-res image's own EXIF when it exists, so saveAsJpeg writes
                // them along with the image; otherwise a fresh EXIF block is used for the frame
                // bitmap.
                SdExifInterface exif = sr.getHighResImage() != null ? sr.getHighResImage().getExiffInterface() : new SdExifInterface();

                AnprResult[] results = new AnprResult[0];
                try {
                    SdtUtf16Charset utf16 = new SdtUtf16Charset();

                    writeBytesTag(exif, utf16, SdExifInterface.TAG_XP_AUTHOR, "NORTHWIND".getBytes(utf16));
                    writeBytesTag(exif, utf16, SdExifInterface.TAG_XP_TITLE, "NORTHWIND ANPR".getBytes(utf16));
                    writeStringTag(exif, SdExifInterface.TAG_COPYRIGHT, "Copyright NORTHWIND(c) 2017");

                    // An exception thrown before this assignment leaves results empty, so an empty
                    // entry array is returned instead of null.
                    results = sr.getAnprResults();
                    // The JSON form of the results goes into both comment tags, and the plain
                    // string form goes into the keywords tag.
                    if (storeAnprResultsInJpeg) {
                        writeBytesTag(exif, utf16, SdExifInterface.TAG_USER_COMMENT, AnprResultsFromatter.getResultsJsonString(results).getBytes(utf16));
                        writeBytesTag(exif, utf16, SdExifInterface.TAG_XP_COMMENT, AnprResultsFromatter.getResultsJsonString(results).getBytes(utf16));
                        writeBytesTag(exif, utf16, SdExifInterface.TAG_XP_KEYWORDS, AnprResultsFromatter.getResultsString(results).getBytes(utf16));
                    }
                } catch (Exception ex) { }

                // Freshness is computed once and reused for the GPS tags and for the location
                // columns.
                boolean isFresh = isLocationFresh(location);
                if (storeGpsInJpeg) {
                    if (isFresh) {
                        exif.addGpsTags(location.getLatitude(), location.getLongitude());
                    }
                }

                // The image is written only when results storage is on and space was available.
                // The same condition gates the row inserts, but entries are still returned either
                // way.
                if ( storeRecognitionResults && spaceAvailable) {
                    // A high-res save failure aborts the whole call with null. A low-res failure
                    // is only logged, and the rows are still inserted.
                    if (sr.holdsHighResImage()) {
                        if (!sr.getHighResImage().saveAsJpeg(imageFile.getAbsolutePath())) {
                            DebugUtil.logE("Failed to store High Res Recognition image.");
                            return null;
                        }
                    } else {
                        try {
                            Bitmap bmp = null;
                            try {
                                bmp = sr.getFrameBitmap(bitmaps);
                                // A 96x96 unfiltered thumbnail is embedded in the EXIF before the
                                // full frame bitmap is written with it.
                                Bitmap bmpThumb = Bitmap.createScaledBitmap(bmp, 96, 96, false);
                                exif.setCompressedThumbnail(bmpThumb);
                                exif.writeExif(bmp, imageFile.getAbsolutePath());
                                bmpThumb.recycle();
                            } catch (Exception exExif) {
                                exExif.printStackTrace();
                                DebugUtil.logE("Failed to store Low Res Recognition image.");
                            }

                        } catch (Throwable throwable) {
                            throw throwable;
                        }
                    }
                }

                Date now = new Date();
                // Both strings come from the same Date, so all rows of one save share one capture
                // time. captat keeps milliseconds after a colon, while date keeps only the day.
                SimpleDateFormat captureDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String capturedAt = captureDateFormat.format(now);
                String captureDate = dateFormat.format(now);

                entries = new AnprContentEntryInt[results.length];

                for (int i = 0; i < results.length; i++) {
                    AnprResult result = results[i];

                    ContentValues values = new ContentValues();
                    values.put("image", uri.getPath());
                    values.put("plate", result.getPlate());
                    // prio is the plate's index within the result, so 0 marks the first plate
                    // reported.
                    values.put("prio", i);
                    values.put("country", result.getCountry());
                    values.put("captat", capturedAt);
                    values.put("date", captureDate);
                    values.put("conf", result.getConfidence());
                    values.put("params", AnprResultsFromatter.getParamsJsonString(sr.getAnprParams()));
                    // A stale or null location leaves both coordinate columns unset.
                    if (storeLocationInfo && isFresh) {
                        values.put("lati", location.getLatitude());
                        values.put("longi", location.getLongitude());
                    }
                    Uri resultUri = null;
                    if (storeRecognitionResults && spaceAvailable) {
                        resultUri = contentResolver.insert(AnprContentEntry.RESULTS_URI, values);
                        // Observers are notified only when the insert returned a URI.
                        if (resultUri != null) {
                            contentResolver.notifyChange(resultUri, null);
                        }
                    }

                    // The entry holds the image URI even when no image or row was written, and the
                    // raw location even when it was stale.
                    entries[i] = new AnprContentEntryInt(resultUri, result, uri, location);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return entries;
    }

    private boolean hasEnoughFreeSpace() {
        long freeSpace = FolderHelper.getFreeStorageSpaceBytes();
        // Strict comparison: exactly 52428800 free bytes counts as not enough.
        return (freeSpace - minSpaceRequiredBytes) > 0;
    }

    private boolean isSpaceAvailable() {
        return spaceAvailable;
    }
}
