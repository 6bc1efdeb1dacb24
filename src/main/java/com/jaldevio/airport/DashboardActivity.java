package com.jaldevio.airport;

/**
 * Base of the screens that show a dashboard of other screens.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
