package com.pritetix.aghaniafra7islamiya;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * The about activity class provides some common functionality for generating an about screen for an
 * Andromo app.
 */

public class AndromoAboutActivity extends AppCompatActivity
{
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }

        ActionBar ab = getSupportActionBar();

        if (ab != null)
        {
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayUseLogoEnabled(false);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            // The title is the about_dialog_title format string with the app name filled in as its
            // argument.
            ab.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView version = (TextView) findViewById(R.id.app_version);
        if (version != null)
        {
            // Html.fromHtml is used so that markup in the version format string is rendered as
            // styled text rather than shown literally.
            version.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppInfo.getVersionName(this))));
        }

        TextView developer = (TextView) findViewById(R.id.app_developer);
        if (developer != null)
        {
            developer.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Studio</b>")));
            developer.setVisibility(View.VISIBLE);
        }

        TextView versionDetails = (TextView) findViewById(R.id.build_version);
        if (versionDetails != null)
        {
            versionDetails.setText(getString(R.string.about_dialog_build_version, "5.0.6/411"));
        }
        TextView copyright = (TextView) findViewById(R.id.copyright);
        if (copyright != null)
        {
            copyright.setText(getString(R.string.about_dialog_copyright, "2017"));
        }

        // The analytics notice, the builder message, logo and banner, and the custom text are
        // always hidden here, while the separator is always shown.
        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null)
        {
            analyticsNotice.setVisibility(View.GONE);
        }
        View separator = findViewById(R.id.about_separator);
        if (separator != null)
        {
            separator.setVisibility(View.VISIBLE);
        }
        View message = findViewById(R.id.about_andromo);
        if (message != null)
        {
            message.setVisibility(View.GONE);
        }

        View logo = findViewById(R.id.andromo_logo);
        if (logo != null)
        {
            logo.setVisibility(View.GONE);
        }
        View banner = findViewById(R.id.andromo_banner);
        if (banner != null)
        {
            banner.setVisibility(View.GONE);
        }
        TextView customText = (TextView) findViewById(R.id.custom_text);
        if (customText != null)
        {
            customText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The home id is what the up arrow enabled above reports; the activity finishes instead of
        // navigating to a parent, and the item still goes on to the superclass so that its result
        // is returned.
        if (id == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }
}
