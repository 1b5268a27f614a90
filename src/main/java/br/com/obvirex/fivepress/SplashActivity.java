/*
 * Full-screen splash that shows the asset file named by the splash.file preference, then after two
 * seconds opens PrincipalActivity, passing along any pushNotification bundle, and finishes. When
 * connected, the two-second timer starts only after a request to a public web address completes,
 * whatever its result; offline it starts at once. Back presses do nothing, so the splash cannot be
 * dismissed early.
 */
package br.com.obvirex.fivepress;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import br.com.obvirex.sdk.WebViewActivity;
import br.com.obvirex.sdk.WebViewFragment;
import br.com.obvirex.sdk.utils.DownloaderAsyncTask;

public class SplashActivity extends WebViewActivity {

	@Override
	public void loadData() {
		String splash = ApplicationFivepress.getPreference("splash.file");
		WebViewFragment fragment = (WebViewFragment) getRootFragment();
		fragment.setUrl("file:///android_asset/"+splash);
		fragment.loadData();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setFullScreen(true);
		setEnableLoading(false);
        setEnableActionBar(false);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		class CallBack {
			public void function() {
				final Handler handler = new Handler();
		        handler.postDelayed(new Runnable() {
		            @Override
		            public void run() {
	                    Intent i = new Intent(SplashActivity.this, PrincipalActivity.class);
	                    i.putExtra("pushNotification", getIntent().getBundleExtra("pushNotification"));
	                    startActivity(i);
	                    finish();
		            }
		        }, 2 * 1000);
			}
		};
		
		final CallBack open = new CallBack();
		if (isConnected()) {
			new DownloaderAsyncTask(this) {
				@Override
				public void onComplete(String url, int returnType, int resultCode, String body) {
					super.onComplete(url, returnType, resultCode, body);
					open.function();
				}
			}.execute("http://www.google.com.br");			
		} else {
			open.function();
		}
	}

	@Override
	public void onBackPressed() {
	}	
}
