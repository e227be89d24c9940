/*
 * Shows a full-screen overlay alert with a title, a message and up to two buttons, whose labels
 * and behavior depend on AlertType. The static helpers build the strings from resources or Base64
 * input, construct the view and call showOnScreen. showOnScreen inflates the layout, wires the
 * buttons through bindViews and adds this view as an overlay window. Each dismissal calls
 * removeFromScreen first and then the listener set by showOnScreen: onAlertOK for the first
 * button, and onAlertCancel for the second button, a back-key release or a tap on the dimmed
 * background. TYPE_LICENSE withholds the back-key and background dismissals and enables its second
 * button only after a delay.
 */
package com.peltatro.anpr.view.onscreen;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.peltatro.anprservice.oem.R;

public class AlertView extends OnScreenLayout {


    /*
     * Public members.
     */
    public static final int NO_STYLE =0;

    /**
     * TYPE_OK hides the second button; TYPE_YESNO and TYPE_LICENSE show it with different labels,
     * and TYPE_LICENSE also delays enabling it.
     */
    public enum AlertType {TYPE_OK, TYPE_YESNO, TYPE_LICENSE}

    /**
     * Called after the alert has already been removed from the screen.
     */
    public interface AlertViewListener {
        void    onAlertOK();
        void    onAlertCancel();
    }


    /*
     * Public interface.
     */
    public static boolean  showAlert(Context context, int titleId, int messageId, int style, AlertView.AlertType alertType, AlertViewListener listener) {
        // Both resource ids are resolved to strings here; the result is that of showOnScreen, and
        // theme 0 leaves the title with its layout appearance.
        String title = context.getString(titleId);
        String message = context.getString(messageId);
        AlertView  alert =  new AlertView(context, title, message, style, listener, alertType);
        return alert.showOnScreen(listener, 0);
    }

    public static boolean showAlertEnc(Context context, String b64TitleEnc, String b64MessageEnc, int style, AlertView.AlertType alertType, AlertViewListener listener) {
        // Same as showAlert, except that title and message arrive as Base64 text and are decoded
        // with the platform default charset before display.
        String title = new String(Base64.decode(b64TitleEnc, Base64.DEFAULT));
        String message = new String(Base64.decode(b64MessageEnc, Base64.DEFAULT));
        AlertView  alert =  new AlertView(context, title, message, style, listener, alertType);
        return alert.showOnScreen(listener, 0);
    }
    /**
     * Every back-key event is consumed so the window behind does not see it, and on key release an
     * alert that is not TYPE_LICENSE closes and reports cancel. For TYPE_LICENSE the release
     * returns false and stays unhandled, while the press is still consumed.
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        boolean result = false;
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            result = true;
            if ((event.getAction() == KeyEvent.ACTION_UP)) {
                if (alertType!=AlertType.TYPE_LICENSE){
                    removeFromScreen();
                    if (listener != null)
                        listener.onAlertCancel();
                }
                else
                    result = false;
            }
        }
        return result;
    }

    /*
     * Private variables.
     */
    private String title;
    private String message;
    private int    style;
    private AlertViewListener listener = null;
    private AlertType alertType = AlertType.TYPE_OK;
    private Button okButton = null;
    private Button cancelButton = null;
    private TextView  titleView = null;
    private TextView  messageView = null;
    private ViewGroup dimmedBackground;

    /**
     * Sets only the title and the type, leaving message null so bindViews keeps the layout's own
     * message text; the listener comes from showOnScreen.
     */
    public AlertView(Context context, int titleResourceId, AlertType alertType) {
        super(context);
        this.title = context.getString(titleResourceId);
        this.alertType = alertType;
    }

    /**
     * The listener in effect is the one later passed to showOnScreen.
     */
    public AlertView(Context context, String title, String message, int style, AlertViewListener listener, AlertType alertType) {
        super(context);
        this.title = title;
        this.message = message;
        this.style = style;
        this.alertType = alertType;
    }

    /**
     * Each child lookup is optional: a missing id leaves that part of the dialog unwired rather
     * than failing.
     */
    private void bindViews(View view){
        okButton = view.findViewById(R.id.alert_button_ok);
        if (okButton != null) {
            // TYPE_OK and TYPE_YESNO share the same label on the first button.
            switch (alertType) {
                case TYPE_OK:
                case TYPE_YESNO:
                    okButton.setText(R.string.alert_yes_label);
                    break;
                case TYPE_LICENSE:
                    okButton.setText(R.string.alert_purchase_label);
                    break;
            }
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeFromScreen();
                    if (listener != null)
                        listener.onAlertOK();
                }
            });
        }

        cancelButton = view.findViewById(R.id.alert_button_cancel);
        if (cancelButton != null) {
            // TYPE_OK keeps only the first button, so no cancel handler is attached for it.
            if (alertType== AlertType.TYPE_OK)
                cancelButton.setVisibility(View.GONE);
            else {
                switch (alertType) {
                    case TYPE_YESNO:
                        cancelButton.setText(R.string.alert_no_label);
                        break;
                    case TYPE_LICENSE:
                        cancelButton.setText(R.string.alert_skip_label);
                        // The skip button starts disabled and is enabled again 5000 ms later
                        // through View.postDelayed on this view.
                        cancelButton.setEnabled(false);
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                            cancelButton.setEnabled(true);
                            }
                        },5000);
                        break;
                }
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeFromScreen();
                        if (listener != null)
                            listener.onAlertCancel();
                    }
                });
            }
        }

        titleView = view.findViewById(R.id.alert_title);
        // A null or empty string leaves the layout's default text in place; the message below
        // follows the same rule.
        if (titleView != null && title !=null && !title.isEmpty() )
            titleView.setText(title);
        messageView = view.findViewById(R.id.alert_message);
        if (messageView != null && message != null && !message.isEmpty() )
            messageView.setText(message);

        dimmedBackground  = view.findViewById(R.id.alert_dimmed_back);
        // Tapping outside the dialog content dismisses it as cancel, except for TYPE_LICENSE,
        // where the background gets no click handler.
        if (dimmedBackground!=null && alertType!=AlertType.TYPE_LICENSE)
            dimmedBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeFromScreen();
                    if (listener != null)
                        listener.onAlertCancel();
                }
            });

    }

    /**
     * Builds full-screen translucent overlay params, inflates and binds the layout, then adds this
     * view to the window manager. Returns false only if addView throws; when no layout could be
     * inflated, nothing is added and true is still returned.
     */
    public boolean showOnScreen(AlertViewListener listener, int theme){
        // Stored before binding so that every click handler reports to this listener.
        this.listener = listener;
        WindowManager windowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        // API 26 and later require TYPE_APPLICATION_OVERLAY for app overlay windows, and earlier
        // versions use TYPE_SYSTEM_ALERT.
        int type =  Build.VERSION.SDK_INT>=Build.VERSION_CODES.O? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;


        // FLAG_NOT_FOCUSABLE is not set, so the window can take focus and receive the back key
        // that dispatchKeyEventPreIme handles.
        int flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN     |
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH  |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;

        WindowManager.LayoutParams params =
                new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                                               type, flags, PixelFormat.TRANSLUCENT);

        // Both helpers set hidden flag fields by reflection and leave params unchanged where those
        // fields are not found.
        setShowOnInternalOnlyFlag(params, true);
        params.gravity = Gravity.CENTER;
        // SCREEN_ORIENTATION_BEHIND follows the orientation of the activity underneath.
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
        setShowOnMultiusersFlag(params, true);

        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflated = null;
        if (inflater!=null)
            inflated = inflater.inflate(R.layout.alert_dialog_layout, null);
        if (inflated!=null) {
            bindViews(inflated);
            addView(inflated, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // A nonzero theme is a text appearance style, and it is applied to the title only.
            if (theme!=0)
                titleView.setTextAppearance(mContext, theme);

            try {
                // Adding the view to the window manager is what makes the alert visible; a
                // rejection, such as a missing overlay permission, is reported as false.
                windowManager.addView(this, params);
            } catch (Exception e) {
                return  false;
            }
        }
        return true;
    }
}
