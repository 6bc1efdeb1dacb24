/*
 * Abstract dashboard activity base whose subclasses must also handle list item clicks.
 */
package com.jaldevio.airport;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
