/*
 * Base for the app's screens. It sets full screen and the action bar from flags set before
 * onCreate, and keeps the latest created or resumed screen in a static field. It also offers a
 * lazily built loading dialog, toasts and a connectivity check. The options menu is inflated from
 * one menu resource, and each selection goes to onClickActionBarMenu together with the subclass's
 * root fragment; subclasses can override that method to add items.
 */
package br.com.obvirex.sdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import br.com.obvirex.fivepress.fivepress3.R;

/**
 * Activity base. The setters below are called before super.onCreate and take effect in onCreate.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Set in both onCreate and onResume, so it names the screen most recently created or brought
     * to the front.
     */
    private static BaseActivity currentActivity;

    private boolean fullScreen = false;
    private boolean enableLoading = true;
    private boolean enableActionBar = true;
    private boolean enableLogoActionBar = true;
    private ProgressDialog loading;

    public abstract BaseFragment getRootFragment();

    public abstract void loadData();

    public static BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public void setEnableLoading(boolean enableLoading) {
        this.enableLoading = enableLoading;
    }

    public void setEnableActionBar(boolean enableActionBar) {
        this.enableActionBar = enableActionBar;
    }

    public void setEnableLogoActionBar(boolean enableLogoActionBar) {
        this.enableLogoActionBar = enableLogoActionBar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        if (fullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is null when the theme has no action bar, and both flags are then
        // ignored.
        if (actionBar != null) {
            if (!enableActionBar) actionBar.hide();
            if (!enableLogoActionBar) actionBar.setDisplayShowHomeEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a dialog that is still open from outliving its window.
        hideLoading();
        super.onDestroy();
    }

    public void showLoading() {
        // When loading is disabled or the screen is finishing, nothing is shown. The dialog is
        // built once and reused, so repeated calls just show it again.
        if (!enableLoading || isFinishing()) return;
        if (loading == null) {
            loading = new ProgressDialog(this);
            loading.setMessage("Carregando...");
            loading.setIndeterminate(true);
            loading.setCancelable(false);
        }
        loading.show();
    }

    public void hideLoading() {
        if (loading != null && loading.isShowing()) loading.dismiss();
    }

    public void erro(Exception e) {
        // For an ExceptionSDK the text comes from its code; for example, code 2 gives the database
        // message.
        toast(e.getMessage());
    }

    public void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network yields null, which counts as disconnected.
        return info != null && info.isConnected();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that this screen does not handle fall through to AppCompatActivity's own handling.
        if (onClickActionBarMenu(item, getRootFragment())) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Refresh reloads the screen, close and home/up leave it. Other items return false.
     */
    public boolean onClickActionBarMenu(MenuItem item, BaseFragment fragment) {
        int id = item.getItemId();
        if (id == R.id.action_refresh) {
            loadData();
            return true;
        }
        if (id == R.id.action_close || id == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Nothing is intercepted here: false tells the caller that the URL was not handled.
        return false;
    }

    public void onLongClick(WebView view) {
    }
}
