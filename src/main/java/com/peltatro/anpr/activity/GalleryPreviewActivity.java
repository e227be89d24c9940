/*
 * Shows a results list fragment, optionally filtered by date, for the data URI passed in the
 * launching intent. onCreate sets up the toolbar, takes the intent's data URI as a string and
 * calls showResults with the "all" label. showResults turns the date into a selection clause and
 * replaces the list fragment in its placeholder.
 */
package com.peltatro.anpr.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.peltatro.anpr.view.AnprResultContainerFragment;
import com.peltatro.anpr.view.AnprResultsListFragment;
import com.peltatro.anprservice.oem.R;

public class GalleryPreviewActivity extends AppCompatActivity implements
        AnprResultContainerFragment.OnAnprResultContainerFragmentListener {

    /**
     * Holds the date label last requested; it starts as the localized "all" string.
     */
    private String                  dateFilter = "";
    /**
     * Stays empty unless the launching intent carries data, and is passed to the fragment as a
     * string.
     */
    private String                  dataUri = "";

    private AnprResultsListFragment resultsListFragment;

    //------------------------------
    private void showResults( String selectedDate ){
        String dateSelection;
        // A null or empty value, or the localized "all" label, gives a null selection and so no
        // filter. Any other value is wrapped in single quotes as an equality test on the date
        // column, so X becomes date='X'.
        if( (selectedDate == null) || selectedDate.isEmpty() || selectedDate.equals(getString(R.string.select_date_all)) ){
            // use all
            dateSelection = null;

        } else {
            dateSelection = String.format("%s='%s'", "date", selectedDate);
        }

        // A new list fragment is built on every call and replaces whatever the placeholder holds.
        resultsListFragment = AnprResultsListFragment.newInstance(dateSelection, dataUri, true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        try {
            fragmentManager.beginTransaction()
                    .replace(R.id.results_list_placeholder, resultsListFragment)
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .commit();

        } catch (IllegalStateException e) {
        }
    }

    //------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_preview);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if( actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Using the same flag as both value and mask turns on title display and leaves the
            // other display options unchanged.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE);
        }

        dateFilter = getString(R.string.select_date_all);
        if( (getIntent() != null) && (getIntent().getData() != null)){
            dataUri = getIntent().getData().toString();
        }

        showResults(dateFilter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items to the menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        if( id == R.id.action_settings){
            return true;
        }

        // Up ends the activity with RESULT_CANCELED.
        if( item.getItemId() == android.R.id.home ){
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }

        return false;
    }

    // Implementation of AnprResultContainerFragment.OnAnprResultContainerFragmentListener
    @Override
    public void onAnprResultsListItemClick(Uri itemUri, String itemId) {
    }

    @Override
    public void onReportAnprResultsIssuesClick(Uri itemUri, String where) {

    }
}
