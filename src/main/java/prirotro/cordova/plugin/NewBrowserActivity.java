/*
 * Full-screen WebView activity that loads one URL with optional back, forward, refresh and close
 * controls in a title bar. The intent extras set by NewAppBrowser decide which controls show and
 * whether the window is full screen. Page starts and finishes are broadcast as JSON "nab.event"
 * intents, tagged with NewAppBrowser.EVENT_TOKEN. A registered receiver finishes the activity when
 * a matching "nab.event.close" arrives. File inputs in the page open a system chooser, and the
 * chosen files come back through onActivityResult. Views and the layout are looked up by resource
 * name at run time rather than through generated R constants.
 */
package prirotro.cordova.plugin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class NewBrowserActivity extends Activity implements OnClickListener {

    private WebView webView;
    private LinearLayout ll_back;
    private LinearLayout ll_next;
    private LinearLayout ll_close;
    private LinearLayout ll_refresh;

    private TextView title;

    private RelativeLayout rl_loading;
    private RelativeLayout rl_titlebar;

    /**
     * Pending file-chooser callback from the page; at most one is held and it is cleared once
     * answered.
     */
    private ValueCallback<Uri[]> callback;

    private String url;
    private String titleText;
    private boolean showBack;
    private boolean next;
    private boolean refresh;
    private boolean fullscreen;
    private boolean hideTitleBar;

    private CloseBroadcastReceiver closeBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        titleText = intent.getStringExtra("title");
        // The defaults apply only when an extra is absent; NewAppBrowser always sets all of them.
        showBack = intent.getBooleanExtra("back", true);
        next = intent.getBooleanExtra("next", true);
        refresh = intent.getBooleanExtra("refresh", true);
        fullscreen = intent.getBooleanExtra("fullscreen", false);
        hideTitleBar = intent.getBooleanExtra("hideTitleBar", false);
        // 是否是全屏的
        if (fullscreen) {
            // requestWindowFeature must run before setContentView, so the full-screen setup comes
            // first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(findR("newbrowser_activity", "layout"));
        initView();

        // Needs initView to have run first, because it sets the visibility and text of the views
        // found there.
        initConfig();

        WebSettings settings = webView.getSettings();
        // 禁止缩放
        settings.setSupportZoom(false);
        // 调整到适合webview的大小
        settings.setUseWideViewPort(true);
        // 缩放至屏幕的大小
        settings.setLoadWithOverviewMode(true);

        // JavaScript, window opening, DOM storage and file access are turned on for every page
        // this activity loads.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);

        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new WebJsChromeClient());
        // The loading overlay starts hidden; onPageStarted shows it and onPageFinished hides it
        // again.
        rl_loading.setVisibility(View.GONE);

        webView.loadUrl(url);// 加载url
    }

    private void initConfig() {
        title.setText(titleText);
        ll_back.setVisibility(showBack ? View.VISIBLE : View.GONE);
        ll_next.setVisibility(next ? View.VISIBLE : View.GONE);
        ll_refresh.setVisibility(refresh ? View.VISIBLE : View.GONE);
        rl_titlebar.setVisibility(hideTitleBar ? View.GONE : View.VISIBLE);
        closeBroadcastReceiver = new CloseBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("nab.event.close");
        // Registered for the activity's lifetime and unregistered in onDestroy.
        registerReceiver(closeBroadcastReceiver, filter);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 20020 is the request code used by onShowFileChooser, so only file-chooser results reach
        // the pending callback.
        if (requestCode == 20020) {
            if (callback != null) {
                // parseResult gives null when the chooser is cancelled, and the page still
                // receives that answer. Clearing the field means each callback is answered once.
                callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                callback = null;
            }
        }
    }

    private int findR(final String id, final String classify) {
        // getIdentifier returns 0 when no resource has that name and type in the application
        // package.
        return getApplication().getResources().getIdentifier(id, classify, getApplication().getPackageName());
    }

    private void initView() {
        webView = (WebView) findViewById(findR("web", "id"));
        ll_back = (LinearLayout) findViewById(findR("ll_back", "id"));
        ll_next = (LinearLayout) findViewById(findR("ll_next", "id"));
        ll_close = (LinearLayout) findViewById(findR("ll_close", "id"));
        ll_refresh = (LinearLayout) findViewById(findR("ll_refresh", "id"));
        title = (TextView) findViewById(findR("title", "id"));
        rl_loading = (RelativeLayout) findViewById(findR("rl_loading", "id"));
        rl_titlebar = (RelativeLayout) findViewById(findR("rl_titleBar", "id"));
        ll_back.setOnClickListener(this);
        ll_close.setOnClickListener(this);
        ll_next.setOnClickListener(this);
        ll_refresh.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The IDs are resolved by name on each click, so the handler compares against the same IDs
        // that initView used.
        int ll_back = findR("ll_back", "id");
        int ll_close = findR("ll_close", "id");
        int ll_next = findR("ll_next", "id");
        int ll_refresh = findR("ll_refresh", "id");
        // Back moves through WebView history; when none remains it closes the activity.
        if (v.getId() == ll_back) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        } else if (v.getId() == ll_close) {
            finish();
        } else if (v.getId() == ll_next) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        } else if (v.getId() == ll_refresh) {
            webView.reload();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down event is handled, so holding the back key does not step back
        // repeatedly.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            // Returning true consumes the back key, so the default activity finish does not also
            // run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link navigation is loaded inside this WebView instead of being handed to
            // another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Shows the loading overlay whenever a page starts.
            if (rl_loading.getVisibility() != View.VISIBLE) {
                rl_loading.setVisibility(View.VISIBLE);
            }
            // Each event body is a JSON object such as {"type":"loadstart","url":"<page url>"},
            // forwarded to JavaScript by NewAppBrowser's receiver.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("type", "loadstart");
                jsonObject.put("url", url);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent();
            intent.setAction("nab.event");
            intent.setPackage(getPackageName());
            // Without the matching token, NewAppBrowser's receiver ignores the broadcast.
            intent.putExtra("token", NewAppBrowser.EVENT_TOKEN);
            intent.putExtra("jsondata", jsonObject.toString());
            sendBroadcast(intent);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hides the overlay and then sends a "loadstop" event built the same way as
            // "loadstart".
            if (rl_loading.getVisibility() != View.GONE) {
                rl_loading.setVisibility(View.GONE);
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("type", "loadstop");
                jsonObject.put("url", url);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent();
            intent.setAction("nab.event");
            intent.setPackage(getPackageName());
            intent.putExtra("token", NewAppBrowser.EVENT_TOKEN);
            intent.putExtra("jsondata", jsonObject.toString());
            sendBroadcast(intent);

        }
    }

    public class WebJsChromeClient extends WebChromeClient {

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Any earlier request still pending is answered with null before it is replaced, so no
            // callback is left unanswered.
            if (callback != null) {
                callback.onReceiveValue(null);
                callback = null;
            }
            callback = filePathCallback;
            // The chooser intent is built from the page's input attributes, such as accepted
            // types.
            Intent intent = fileChooserParams.createIntent();
            try {
                startActivityForResult(intent, 20020);
            } catch (ActivityNotFoundException e) {
                // With no app able to handle the intent, the callback is dropped and false tells
                // the WebView no chooser was shown.
                callback = null;
                return false;
            }
            return true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Child views are removed and the WebView destroyed, releasing it with the activity.
        webView.removeAllViews();
        webView.destroy();
        // Pairs with the registration in initConfig.
        unregisterReceiver(closeBroadcastReceiver);
    }


    private class CloseBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!NewAppBrowser.EVENT_TOKEN.equals(intent.getStringExtra("token"))) {
                return;
            }
            // A close broadcast arriving while the activity is already finishing does nothing.
            if (!isFinishing()) {
                finish();
            }
        }
    }
}
