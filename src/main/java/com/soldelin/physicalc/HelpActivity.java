/*
 * Shows a bundled help page in a WebView, with a toolbar installed as the action bar and an up
 * button. Both views come from Kotlin Lazy delegates built by DisplayUtilsKt.bind for their view
 * ids, so each is resolved on its first getValue; onCreate reads them only after setContentView.
 */
package com.soldelin.physicalc;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import kotlin.Lazy;

/**
 * Simple Activity to show help doc in a WebView.
 */

public final class HelpActivity extends AppCompatActivity {

    /**
     * Lazy computes its value once, on the first getValue call, and hands back that same value
     * afterwards.
     */
    private final Lazy mToolbar$delegate = DisplayUtilsKt.bind(this, R.id.help_toolbar);
    private final Lazy mWebView$delegate = DisplayUtilsKt.bind(this, R.id.help_webview);

    private Toolbar getMToolbar() {
        return (Toolbar) mToolbar$delegate.getValue();
    }

    private WebView getMWebView() {
        return (WebView) mWebView$delegate.getValue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        setSupportActionBar(getMToolbar());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        getMWebView().loadUrl("file:///android_asset/Help/help_basic.html");
    }
}
