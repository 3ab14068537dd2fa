/*
 * Stand-in for com.google.androidbrowserhelper.trusted.LauncherActivity, which no reachable
 * registry serves. It holds only what IntradaActivity calls or overrides. The browser that shows
 * the site as a trusted web activity is a host that is not rebuilt: launchTwa hands the launching
 * URL to it with ACTION_VIEW and finishes.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class LauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldLaunchImmediately()) launchTwa();
    }

    /** The URL that this activity was opened with, or null when it was opened without one. */
    protected Uri getLaunchingUrl() {
        return getIntent().getData();
    }

    protected boolean shouldLaunchImmediately() {
        return true;
    }

    protected void launchTwa() {
        startActivity(new Intent(Intent.ACTION_VIEW, getLaunchingUrl()));
        finish();
    }
}
