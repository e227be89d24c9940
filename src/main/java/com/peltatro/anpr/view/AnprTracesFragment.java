/*
 * Hosts the traces layout and adds the live options menu to the activity's app bar. The host
 * activity must implement OnAnprTracesFragmentListener, which is checked in onAttach and released
 * in onDetach. The settings menu item is handed to the activity when it implements
 * IOptionsMenuListenerGeneral.
 */
package com.peltatro.anpr.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.peltatro.anprservice.oem.R;

import java.nio.ByteBuffer;

public class AnprTracesFragment extends Fragment  {

    private static final String ARG_LEVEL = "ARG_LEVEL";

    /**
     * Callback the host must implement to receive a share request carrying a byte buffer.
     */
    public interface OnAnprTracesFragmentListener {
        void onAnprTraceFragmentShare(ByteBuffer text);
}

    private OnAnprTracesFragmentListener listener;

    private View traceView;


    /**
     * Stores the framework attribute id android.R.attr.columnCount under ARG_LEVEL in the
     * arguments.
     */
    public static AnprTracesFragment newInstance() {
        AnprTracesFragment fragment = new AnprTracesFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LEVEL, android.R.attr.columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    public AnprTracesFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnAnprTracesFragmentListener) {
            listener = (OnAnprTracesFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnAnprTracesFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_anpr_live, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is handled here. Any other item, or a host without
        // IOptionsMenuListenerGeneral, falls through to the default handling, and that result is
        // returned.
        switch (item.getItemId()){
            case R.id.action_settings:
            if(getActivity() instanceof IOptionsMenuListenerGeneral) {
                ((IOptionsMenuListenerGeneral)getActivity()).onOptionMenuSelectedSettings();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        traceView = inflater.inflate(R.layout.fragment_traces, container, false);
        return traceView;
    }
}
