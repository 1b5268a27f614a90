package br.com.obvirex.fivepress;

import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebView;

import br.com.obvirex.fivepress.fivepress3.R;
import br.com.obvirex.sdk.WebViewActivity;
import br.com.obvirex.sdk.WebViewFragment;

public class WebViewFivepressActivity extends WebViewActivity {

	String url;

	@Override
	public void loadData() {
		((WebViewFragment) getRootFragment()).setUrl(url);
		getRootFragment().loadData();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// url is read before super.onCreate so it is set before loadData can use it.
		url = getIntent().getStringExtra("url");
		setFullScreen(true);
		setEnableLogoActionBar(false);
		super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("");
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning false lets the WebView follow every link itself.
		return(false);
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        
        // Close is shown so the user can leave this full-screen view.
        menu.findItem(R.id.action_close).setVisible(true);
        	
        return true;
    }
	
}
