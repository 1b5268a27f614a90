/*
 * Wraps one WebView with a progress bar and loads either a URL or an HTML string into it. The url,
 * data, color and zoom setters must be called before the view is created, because onCreateView
 * reads them once to configure and load the web view; loadData reloads later from the same fields.
 * A WebViewClient shows and hides the loading indicators around each page, hands URLs matching a
 * messaging pattern to a share intent and passes all others to the host BaseActivity. Touches feed
 * a gesture detector that reports long presses to the activity.
 */
package br.com.obvirex.sdk;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import br.com.obvirex.fivepress.fivepress3.R;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewFragment extends BaseFragment implements View.OnTouchListener {
    /**
     * Loaded in preference to data by onCreateView; an empty string means it is not set.
     */
    private String url = "";
    /**
     * HTML to show when url is empty, unless it contains a refresh redirect.
     */
    private String data = "";
    /**
     * Web view background color, applied once in onCreateView. The default 0 is transparent.
     */
    private int color = 0;

    private WebView webView;
    private ProgressBar progress;

    private boolean enableZoom = false;
    private boolean enableBounce = false;
    /**
     * Read at each page start, so it can change after the view exists.
     */
    private boolean enableProgress = false;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public WebView getWebView() {
        return webView;
    }

    public ProgressBar getProgressBar() {
        return progress;
    }

    public boolean getEnableProgress() {
        return this.enableProgress;
    }

    public void setEnableProgress(boolean enableProgress) {
        this.enableProgress = enableProgress;
    }

    public boolean getEnableZoom() {
        return this.enableZoom;
    }

    public void setEnableZoom(boolean enableZoom) {
        this.enableZoom = enableZoom;
    }

    public boolean getEnableBounce() {
        return this.enableBounce;
    }

    public void setEnableBounce(boolean enableBounce) {
        this.enableBounce = enableBounce;
    }

    /**
     * Only long presses are acted on. The host activity must be a BaseActivity, or the cast fails.
     */
    final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override
        public void onLongPress(MotionEvent e) {
            ((BaseActivity)getActivity()).onLongClick(getWebView());
        }
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        super.onCreateView(inflater, container, savedInstanceState);
        webView = (WebView) view.findViewById(R.id.webView);
        //Progress de Refresh da Webview

        progress = (ProgressBar) view.findViewById(R.id.progress);
        progress.setVisibility(View.INVISIBLE);
        progress.setIndeterminate(true);

        setHasOptionsMenu(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showLoading();
                showLoadingWebView();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideLoading();
                hideLoadingWebView();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean process = false;
                // Any URL matching the pattern is handled here and never loaded. The send prefix
                // is stripped and the rest URL-decoded, so text=Hi%20there shares "Hi there" as
                // plain text with the package set below. If no activity can take the intent, a
                // toast reports it. The URL is consumed in both cases.
                if (url.matches(".*whatsapp.*")) {
                    try {
                        url = url.replace("whatsapp://send?text=", "");
                        url = URLDecoder.decode(url, "UTF-8");
                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_TEXT, url);
                        i.setPackage("com.whatsapp");
                        startActivity(i);
                    } catch (Exception e) {
                        toast("Aplicativo Whatsapp não pode ser aberto");
                    }
                    process = true;
                }
                if (!process) {
                    // All other URLs are decided by the activity's shouldOverrideUrlLoading.
                    return WebViewFragment.this.shouldOverrideUrlLoading(view, url);
                }
                return true;

            }
        });

        webView.setOnTouchListener(this);
        WebSettings settings = webView.getSettings();
        // Zoom follows enableZoom as it stands at this moment, so later changes have no effect on
        // this view. The zoom buttons stay hidden either way.
        settings.setSupportZoom(getEnableZoom());
        settings.setBuiltInZoomControls(getEnableZoom());
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setLoadWithOverviewMode(true);
        webView.setBackgroundColor(color);
        String versionName = "1.0";
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {

        }
        // Appends " ObvirexSDK/<versionName>" to the default user agent. versionName stays "1.0"
        // if the package lookup fails.
        settings.setUserAgentString(webView.getSettings().getUserAgentString() + " ObvirexSDK/" + versionName);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setActivated(true);
        // A non-empty url wins. Otherwise, non-empty data is scanned for a refresh redirect, and
        // either that URL or the HTML itself is loaded, with relative references resolved against
        // the app's assets. If both are empty, nothing is loaded.
        if ((url != null) && (!url.equals(""))) {
            webView.loadUrl(url);
        } else if ((data != null) && (!data.equals(""))) {

            // Captures the text between url= and the next quote on a line that contains refresh_.
            // For data holding refresh_ ... url=page.html" the page loaded is page.html.
            Pattern pattern =
                    Pattern.compile(
                            ".*refresh_.*url=(.*?)\"",
                            Pattern.MULTILINE);
            Matcher matcher = pattern.matcher(data);
            if (matcher.find()) {
                webView.loadUrl(matcher.group(1));
            } else {
                webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "utf-8", null);
            }

        }


        return view;
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return ((BaseActivity)getActivity()).shouldOverrideUrlLoading(view, url);
    }

    public void showLoadingWebView() {
        try {
            // Shows the bar only when enableProgress is set. The catch covers a call made before
            // the view exists.
            if (enableProgress) {
                progress.setMax(100);

                progress.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {

        }
    }

    public void hideLoadingWebView() {
        // Hides the bar regardless of enableProgress, using GONE rather than the initial
        // INVISIBLE.
        try {
            progress.setMax(100);
            progress.setVisibility(View.GONE);
        } catch (Exception e) {

        }
    }

    /**
     * Switches the bar to determinate: max 100 with current 40 shows it 40% filled. It stays
     * determinate afterwards, since only onCreateView sets it indeterminate.
     */
    public void showLoadingWebView(int max, int current) {
        if (enableProgress) {
            try {
                progress.setVisibility(View.VISIBLE);
                progress.setIndeterminate(false);
                progress.setMax(max);
                progress.setProgress(current);
            } catch (Exception e) {

            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so the web view still handles every touch itself.
        gestureDetector.onTouchEvent(event);
        return false;
    }

    @Override
    public void loadData() {
        // Non-empty data is loaded as HTML directly, without the refresh scan; otherwise url is
        // loaded. The web view must already exist, so this only works after onCreateView.
        if ((this.getData() != null) && (!this.getData().equals(""))) {
            this.getWebView().loadDataWithBaseURL("file:///android_asset/", this.getData(), "text/html", "utf-8", null);
        } else {
            this.getWebView().loadUrl(this.getUrl());
        }
    }


}
