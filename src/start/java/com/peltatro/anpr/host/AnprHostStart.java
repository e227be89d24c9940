package com.peltatro.anpr.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.peltatro.anpr.activity.AnprMainActivity;
import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anpr.settings.AnprSettings;
import com.peltatro.anprservice.oem.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The start of the program on this machine, where Robolectric is the Android host: the app's
 * services are built and bound as the system would (AnprHost), the runtime permissions are
 * granted and the demo camera chosen as a user would, the launcher activity
 * AnprMainActivity is launched through the real manifest and resources, and each of its three
 * tabs is shown in turn. For each tab the visible views are printed and a PNG of the screen is
 * written to target/start/. Run: mvn -q -B test -Dtest=AnprHostStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-port-xhdpi")
public class AnprHostStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user's part: the runtime permissions are granted as at the app's prompt, and as
        // this host has no camera, the settings choose the app's demo camera (type 0).
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);
        // commit rather than apply, so the camera choice is written before the activity reads
        // settings during setup.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(AnprSettings.KEY_CAMERA_TYPE, String.valueOf(DeviceParams.DEMO_CAMERA)).commit();
        // setup drives the activity through create, start and resume, so any bind it makes there
        // needs these registrations in place first.
        AnprHost.start();
        AnprMainActivity activity = Robolectric.buildActivity(AnprMainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        File out = new File("target/start");
        // An existing directory is fine; PNGs from earlier runs with the same names are
        // overwritten.
        out.mkdirs();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            String title = String.valueOf(tabs.getTabAt(i).getText());
            tabs.getTabAt(i).select();
            // Settling after each select lets the pager and any background replies catch up before
            // the screen is drawn and printed.
            settle();
            View root = activity.getWindow().getDecorView();
            File png = new File(out, "tab" + i + "-" + title + ".png");
            // Drawing also finishes the pager's scroll to the selected tab.
            save(root, png);
            System.out.println("== Tab " + i + ": " + title);
            print(root, "  ");
            System.out.println("   screen: " + png.getAbsolutePath());
        }
    }

    /** Lets the main looper and the app's worker threads answer for a moment. */
    private static void settle() throws InterruptedException {
        // 50 rounds of 20 ms give about 1 s of main-looper time and about 1 s of real time.
        for (int i = 0; i < 50; i++) {
            // idleFor advances the paused main looper's clock, while the sleep gives real worker
            // threads time that the fake clock does not give them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private static void print(View view, String indent) {
        int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        Rect onScreen = new Rect(xy[0], xy[1], xy[0] + view.getWidth(), xy[1] + view.getHeight());
        View root = view.getRootView();
        // Hidden views, and views wholly outside the root, are skipped along with their children,
        // for example pager pages that are off screen.
        if (!view.isShown() || !onScreen.intersect(0, 0, root.getWidth(), root.getHeight())) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            // Ids that are not in the resources make getResourceEntryName throw.
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // Views with generated ids have no resource name.
            }
        }
        // Empty text is left out of the line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static void save(View root, File png) throws IOException {
        // The root must already be laid out, because a width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream os = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }
}
