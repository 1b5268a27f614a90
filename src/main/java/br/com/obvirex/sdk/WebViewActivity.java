/*
 * Base for screens that show a single WebViewFragment declared in the activity_webview layout.
 * onCreate finds that fragment, keeps it as the root fragment and then calls loadData. The next
 * and previous action-bar items move the web view through its history and are shown only when it
 * can move that way.
 */
package br.com.obvirex.sdk;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import br.com.obvirex.fivepress.fivepress3.R;

public abstract class WebViewActivity extends BaseActivity {

    /**
     * Found by id in onCreate; null if the layout has no fragment with that id.
     */
    WebViewFragment fragment = null;

    @Override
    public BaseFragment getRootFragment() {
        return this.fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        fragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.webview);
        // Runs after the lookup, so the root fragment is already set.
        loadData();
    }

    @Override
    public boolean onClickActionBarMenu(MenuItem item, BaseFragment fragment) {
        if (super.onClickActionBarMenu(item, fragment)) {
            return true;
        }
        // Any fragment passed in is cast to WebViewFragment. Next and previous return true even
        // when the history has nothing to move to.
        WebViewFragment f = (WebViewFragment) fragment;
        if (item.getItemId() == R.id.action_next) {
            if (f.getWebView().canGoForward()) {
                f.getWebView().goForward();
            }
            return true;
        }
        if (item.getItemId() == R.id.action_previous) {
            if (f.getWebView().canGoBack()) {
                f.getWebView().goBack();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Uses the same visibility logic as the main screen: items are only made visible. A
        // PageViewFragment attempt follows if the first cast or lookup fails, and nothing happens
        // if both fail.
        try {
            WebViewFragment fragment = (WebViewFragment) getRootFragment();
            if (fragment.getWebView().canGoForward()) {
                MenuItem menuItem = menu.findItem(R.id.action_next);
                menuItem.setVisible(true);
            }
            if (fragment.getWebView().canGoBack()) {
                MenuItem menuItem = menu.findItem(R.id.action_previous);
                menuItem.setVisible(true);
            }
        } catch (Exception e) {
            try {
                PageViewFragment fragment = (PageViewFragment) getRootFragment();
                if (fragment.getWebView().canGoForward()) {
                    MenuItem menuItem = menu.findItem(R.id.action_next);
                    menuItem.setVisible(true);
                }
                if (fragment.getWebView().canGoBack()) {
                    MenuItem menuItem = menu.findItem(R.id.action_previous);
                    menuItem.setVisible(true);
                }
            } catch (Exception e2) {
            }

        }

        return true;
    }


}
