/*
 * Toggles an immersive full-screen mode. Tapping the content switches between hiding the action
 * bar, the controls view and the system bars, and showing them again. hide and show each cancel
 * the other's pending step and post their own 300 ms later on a shared Handler, so the screen
 * follows the last request. controlsVisible decides which way the next tap goes. Touching the
 * dummy_button view schedules an automatic hide three seconds later, and the activity hides itself
 * 100 ms after creation.
 */
package com.peltatro.anpr.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.peltatro.anprservice.oem.R;

public class FullscreenActivity extends AppCompatActivity {

    private View contentView;
    private View controlsView;

    private boolean controlsVisible;
    private final Handler handler = new Handler();
    private final Runnable hideSystemUiRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // Hides the status and navigation bars. Sticky immersive mode lets a swipe reveal them
            // only for a moment, and the layout flags keep the content from resizing as the bars
            // come and go.
            contentView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    };
    private final Runnable showControlsRunnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            controlsView.setVisibility(View.VISIBLE);
        }
    };

    private final Runnable delayedHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private final View.OnTouchListener userTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false lets the touch continue to the view's normal handling.
            delayedHide(3000);
            return false;
        }
    };

    private void delayedHide(int delayMillis) {
        // Removing the pending hide first means repeated calls restart the timer instead of
        // queueing several hides; touches at 0 s and 2 s give a single hide at 5 s.
        handler.removeCallbacks(delayedHideRunnable);
        handler.postDelayed(delayedHideRunnable, delayMillis);
    }

    private void hide() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // The controls disappear at once, while the system bars follow 300 ms later.
        controlsView.setVisibility(View.GONE);
        controlsVisible = false;

        // Stops a show posted within the last 300 ms from bringing the controls back after this
        // hide.
        handler.removeCallbacks(showControlsRunnable);
        handler.postDelayed(hideSystemUiRunnable, 300);
    }

    @SuppressLint("InlinedApi")
    private void show() {
        // Only the layout flags are kept; clearing the hide flags brings the system bars back
        // while the content stays laid out full screen.
        contentView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        controlsVisible = true;

        handler.removeCallbacks(hideSystemUiRunnable);
        handler.postDelayed(showControlsRunnable, 300);
    }

    private void toggle() {
        if (controlsVisible) {
            hide();
        } else {
            show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreen);

        // Starts as true so both the first tap and the 100 ms delayed hide go through hide.
        controlsVisible = true;

        controlsView = findViewById(R.id.fullscreen_content_controls);
        contentView = findViewById(R.id.fullscreen_content);

        // Set up the user interaction to manually show or hide the system UI.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle();
            }
        });

        findViewById(R.id.dummy_button).setOnTouchListener(userTouchListener);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Trigger the initial hide() shortly after the activity has been
        // created, to briefly hint to the user that UI controls
        // are available.
        delayedHide(100);
    }
}
