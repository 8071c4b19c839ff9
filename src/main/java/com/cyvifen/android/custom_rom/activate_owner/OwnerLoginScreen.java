package com.cyvifen.android.custom_rom.activate_owner;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.R;
import com.cyvifen.android.utils.Utils;

import urls.UrlBuilder;

/**
 * Web step of owner activation. The page is chosen from intent extras, and the page reports back
 * through OwnerJs.
 */
public class OwnerLoginScreen extends HiddenActivity
{

    enum LoginStep
    {
        LOGIN, PC_INSTRUCTIONS, FINISH
    }

    public static LoginStep currentStep = LoginStep.LOGIN;

    public static String currentPage = "device_owner_pre_page";

    private static LinearLayout loginLayout;

    private boolean hasError = false;

    private static ProgressBar progressBar;

    public static Activity currentActivity;

    public static boolean loadPending;

    private String buildLoginUrl()
    {
        try
        {
            // This is the default page when no extra is set; in that case currentStep keeps its
            // previous value.
            currentPage = "device_owner_pre_page";

            // Extras are checked in this order, so when several are set, the first one wins.
            if (getIntent().getBooleanExtra("INTENT_EXTRA_PC_INSTRUCTIONS", false))
            {
                currentPage = "device_owner_move_to_pc_page";
                currentStep = LoginStep.PC_INSTRUCTIONS;
            }
            else if (getIntent().getBooleanExtra("INTENT_EXTRA_FINISH", false))
            {
                currentStep = LoginStep.FINISH;
                currentPage = "device_owner_finish_page";
            }
            else if (getIntent().getBooleanExtra("INTENT_EXTRA_EXPLAIN_ENABLE_ADB", false))
            {
                currentStep = LoginStep.PC_INSTRUCTIONS;
                currentPage = "device_owner_explain_enable_adb";
            }

            String success = DeviceOwnerManager.isDeviceOwner() ? "1" : "0";

            // Only the language code iw maps to he; every other language gets en. The app version
            // is fixed in the URL.
            return UrlBuilder.build(currentPage, null, "hardware_id", com.cyvifen.android.netsvpn.DeviceInfo.getHardwareId(), "package", CyviFenApplication.instance.getPackageName(), "success", success, "app_version", "41.15", "lang", com.cyvifen.android.netsvpn.DeviceInfo.getLanguage().equals("iw") ? "he" : "en");
        }
        catch (Exception e) {
            // On any failure, an empty URL is returned and loaded.
            return "";
        }
    }

    private void loadLoginPage(boolean clearSession)
    {
        String loginUrl = buildLoginUrl();

        LinearLayout layout = findViewById(R.id.login_screen);

        // A new WebView replaces the old one on every load, so no page state carries over.
        final WebView webView = new WebView(this);
        layout.removeAllViews();
        layout.addView(webView);
        setProgressBarVisibility(true);
        loginLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        hasError = false;

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setLoadsImagesAutomatically(true);
        settings.setSupportZoom(false);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        webView.setWebViewClient(new WebViewClient()
        {

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                if (!hasError) {
                    webView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                try
                {
                    // Uses currentActivity, the most recently created instance, as the toast
                    // context.
                    Toast.makeText(currentActivity, description, Toast.LENGTH_SHORT).show();
                }
                catch (Exception ignored) {
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient()
        {

            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                super.onProgressChanged(view, progress);
                progressBar.setProgress(progress);
                // The bar hides only at exactly 100 and reappears for any lower value.
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
                else
                {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result)
            {
                // Returning false lets WebView show its default alert dialog.
                return false;
            }
        });

        webView.setDownloadListener(new DownloadListener()
        {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                // Downloads are handed to an external viewer instead of the WebView.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                Utils.startActivitySafely(currentActivity, i);
            }
        });

        webView.requestFocus(View.FOCUS_DOWN);

        webView.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                int action = event.getAction();
                switch (action)
                {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        // Taking focus on touch lets page inputs receive the keyboard; returning
                        // false keeps WebView's own touch handling.
                        if (!v.hasFocus())
                        {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        // The interface keeps this activity, so its callbacks can post to the UI thread and finish
        // it.
        webView.addJavascriptInterface(new OwnerJs(this), "javaObject");

        loadPending = false;
        if (clearSession)
        {

            // When requested, session cookies are cleared before the load so the page starts
            // without a prior session.
            CookieManager.getInstance().removeSessionCookie();
        }

        webView.loadUrl(loginUrl);
    }

    public static void startLoginScreen(Activity source)
    {
        try {

            Utils.startActivitySafely(source, new Intent(source, OwnerLoginScreen.class));
        }
        catch (Throwable ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {

            super.onCreate(savedInstanceState);
            currentActivity = this;

            // During an active process, a plain launch with no extras is redirected to the
            // matching stage screen instead of the web page.
            if (OwnerJs.isOnActivateOwnerProcess(false) && getIntent().getExtras() == null)
            {
                OwnerMainScreen.launchAppropriateScreen(this);
                finish();
                return;
            }

            requestWindowFeature(Window.FEATURE_PROGRESS);

            setContentView(R.layout.login_screen);

            progressBar = new ProgressBar(this);

            loginLayout = new LinearLayout(this);
        }
        catch (Throwable ignored) {
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Reloads on every resume, including a return from settings, with session cookies cleared.
        loadLoginPage(true);
    }
}
