package com.cyvifen.android.netsvpn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import app.updater.ConfigKeys;

/**
 * The in-app web site: a WebView on the site's base URL (the WEB_SITE_URL setting) or on the URL
 * the intent carries, with the page's bridge JsObject.
 */
public class WebSite extends Activity {
    public static final String EXTRA_URL = WebSite.class + ".url";
    WebView webView;

    public static Intent createIntent(Context context, int flags) {
        return new Intent(context, WebSite.class).addFlags(flags);
    }

    public static Intent getLaunchIntent(Context context, int flags) {
        return createIntent(context, flags);
    }

    /** The site's page for the given query ("?..."). */
    public static Intent createNextPageIntent(Context context, int requestCode, String query, boolean newTask) {
        return createIntent(context, newTask ? Intent.FLAG_ACTIVITY_NEW_TASK : 0).putExtra(EXTRA_URL, ConfigKeys.get(ConfigKeys.WEB_SITE_URL) + query);
    }

    /** A WebView screen; the caller puts the URL in EXTRA_URL. */
    public static Intent createWebViewIntent(Context context, int flags, boolean newTask) {
        return createIntent(context, flags | (newTask ? Intent.FLAG_ACTIVITY_NEW_TASK : 0));
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new JsObject(this), "javaObject");
        setContentView(webView);
        if (SharedPreferencesManager.getBoolean("HtmlCacheClear", false)) {
            webView.clearCache(true);
            SharedPreferencesManager.getInstance().putBoolean("HtmlCacheClear", false);
        }
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (url == null) url = ConfigKeys.get(ConfigKeys.WEB_SITE_URL);
        if (!url.isEmpty()) webView.loadUrl(url);
    }

    /** When the server last changed each host's pages, against when this app last loaded them. */
    public static class HtmlCache {
        public static boolean isOutdated(String host, long updateTime) {
            return SharedPreferencesManager.getLong("HtmlCache_" + host, 0) < updateTime;
        }

        /** The next load of the host's pages skips the WebView's cache. */
        public static void refresh(String host) {
            SharedPreferencesManager.getInstance().putLong("HtmlCache_" + host, System.currentTimeMillis());
            SharedPreferencesManager.getInstance().putBoolean("HtmlCacheClear", true);
        }
    }

    public static class Loader {
        /** Opens a plugin's page, telling it the plugin's package, name and state. */
        public static void openPluginPage(String url, String pkg, String pluginName, boolean enabled, boolean installed,
                                          Object unusedView, boolean newTask, Map params, Object unusedCallback) {
            Uri.Builder b = Uri.parse(url).buildUpon().appendQueryParameter("package", pkg)
                    .appendQueryParameter("name", pluginName)
                    .appendQueryParameter("enabled", enabled ? "1" : "0")
                    .appendQueryParameter("installed", installed ? "1" : "0");
            if (params != null) for (Object k : params.keySet()) b.appendQueryParameter(String.valueOf(k), String.valueOf(params.get(k)));
            Context ctx = CyviFenApplication.instance;
            ctx.startActivity(createIntent(ctx, Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(EXTRA_URL, b.build().toString()));
        }
    }
}
