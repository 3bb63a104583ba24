/*
 * Opens a given redirect URL in a WebView with JavaScript enabled and watches each page start. A
 * URL ending in /success finishes the screen with the token, and one ending in /fail or /abort
 * finishes it with a cancel. Both outcomes, and the back button, return RESULT_OK with an
 * insert_status extra.
 */
package com.zenvoto.mobile_terminal.activities.fragments.cards;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvoto.hecfuel.R;

import shared.core.app.utils.Preferences;

public class InsertAliasActivity extends AppCompatActivity {
    private static final String TAG = InsertAliasActivity.class.getSimpleName();
    /**
     * Taken from the launching intent and handed back unchanged in the success result.
     */
    private String token;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make this activity portrait in phones and landscape in tablets
        if(Preferences.getBoolean(this, "is_mobile_device_key")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Set the activity content based on the provided layout resource
        setContentView(R.layout.activity_insert_alias);

        // Without extras no page loads, and only the back button can close the screen, which
        // returns a cancel.
        if(getIntent() != null) {
            final Bundle intentExtras = getIntent().getExtras();

            if(intentExtras != null) {
                String aliasUrl = intentExtras.getString("redirect_url");
                token = intentExtras.getString("token");

                WebView aliasWebView = findViewById(R.id.alias_web_view);
                aliasWebView.setWebViewClient(new WebViewClient(){
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        Log.d(TAG,"OnPageFinished " + url);
                        super.onPageFinished(view, url);
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        Log.d(TAG,"OnPageStarted " + url);
                        // Only the URL suffix is checked when a page starts loading. A redirect to
                        // a URL ending in /success stops loading and finishes before that page
                        // renders, while any other URL loads normally.
                        if(url.endsWith("/success")) {
                            view.stopLoading();
                            finishWithSuccess();
                        } else if(url.endsWith("/fail") || url.endsWith("/abort")) {
                            view.stopLoading();
                            finishWithCancel();
                        }

                        super.onPageStarted(view, url, favicon);
                    }
                });
                aliasWebView.getSettings().setJavaScriptEnabled(true);
                aliasWebView.loadUrl(aliasUrl);
            }
        }

        ImageButton backButton = findViewById(R.id.back_button);
        if(backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
    }

    private void finishWithSuccess() {
        Intent intent = new Intent();
        intent.putExtra("insert_status", "success");
        intent.putExtra("token", token);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Cancel also returns RESULT_OK without a token; the caller treats any insert_status other
     * than "success" as no insert.
     */
    private void finishWithCancel() {
        Intent intent = new Intent();
        intent.putExtra("insert_status", "cancel");
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * The back press is routed to a cancel result instead of the default finish, so the caller
     * always receives result data.
     */
    @Override
    public void onBackPressed() {
        finishWithCancel();
    }
}
