/*
 * Inflates a fixed layout and turns on the action bar's up arrow. Picking that arrow finishes the
 * activity. Every other menu item goes to the superclass, so default handling such as options from
 * other menus still applies.
 */
package nz.co.cyvirix.plate.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import nz.co.cyvirix.plate.R;

/**
 * Tells what the app is; home/up closes it.
 */
public class AboutActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // android.R.id.home is the id the action bar gives its home/up arrow, which onCreate
        // enabled.
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
