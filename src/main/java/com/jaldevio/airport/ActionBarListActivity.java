/*
 * Abstract activity base whose subclasses must handle list item clicks.
 */
package com.jaldevio.airport;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
}
