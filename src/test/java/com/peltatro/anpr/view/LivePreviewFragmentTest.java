package com.peltatro.anpr.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.peltatro.anpr.servicecommon.RemoteAnprState;
import com.peltatro.anprservice.oem.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LivePreviewFragmentTest {

    public static class Host extends AppCompatActivity implements LivePreviewFragment.OnLivePreviewListener, IOptionsMenuListenerGeneral {
        final List<Integer> statuses = new ArrayList<>();
        int settingsRequests;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_anpr_main);
            getSupportFragmentManager().beginTransaction().add(R.id.container, LivePreviewFragment.newInstance(false)).commitNow();
        }

        @Override public void onLivePreviewStatus(int status) { statuses.add(status); }
        @Override public void onOptionMenuSelectedSettings() { settingsRequests++; }
    }

    @Test
    public void withoutServiceShowsEngineNotAvailable() throws Exception {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        TextView status = host.findViewById(R.id.tv_engine_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(host.getString(R.string.live_engine_not_available), status.getText().toString());
        assertEquals(RemoteAnprState.IDLE.ordinal(), (int) host.statuses.get(host.statuses.size() - 1));
        host.findViewById(R.id.but_settings).performClick();
        assertEquals(1, host.settingsRequests);
    }
}
