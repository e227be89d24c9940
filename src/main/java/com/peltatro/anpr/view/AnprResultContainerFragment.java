/*
 * Hosts a child list of results and lets the user filter it by date and by confidence, select
 * items, and report or delete them. The date options come from a content provider query on the
 * results URI. The selectedDate and showLowConfidence fields drive showResultsList, which builds a
 * where clause and swaps in a new AnprResultsListFragment. The layout holds either a date spinner
 * or a date list, and both share one DateFilterAdapter that is rebuilt by refreshDateFilters.
 * Deleting runs on an AsyncTask that shows a progress dialog before the rows are removed. Both
 * filter values are saved in and restored from the instance state Bundle.
 */
package com.peltatro.anpr.view;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.peltatro.anpr.storage.AnprContentEntry;
import com.peltatro.anpr.storage.AnprItemsContentObserver;
import com.peltatro.anpr.utils.ViewSuperUtils;
import com.peltatro.anprservice.oem.R;
import com.peltatro.camera.util.DebugUtil;

import java.util.ArrayList;

public class AnprResultContainerFragment extends Fragment {
    /**
     * Replaced by a new instance on every filter change, and null until showResultsList first
     * runs.
     */
    private AnprResultsListFragment resultsListFragment;
    private OnAnprResultContainerFragmentListener listener;

    private View containerView;

    private Switch showLowConfidenceSwitch;
    private Spinner dateSpinner;
    private ListView dateListView;

    /**
     * Starts empty and is set to the "all" label in onCreateView when there is no saved state.
     */
    private String selectedDate = "";
    private boolean showLowConfidence = false;

    private AnprItemsContentObserver itemsContentObserver;
    private Handler handler;

    /**
     * Rebuilt on every refreshDateFilters call, so the item listeners read this field rather than
     * keeping an older adapter.
     */
    private DateFilterAdapter dateAdapter;

    // when the user presses the "report" button, report the items the user selected
    private void reportSelectedResults() {
        // compile the query string of selected items - this will take the form: _id in (id,id,id)
        String idsListQueryString = new String("_id IN (");
        // Reached only through the confirm dialog, which requires at least one selected item, so
        // the parentheses are never empty.
        idsListQueryString += resultsListFragment.getSelectedItemsAsCommaList();
        idsListQueryString += ")";

        listener.onReportAnprResultsIssuesClick(AnprContentEntry.RESULTS_URI, idsListQueryString);

        // Reporting may change the stored results, so the date options are reloaded afterwards.
        refreshDateFilters();
    }

    // loads the list of dates that the user can select to filter the results by
    private String[] loadDateOptions() {
        ArrayList<String> dates = new ArrayList<>();

        // add the "all" as the first item in the list
        dates.add(getString(R.string.select_date_all));

        // Asks the provider, through a group_by query parameter on the results URI, for the date
        // column only, sorted by descending _id.
        Cursor dateCursor = getActivity().getContentResolver().query(
                Uri.parse(AnprContentEntry.RESULTS_URI.toString() + "?group_by=date"),
                new String[]{"date"},
                null,
                null,
                "_id DESC",
                null);

        // If the query returns no cursor, the list holds only the "all" entry.
        if (dateCursor != null) {
            while (dateCursor.moveToNext()) {
                String date = dateCursor.getString(0);

                // Null dates are skipped, so every entry in the array can be matched by indexOf.
                if (null != date) {
                    dates.add(date);
                }
            }
            dateCursor.close();
        }

        String[] datesArr = new String[dates.size()];

        return dates.toArray(datesArr);
    }

    private void confirmDeleteSelected() {
        // Does nothing when there is no child list or nothing is selected, so no empty dialog
        // appears.
        if (resultsListFragment == null || resultsListFragment.getSelectedItemsCount() == 0) {
            return;
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.confirm_delete_seleted_title)
                .setMessage(R.string.confirm_delete_seleted_text)

                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The ids are read when OK is pressed, not when the dialog opens.
                        String[] ids = resultsListFragment.getSelectedItemsAsStringArray();

                        deleteResults(ids);
                    }
                })

                .create()
                .show();
    }

    private void refreshResults() {
        if (null != resultsListFragment) {
            resultsListFragment.refresh();
        }
    }

    private void confirmReportSelected() {
        // Uses the same guard as confirmDeleteSelected, which keeps reportSelectedResults from
        // building an empty IN list.
        if (resultsListFragment == null || resultsListFragment.getSelectedItemsCount() == 0) {
            return;
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.confirm_report_seleted_title)
                .setMessage(R.string.confirm_report_seleted_text)

                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        reportSelectedResults();
                    }
                })

                .create()
                .show();
    }

    public AnprResultContainerFragment() {
        super();
    }

    public static AnprResultContainerFragment newInstance() {
        AnprResultContainerFragment fragment = new AnprResultContainerFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * setSelected runs before the adapter is attached, so the current date is highlighted on first
     * draw. A date that is no longer listed gets index -1 and no highlight.
     */
    private void refreshDateFilters() {
        String[] dateOptions = loadDateOptions();

        dateAdapter = new DateFilterAdapter(getActivity(), dateOptions);
        dateAdapter.setSelected(selectedDate);

        // Both setup calls are made, and each returns early when its view is missing from the
        // current layout.
        setupDateSpinner(containerView, dateAdapter);
        setupDateList(containerView, dateAdapter);
    }

    private void setupDateList(View rootView, final DateFilterAdapter dateOptions) {
        dateListView = rootView.findViewById(R.id.lv_sel_date);

        if (dateListView == null) {
            // this happens if we're using the spinner, which has no list
            return;
        }

        dateListView.setAdapter(dateOptions);
        dateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the dateAdapter field, which is the same object as the dateOptions
                // parameter until the next refresh replaces both.
                selectedDate = dateAdapter.getItem(position);

                dateAdapter.setSelected(selectedDate);
                dateAdapter.notifyDataSetChanged();

                showResultsList(selectedDate, showLowConfidence);
            }
        });
    }

    private void setupDateSpinner(View rootView, final DateFilterAdapter dateOptions) {
        dateSpinner = rootView.findViewById(R.id.sp_sel_date);

        if (dateSpinner == null) {
            // this happens if we're using the list, which has no spinner
            return;
        }

        dateSpinner.setAdapter(dateOptions);
        // A new adapter starts at position 0 (all); the chosen date is kept while it is listed.
        dateSpinner.setSelection(Math.max(dateOptions.indexOf(selectedDate), 0));
        dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View selected, int i, long l) {
                selectedDate = dateAdapter.getItem(i);

                dateAdapter.setSelected(selectedDate);
                dateAdapter.notifyDataSetChanged();

                showResultsList(selectedDate, showLowConfidence);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * With date D and the switch off, the where clause is date='D' AND conf >= 0.8. With "All" and
     * the switch on, where stays null and the child gets no filter.
     */
    private void showResultsList(String date, boolean showLowConfence) {
        String where = null;

        // filter by date only if date is other than the "All" value
        if (date != null && !date.isEmpty() && !date.equals(getString(R.string.select_date_all))) {
            where = String.format("%s='%s'", "date", date);
        }

        // filter by confidence, we maintain a simple system where only results with confidence of 80% or more are shown
        // we introduce a switch for user to show results with lower confidence if they choose so
        if (!showLowConfence) {
            // we don't want to show results with less than this confidence value
            String conf = "0.8";

            // if there is already a where clause, then append this clause to it with an AND,
            // otherwise make this clause the where clause
            if (where != null) {
                where = String.format("%s AND %s >= %s", where, "conf", conf);
            } else {
                where = String.format("%s >= %s", "conf", conf);
            }
        }

        // A new child is created for each query, passing the where clause, null and false to the
        // list fragment's factory.
        resultsListFragment = AnprResultsListFragment.newInstance(
                where,
                null,
                false);

        // The child fragment manager keeps the list's lifecycle tied to this container.
        FragmentManager fragmentManager = getChildFragmentManager();

        try {
            fragmentManager.beginTransaction()
                    .replace(R.id.results_list_placeholder, resultsListFragment)
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .commit();

        } catch (IllegalStateException e) {
            // the transaction is dropped if it cannot be committed at this point
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails at attach time, so later uses of listener need no type check.
        if (context instanceof OnAnprResultContainerFragmentListener) {
            listener = (OnAnprResultContainerFragmentListener) context;
        } else {
            throw new RuntimeException(
                    context.toString()
                            + " must implement OnAnprListInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call the fragment gets neither onCreateOptionsMenu nor
        // onOptionsItemSelected.
        setHasOptionsMenu(true);

        // items content observer that refreshes the date filters on content changes
        handler = new Handler(getActivity().getMainLooper());
        // The Handler is built on the main looper so that the callback, which rebuilds views in
        // refreshDateFilters, runs on the UI thread.
        itemsContentObserver = new AnprItemsContentObserver(handler, new AnprItemsContentObserver.OnAnprItemsContentObserverListener() {
            @Override
            public void onAnprContentChange() {
                refreshDateFilters();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_anpr_results, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        containerView = inflater.inflate(R.layout.fragment_results_container, container, false);

        // Restores the values written in onSaveInstanceState under the same two keys.
        if (savedInstanceState != null) {
            selectedDate = savedInstanceState.getString("ARG_SEL_DATE");
            showLowConfidence = savedInstanceState.getBoolean("ARG_SHOW_LOW_CONFIDENCE");
        } else {
            // Runs only without saved state, and keeps a date already held in the field if the
            // view is rebuilt on a retained instance.
            if (selectedDate.isEmpty()) {
                selectedDate = getString(R.string.select_date_all);
            }
        }

        DebugUtil.logD("Setting selected string to be: " + selectedDate);

        // the low confidence switch
        showLowConfidenceSwitch = containerView.findViewById(R.id.switch_show_low_confidence);
        if (showLowConfidenceSwitch != null) {
            showLowConfidenceSwitch.setChecked(showLowConfidence);

            // Each toggle replaces the child list right away with the new confidence filter.
            showLowConfidenceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    showLowConfidence = b;

                    showResultsList(selectedDate, showLowConfidence);
                }
            });
        }

        // The list is shown first, and then the date controls are built from the provider and
        // marked with the same selectedDate.
        showResultsList(selectedDate, showLowConfidence);

        refreshDateFilters();

        return containerView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings is handled here only when the activity implements IOptionsMenuListenerGeneral;
        // otherwise the id falls through to the checks below and then to super.
        if (item.getItemId() == R.id.action_settings) {
            if (getActivity() instanceof IOptionsMenuListenerGeneral) {
                ((IOptionsMenuListenerGeneral) getActivity()).onOptionMenuSelectedSettings();
                return true;
            }
        }

        final int id = item.getItemId();

        if (id == R.id.action_select_all) {
            selectAll();
            return true;
        } else if (id == R.id.action_deselect_all) {
            deselectAll();
            return true;
        } else if (id == R.id.action_report_selected) {
            confirmReportSelected();
            return true;
        } else if (id == R.id.action_delete_selected) {
            confirmDeleteSelected();
            return true;
        } else if (id == R.id.action_refresh) {
            refreshResults();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The keys must match the ones read in onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("ARG_SEL_DATE", selectedDate);
        outState.putBoolean("ARG_SHOW_LOW_CONFIDENCE", showLowConfidence);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // isResumed makes sure the view and adapters exist before refreshing whenever the page
        // becomes visible again.
        if (isVisibleToUser && isResumed()) {
            refreshDateFilters();

            if (null != resultsListFragment) {
                resultsListFragment.refresh();
            }
        }
    }

    private void deleteResults(String[] selectedItems) {
        new DeleteResultsTask().execute(selectedItems);
    }

    /**
     * Both select helpers call the child directly, so they rely on showResultsList having already
     * run in onCreateView.
     */
    private void deselectAll() {
        resultsListFragment.deselectAll();
    }

    private void selectAll() {
        resultsListFragment.selectAll();
    }

    /**
     * A list or spinner adapter over the date strings that highlights the entry at selectedIndex.
     */
    private class DateFilterAdapter extends BaseAdapter {
        private String[] dates;

        /**
         * -1 means no row is highlighted.
         */
        private int selectedIndex = -1;

        public DateFilterAdapter(Context context, String[] dates) {
            this.dates = dates;
        }

        /**
         * Linear search that returns the first match. For ["All","A","B"], indexOf("B") is 2, and
         * it returns -1 for a null value, an empty array or a missing value.
         */
        public int indexOf(String value) {
            int index = -1;

            if (null != value && dates != null && dates.length > 0) {
                for (int i = 0; i < dates.length; i++) {
                    if (dates[i] != null && dates[i].equals(value)) {
                        index = i;
                        break;
                    }
                }
            }

            return index;
        }

        @Override
        public int getCount() {
            return dates == null ? 0 : dates.length;
        }

        @Override
        public String getItem(int i) {
            return dates[i];
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the row id, because the date strings have no ids of their
            // own.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View rootView;

            // Reuses a recycled row when one is given. The background is set on every call because
            // a reused row may still show an earlier highlight.
            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();

                rootView = inflater.inflate(android.R.layout.simple_list_item_1, viewGroup, false);
            } else {
                rootView = convertView;
            }

            if (rootView == null) {
                return null;
            }

            // highlight the selected item, by setting the background to gray
            if (selectedIndex == i) {
                // The drawable is resolved against the activity theme, and the gray fill marks the
                // selected date.
                Drawable backgroundDrawable = getContext().getResources().getDrawable(android.R.color.darker_gray, getActivity().getTheme());
                rootView.setBackground(backgroundDrawable);
            } else {
                // restore the default selectable background
                ViewSuperUtils.setSelectableBackground(rootView);
            }

            TextView plateTextView = rootView.findViewById(android.R.id.text1);

            plateTextView.setText(getItem(i));

            return rootView;
        }

        public void setSelected(String selectedOption) {
            selectedIndex = indexOf(selectedOption);
        }
    }

    /**
     * The host activity must implement this interface, or onAttach throws.
     */
    public interface OnAnprResultContainerFragmentListener {
        void onAnprResultsListItemClick(Uri itemUri, String itemId);

        void onReportAnprResultsIssuesClick(Uri contentItemsUri, String itemList);
    }

    /**
     * Takes result ids as input and returns the number of deleted rows from the provider.
     */
    private class DeleteResultsTask extends AsyncTask<String, Long, Integer> {
        AlertDialog progressDialog;

        @Override
        protected Integer doInBackground(String... idList) {
            // Runs on a worker thread, so the dialog has to be created on the main looper by
            // posting to it.
            final ContentResolver contentResolver = getActivity().getContentResolver();

            final Object lock = new Object();
            final boolean[] dialogShown = {false};

            new Handler(getActivity().getMainLooper()).post(
                    new Runnable() {
                        @Override
                        public void run() {
                            progressDialog = new AlertDialog.Builder(outerFragment().getActivity())
                                    .setTitle(R.string.progress_of_delete_seleted_title)
                                    .setMessage(R.string.progress_of_delete_seleted_text)
                                    .setCancelable(false)
                                    .create();
                            progressDialog.show();

                            // The flag is set and the worker notified under the same lock that the
                            // worker waits on.
                            synchronized (lock) {
                                dialogShown[0] = true;
                                lock.notify();
                            }
                        }
                    });

            // Blocks the worker until the posted runnable has shown the dialog; the flag covers a
            // notify that comes before the wait.
            synchronized (lock) {
                try {
                    while (!dialogShown[0]) {
                        lock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Passes the ids as selection arguments with a null selection. The count returned is
            // whatever the provider reports.
            return contentResolver.delete(AnprContentEntry.RESULTS_URI, null, idList);
        }

        @Override
        protected void onPostExecute(Integer numberOfResentsDeleted) {
            // Runs on the main thread after the delete. The child's selected items are drained,
            // then the dates are reloaded so a date with no rows left is dropped, and finally the
            // dialog is dismissed.
            if (null != resultsListFragment) {
                resultsListFragment.drainSelectedItems();
            }

            refreshDateFilters();

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            super.onPostExecute(numberOfResentsDeleted);
        }

        /**
         * Gives the posted Runnable the enclosing fragment's activity as the context for building
         * the dialog.
         */
        final AnprResultContainerFragment outerFragment() {
            return AnprResultContainerFragment.this;
        }
    }
}
