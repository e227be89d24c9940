/*
 * Shows stored ANPR results from the results content URI in a RecyclerView, either as a vertical
 * list or, in gallery mode, as a horizontal strip of cards, and tracks which rows the user has
 * checked. A CursorLoader queries a fixed column projection with an optional where condition,
 * highest _id first. Each finished load rebuilds the adapter in showCursor and scrolls to the
 * selected item. The checked item ids live in one LongSparseArray, shared by the list item
 * listener, the select-all background task and the getters that export the selection. refresh
 * restarts the loader with arguments rebuilt from the fragment arguments, so each selection change
 * is redrawn through a fresh query.
 */
package com.peltatro.anpr.view;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peltatro.anpr.storage.AnprContentEntry;
import com.peltatro.anpr.storage.AnprItemsContentObserver;
import com.peltatro.anprservice.oem.R;
import com.peltatro.camera.util.DebugUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of {AnprItem}
 */
public class AnprResultsListFragment extends Fragment {

    /**
     * Bundle keys used both in the fragment arguments built by newInstance and in the loader
     * arguments built by buildLoaderArgs.
     */
    private static final String ARG_WHERE_CONDITION = "ARG_WHERE_CONDITION";
    private static final String ARG_SEL_ITEM_URL = "ARG_SEL_ITEM_URL";
    private static final String ARG_IS_GALLERY = "ARG_IS_GALLERY";
    private static final int LOADER_ID = 1;

    /**
     * Projection passed to the CursorLoader; it must keep _id, which findItemPosition reads and
     * the loader sorts by.
     */
    public static final String[] COLUMNS_TO_RETURN = {
            "_id",
            "captat",
            "image",
            "plate",
            "country",
            "lati",
            "longi",
            "conf",
    };

    /**
     * Host activity, set in onAttach and cleared in onDetach; clicks are forwarded only while it
     * is set.
     */
    private AnprResultContainerFragment.OnAnprResultContainerFragmentListener listener;

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private LoaderManager loaderManager;
    private SwipeRefreshLayout swipeRefreshLayout;

    private Handler handler;
    private AnprItemsContentObserver contentObserver;

    /**
     * Gallery mode chooses the layout, the scroll orientation and the adapter class; it is read
     * once from the arguments in onCreate.
     */
    private boolean isGallery = false;
    /**
     * Current filter and selected item URL, overwritten from the fragment arguments on each
     * buildLoaderArgs call when those keys are present.
     */
    private String whereCondition = "";
    private String selectedItemUrl = "";
    private  LoaderManagerCallbackImpl loaderCallbacks = new LoaderManagerCallbackImpl();
    /**
     * Checked item ids mapped to TRUE; only the presence of a key counts, so checking the same id
     * twice keeps one entry.
     */
    private LongSparseArray<Boolean> checkedItems = new LongSparseArray<>(10);

    /**
     * Bridges the default list adapter to this fragment: checks update checkedItems, clicks go to
     * the host, and the adapter can ask whether an id is checked.
     */
    private AnprItemRecyclerViewAdapter.ItemListener itemListener = new AnprItemRecyclerViewAdapter.ItemListener() {

        @Override
        public void onAnprResultsListItemChecked(Uri lastSelectedItemUri, long itemId, boolean checked) {
            if(checked) {
                checkedItems.append(itemId, new Boolean(checked));
            } else {
                checkedItems.delete(itemId);
            }
        }

        @Override
        public void onAnprResultsListItemClick(Uri itemUri, String itemId) {
            if (null != listener) {
                listener.onAnprResultsListItemClick(itemUri, itemId);
            }
        }

        @Override
        public boolean isListItemChecked(long itemId) {
            return checkedItems.indexOfKey(itemId) >= 0;
        }
    };

    /**
     * Builds the Bundle for initLoader and restartLoader. When an argument key is absent the field
     * keeps its previous value, so both keys are always present in the result.
     */
    private Bundle buildLoaderArgs(){
        Bundle args = new Bundle();
        if(getArguments() != null && getArguments().containsKey(ARG_WHERE_CONDITION)){
            whereCondition = getArguments().getString(ARG_WHERE_CONDITION);
        }

        if(getArguments() != null && getArguments().containsKey(ARG_SEL_ITEM_URL)){
            selectedItemUrl = getArguments().getString(ARG_SEL_ITEM_URL);
        }

        args.putString(ARG_WHERE_CONDITION, whereCondition);
        args.putString(ARG_SEL_ITEM_URL, selectedItemUrl);

        return args;
    }

    /**
     * Called for each finished load, including loads started before the view exists. The adapter
     * is rebuilt first, then the method returns early if there is no RecyclerView yet;
     * onViewStateRestored restarts the loader so the data is shown once the view is ready.
     */
    private void showCursor(Cursor data){
        data.moveToFirst();
        int selectedItemPos = 0;

        if (selectedItemUrl != null && !selectedItemUrl.isEmpty()) {
            selectedItemPos = findItemPosition(selectedItemUrl, data);
        }

        // The card adapter gets the host listener rather than itemListener, so only the default
        // adapter is wired to checkedItems here and only it receives the where condition.
        if(isGallery) {
            adapter = new AnprItemRecyclerViewCardAdapter(data, listener);
        } else {
                adapter = new AnprItemRecyclerViewAdapter(data, whereCondition, itemListener);
            }

        if(recyclerView == null) return;

        int minShownPos = 0;
        int maxShownPos = 0;

        RecyclerView.Adapter currentAdapter = adapter;
        // Both positions stay 0 unless the adapter exposes its shown range.
        if(currentAdapter != null && currentAdapter instanceof AdapterShownPosAccesor){
            minShownPos = ((AdapterShownPosAccesor)currentAdapter).getMinShownPos();
            maxShownPos = ((AdapterShownPosAccesor)currentAdapter).getMaxShownPos();
        }

        recyclerView.setAdapter(adapter);

        // Scrolls to the selected row; for example, a selected id found as the fourth row of the
        // cursor gives position 3.
        if(selectedItemPos >= 0){
            recyclerView.scrollToPosition(selectedItemPos);
        } else  if ( maxShownPos >= data.getCount() - 2) {
            recyclerView.scrollToPosition(maxShownPos);
        }else  {
            recyclerView.scrollToPosition(minShownPos);
        }

        // Ends the spinner started by a pull-to-refresh, since each refresh completes through this
        // method.
        if(swipeRefreshLayout != null){
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Passes the adapter attached to the RecyclerView, so recyclerView must exist before selectAll
     * is called.
     */
    private void startSelectAll() {
        new SelectAllTask().execute(recyclerView.getAdapter());
    }

    /**
     * Returns the cursor position of the item whose id is the last path segment
     * of the given URL, or 0 if it is not found.
     */
    private int findItemPosition(String itemUrl, Cursor cursor){
        // For example, a URL ending in /42 yields "42". A URL with no path gives null, which
        // parseInt rejects with NumberFormatException, so the result is 0.
        final String id = Uri.parse(itemUrl).getLastPathSegment();
        int selectedPosition = 0;

        try{
            int selectedItemId = Integer.parseInt(id);
            // Rewinds to before the first row so that moveToNext visits every row from position 0;
            // the cursor is left wherever the scan stopped.
            cursor.moveToPosition(-1);
            int position = 0;
            while (cursor.moveToNext()) {
                // Matches on _id, so if the id is not in the current result set the loop runs to
                // the end and 0 is returned.
                if( cursor.getInt(cursor.getColumnIndex("_id")) == selectedItemId){
                    selectedPosition = position;
                    break;
                }
                position ++;
            }
        } catch (NumberFormatException ex){
            selectedPosition = 0;
        }


        return selectedPosition;
    }

    /**
     * A pull gesture restarts the loader; showCursor turns the spinner off when the new data
     * arrives.
     */
    private void setupSwipeRefresh() {
        if(swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });
        }
    }


    /**
     * Packs the creation parameters into the arguments so they survive re-creation by the fragment
     * manager. A null where condition is not stored, which leaves the field's initial value in
     * use.
     */
    public static AnprResultsListFragment newInstance(String whereCondition, String lastSelectedItemUrl, boolean isGallery) {
        AnprResultsListFragment fragment = new AnprResultsListFragment();
        Bundle args = new Bundle();
        if(whereCondition != null) {
            args.putString(ARG_WHERE_CONDITION, whereCondition);
        }
        args.putString(ARG_SEL_ITEM_URL, lastSelectedItemUrl);
        args.putBoolean(ARG_IS_GALLERY, isGallery);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public AnprResultsListFragment() {
    }

    /**
     * Clears the selection and redraws through a new query. It does nothing when no adapter is
     * attached yet, and recyclerView must already exist.
     */
    public void deselectAll(){

        if(recyclerView.getAdapter() == null) return;

        checkedItems.clear();

        refresh();
    }

    public int getSelectedItemsCount(){
        return checkedItems.size();
    }

    /**
     * Empties the selection without the adapter check that deselectAll makes, then reloads.
     */
    public void drainSelectedItems(){
        checkedItems.clear();
        refresh();
    }

    /**
     * Returns the checked ids as decimal strings in ascending key order, the order in which
     * LongSparseArray keeps its keys; an empty selection gives an empty array.
     */
    public String[] getSelectedItemsAsStringArray(){
        List<String> listOfSelecteItems = new ArrayList<>();

        for(int index=0; index < checkedItems.size(); index++){
            Long itemKey = checkedItems.keyAt(index);
            if(itemKey != null){
                listOfSelecteItems.add(new String(itemKey + ""));
            }
        }

        return listOfSelecteItems.toArray(new String[listOfSelecteItems.size()]);
    }

    /**
     * Joins the checked ids with commas and no spaces, in ascending order. For example, checked
     * ids 12, 5 and 9 give "5,9,12", and no selection gives an empty string.
     */
    public String getSelectedItemsAsCommaList(){
        StringBuilder listOfSelectedItems = new StringBuilder("");

        for(int index=0; index < checkedItems.size(); index++){
            Long itemKey = checkedItems.keyAt(index);
            if(itemKey != null) {
                listOfSelectedItems.append(itemKey + "");
                // The comma is left off after the last key.
                if(index < checkedItems.size() - 1){
                    listOfSelectedItems.append(",");
                }
            }
        }

        return listOfSelectedItems.toString();
    }

    /**
     * Requires the host to implement the container listener and fails fast with a RuntimeException
     * otherwise.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AnprResultContainerFragment.OnAnprResultContainerFragmentListener) {
            listener = (AnprResultContainerFragment.OnAnprResultContainerFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnAnprListInteractionListener");
        }
    }

    /**
     * Starts the loader before any view exists, so the first result may arrive while recyclerView
     * is still null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            isGallery = getArguments().getBoolean(ARG_IS_GALLERY);
        }

        // The loader is registered with the activity's LoaderManager under LOADER_ID and is
        // destroyed again in onDestroy.
        loaderManager = getActivity().getSupportLoaderManager();
        Bundle loaderArgs = buildLoaderArgs();
        loaderManager.initLoader(LOADER_ID, loaderArgs, loaderCallbacks).startLoading();

        // Observes the results URI and its descendants, with callbacks on the main thread. The
        // observer's callback does nothing here, and the registration is undone in onDestroy.
        handler = new Handler(getActivity().getMainLooper());
        contentObserver = new AnprItemsContentObserver(handler, new AnprItemsContentObserver.OnAnprItemsContentObserverListener() {
            @Override
            public void onAnprContentChange() {
            }
        });
        getActivity().getContentResolver().registerContentObserver(AnprContentEntry.RESULTS_URI,
                true, contentObserver);

    }

    /**
     * Gallery mode uses its own layout and a horizontal LinearLayoutManager; both layouts must
     * contain the list and swipe_refresh ids.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        View view = null;
        if(isGallery)
            view = inflater.inflate(R.layout.fragment_results_recycler_gallery_list, container, false);
        else
            view = inflater.inflate(R.layout.fragment_results_recycler_list, container, false);

        Context context = view.getContext();
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);

        if(isGallery) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
         }
        setupSwipeRefresh();
        return view;
    }

    /**
     * Releases the loader and the observer registered in onCreate; getActivity must still return
     * the activity at this point.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        loaderManager.destroyLoader(LOADER_ID);
        getActivity().getContentResolver().unregisterContentObserver(contentObserver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Restarts the loader once the view hierarchy exists, so results loaded earlier are shown in
     * the new RecyclerView.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        refresh();
    }

    /**
     * Rebuilds the loader arguments and restarts the query, and each selection change goes through
     * here. Without a context it only logs and leaves the list as it is.
     */
    public void refresh() {
        Context context = getContext();
        if(context != null) {
            Bundle loaderArgs = buildLoaderArgs();
            loaderManager.restartLoader(LOADER_ID, loaderArgs, loaderCallbacks);
        } else {
            DebugUtil.logE("Accessing null context");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void selectAll(){
        startSelectAll();
    }

    /**
     * Checks every item of the given adapter on a background thread while a non-cancelable
     * progress dialog is shown, then reloads and dismisses the dialog on the main thread. It
     * returns -1 when no adapter is passed and 0 otherwise.
     */
    private class SelectAllTask extends AsyncTask<RecyclerView.Adapter, Long, Integer> {

        AlertDialog progressDialog;
        View dialogView;

        @Override
        protected Integer doInBackground(RecyclerView.Adapter ... adapters) {
            // The lock and the one-element flag array let the posted Runnable, which can only
            // capture final variables, tell this thread that the dialog is up.
            final Object signalLock = new Object();
            final boolean[] dialogShown = {false};

            if(adapters == null || adapters[0] == null){
                return -1;
            }

            RecyclerView.Adapter itemAdapter = adapters[0];
            final int totalItemCount = itemAdapter.getItemCount();

            final String progressTitleFormat = getActivity().getString(R.string.progress_of_slecting_title_fmt);
            final Handler handler = new Handler(getActivity().getMainLooper());

            // The dialog has to be built and shown on the main thread, so its creation is posted
            // there.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    dialogView = getActivity().getLayoutInflater().inflate(R.layout.selecting_items_dialog_layout, null);
                    // The title is formatted with the number of items done and the total, starting
                    // from 0.
                    String progressTitle = String.format(progressTitleFormat, 0, totalItemCount);
                    ((TextView)dialogView.findViewById(R.id.alert_title)).setText(progressTitle);
                    ((TextView)dialogView.findViewById(R.id.alert_message)).setText(R.string.progress_of_selecting_text);

                    progressDialog = new AlertDialog.Builder(getActivity())
                            .setCancelable(false)
                            .setView(dialogView)
                            .create();
                    progressDialog.show();
                    synchronized (signalLock){
                        dialogShown[0] = true;
                        signalLock.notify();
                    }
                }
            });

            // Blocks the worker until the dialog exists, so the progress posts below never find
            // dialogView null. Looping on the flag covers a notify that arrives before wait, and
            // spurious wakeups.
            synchronized(signalLock) {   // wait until dialog is displayed
                try {
                    while (!dialogShown[0]) {
                        signalLock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Replaces any previous selection with every id in the adapter. Each step posts a
            // title update, so the last title shown reads totalItemCount - 1 done.
            checkedItems.clear();
            for(int i=0; i < itemAdapter.getItemCount(); i++){
                checkedItems.append(itemAdapter.getItemId(i), new Boolean(true));
                final String progressTitle = String.format(progressTitleFormat, i, totalItemCount);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView)dialogView.findViewById(R.id.alert_title)).setText(progressTitle);
                    }
                });
            }

            return 0;
        }

        /**
         * Runs on the main thread after the loop: refresh redraws the rows with their new checked
         * state, and the dialog is dismissed if it was created.
         */
        @Override
        protected void onPostExecute(Integer result) {
            refresh();
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Implements the raw LoaderCallbacks type, so onLoadFinished receives an Object and checks for
     * a Cursor itself.
     */
    public class LoaderManagerCallbackImpl implements LoaderManager.LoaderCallbacks {

        @Override
        public Loader onCreateLoader(int id, Bundle args) {
            String filterString = null;

            if(args != null && args.containsKey(ARG_WHERE_CONDITION)){
                filterString = args.getString(ARG_WHERE_CONDITION);
            }

            // The selection is the where condition or null, with no selection arguments, and rows
            // are sorted by _id descending so the highest id comes first.
            return new CursorLoader(getContext(),
                    AnprContentEntry.RESULTS_URI,
                    COLUMNS_TO_RETURN,
                    filterString, null, "_id DESC"
            );
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            if(data instanceof Cursor) {
                showCursor((Cursor)data);
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {
        }
    }
}
