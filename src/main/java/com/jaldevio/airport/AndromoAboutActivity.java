package com.jaldevio.airport;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {
    public AndromoAboutActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.about_layout);
        // The toolbar is installed only when the layout contains one, so the action bar below may
        // come from the theme or be null, which the next check handles.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // The title is the about_dialog_title format string with the app name passed as its
            // argument.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }
        TextView appVersionTextView = (TextView) findViewById(R.id.app_version);
        if (appVersionTextView != null) {
            // Html.fromHtml renders any markup in the formatted version string as styled text
            // instead of showing the tags literally.
            appVersionTextView.setText(Html.fromHtml(this.getString(R.string.about_dialog_app_version, AppUtils.getVersionName(this))));
        }
        TextView developerTextView = (TextView) findViewById(R.id.app_developer);
        if (developerTextView != null) {
            // The developer name is passed as a bold HTML fragment that fromHtml turns into styled
            // text. Setting VISIBLE makes the view show whatever visibility the layout gave it.
            developerTextView.setText(Html.fromHtml(this.getString(R.string.about_dialog_developed_by, "<b>Example Developer</b>")));
            developerTextView.setVisibility(View.VISIBLE);
        }
        TextView buildVersionTextView = (TextView) findViewById(R.id.build_version);
        if (buildVersionTextView != null) {
            buildVersionTextView.setText(this.getString(R.string.about_dialog_build_version, "5.0.8/428"));
        }
        TextView copyrightTextView = (TextView) findViewById(R.id.copyright);
        if (copyrightTextView != null) {
            copyrightTextView.setText(this.getString(R.string.about_dialog_copyright, "2017"));
        }
        // Each optional view is looked up and changed only when present, so a layout without one
        // of these ids still works.
        View analyticsNoticeLinearLayout = this.findViewById(R.id.analytics_notice);
        if (analyticsNoticeLinearLayout != null) {
            analyticsNoticeLinearLayout.setVisibility(View.GONE);
        }
        View aboutSeparator = this.findViewById(R.id.about_separator);
        if (aboutSeparator != null) {
            aboutSeparator.setVisibility(View.VISIBLE);
        }
        View aboutAndromoTextView = this.findViewById(R.id.about_andromo);
        if (aboutAndromoTextView != null) {
            aboutAndromoTextView.setVisibility(View.GONE);
        }
        View andromoLogoImageView = this.findViewById(R.id.andromo_logo);
        if (andromoLogoImageView != null) {
            andromoLogoImageView.setVisibility(View.GONE);
        }
        View andromoBannerImageView = this.findViewById(R.id.andromo_banner);
        if (andromoBannerImageView != null) {
            andromoBannerImageView.setVisibility(View.GONE);
        }
        TextView customTextView = (TextView) findViewById(R.id.custom_text);
        if (customTextView != null) {
            customTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishing closes the screen for the up button; the call still falls through to
                // the superclass, and its return value is what this method returns.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Assigned in onCreate and left null when the layout has no toolbar view.
     */
    protected Toolbar toolbar;
}
