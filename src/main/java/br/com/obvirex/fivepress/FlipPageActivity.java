package br.com.obvirex.fivepress;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.webkit.WebView;

import br.com.obvirex.fivepress.fivepress3.R;
import br.com.obvirex.fivepress.model.EdcaoDAO;
import br.com.obvirex.sdk.ApplicationSDK;
import br.com.obvirex.sdk.BaseActivity;
import br.com.obvirex.sdk.BaseFragment;
import br.com.obvirex.sdk.ExceptionSDK;
import br.com.obvirex.sdk.PageViewFragment;
import br.com.obvirex.sdk.WebViewFragment;
import br.com.obvirex.sdk.utils.DownloaderIntentService;
import br.com.obvirex.sdk.utils.DownloaderReceiver;
import br.com.obvirex.sdk.utils.FileUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FlipPageActivity extends BaseActivity {

    /**
     * Pager fragment looked up from the layout in onCreate; the receiver reads the visible page
     * from it.
     */
    PageViewFragment fragment = null;
    EdcaoDAO edcaoDAO = null;
    IntentFilter filter = null;
	/**
	 * Static pool shared by every instance of this activity; page index maps to slot index % 4, so
	 * pages 0 and 4 get the same fragment object.
	 */
	private static ArrayList<WebViewFragment> webviewFragment;
    
	public static WebViewFragment newInstanceFragment(int index) {
		if (webviewFragment == null) {
			webviewFragment = new ArrayList<WebViewFragment>();
		}
		int pos = index % 4;
		// A slot not yet filled makes get throw, and the catch fills it with a new fragment.
		try {
			webviewFragment.get(pos);
		} catch (IndexOutOfBoundsException e) {
			webviewFragment.add(pos,new WebViewFragment());
		}
		return webviewFragment.get(pos);
	}
	private DownloaderReceiver receiver = new DownloaderReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
        	Bundle b = intent.getBundleExtra("bundle");
        	int broadcastType = intent.getIntExtra("broadcastType",0);
            SimpleDateFormat formatoData = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    	Date data = new Date();
        	// The page on screen, fetched once per broadcast and used by every branch below.
        	WebViewFragment wv = fragment.getPageView().getItem(fragment.getViewpager().getCurrentItem());
			wv.setEnableProgress(true);
        	String sql = "";
        	int cd_edown = b.getInt("cd_edown");
        	int cd_edcao = b.getInt("cd_edcao");
        	int page_width=b.getInt("vl_edcao_width");
        	int vl_edown_pagin_inici=b.getInt("vl_edown_pagin_inici");
        	int vl_edown_pagin_final=b.getInt("vl_edown_pagin_final");
        	// Pager positions are 0-based while the edown page bounds are 1-based, hence +1;
        	// position 4 is page 5, which is current for an inclusive range of 3 to 8.
        	int vl_currentItem = fragment.getViewpager().getCurrentItem()+1;
        	boolean isCurrent = !(vl_currentItem < vl_edown_pagin_inici || vl_currentItem > vl_edown_pagin_final);
        	
        	if (broadcastType == DownloaderIntentService.BROADCAST_TYPE_START) {
    			if (isCurrent) {
            		wv.showLoadingWebView();
    			}
        		
        	} else if (broadcastType == DownloaderIntentService.BROADCAST_TYPE_COMPLETE) {
        		// Stamps the finish time from the device clock in yyyy-MM-dd HH:mm:ss form.
        		sql = "update edown set dt_edown_fim = '"+formatoData.format(data)+"' where _id = '"+cd_edown+"'";
        		if (isCurrent) {
        			// Rebuilding the pager makes the visible page reread its now complete HTML
        			// file.
        			fragment.getViewpager().getAdapter().notifyDataSetChanged();
        		}
        		
        	} else if (broadcastType == DownloaderIntentService.BROADCAST_TYPE_ERROR) {
        		// Clearing both timestamps marks the block as not downloaded.
        		sql = "update edown set dt_edown_ini = null, dt_edown_fim = null where _id = '"+cd_edown+"'";
        		// Hidden on whichever page is visible, whether or not it is in the failed range.
        		wv.hideLoadingWebView();
        		
        	} else if (broadcastType == DownloaderIntentService.BROADCAST_TYPE_PROGRESS) {
        		if (isCurrent) {
	        		wv.showLoadingWebView(b.getInt("size"), b.getInt("offset"));
        		}
        	}

        	// Only complete and error produce SQL.
        	if (!sql.equals("")) {
	            try {
					ApplicationFivepress.getDataBase().execute(sql);
				} catch (ExceptionSDK e) {
					getCurrentActivity().erro(e);
				}
        	}
        }
     };

	@Override
	protected void onDestroy() {
		// Pairs the registration made in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
    
	@Override
	public BaseFragment getRootFragment() {
		return fragment;
	}    

	@Override
	public void loadData() {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        edcaoDAO = new EdcaoDAO(getBaseContext());
		setFullScreen(true);
		setEnableLoading(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flippage);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		IntentFilter filter = new IntentFilter();
        filter.addAction(DownloaderIntentService.ACTION_BROADCAST);
        registerReceiver(receiver, filter);
		
    	final Bundle args = getIntent().getExtras();

    	// The extras must carry cd_edcao, vl_edcao_width and qt_edcao_pagin; a missing int reads
    	// as 0.
    	final int cd_edcao = args.getInt("cd_edcao");
    	final int vl_edcao_width=args.getInt("vl_edcao_width");
        setTitle(R.string.app_name);
        
		fragment = (PageViewFragment) getSupportFragmentManager().findFragmentById(R.id.edicaoPageView);
		fragment.setPageView(new PageViewFragment.PageViewInterface() {
			@Override
			public int size() {
                return args.getInt("qt_edcao_pagin");
			}

			@Override
			public WebViewFragment getItem(int position) {
				// Each request rereads and rewrites the file from disk, so a page downloaded
				// meanwhile appears on the next notifyDataSetChanged.
				String lc_html = dataPageFlip(cd_edcao, vl_edcao_width, position);
				
				WebViewFragment f = newInstanceFragment(position);
				f.setEnableZoom(true);
				f.setData(lc_html);
				return f;
			}

			@Override
			public void onFragmentVisible(BaseFragment f, int index) {
				// A visible page with at most one <img tag is treated as incomplete, so the
				// adapter is refreshed to reload it.
				if (isWebViewFragmentNeedRefresh((WebViewFragment) f)) {
					fragment.getViewpager().getAdapter().notifyDataSetChanged();
				}
			}

			@Override
			public String buildUrlOfView(int index) {
				return "";
			}
		});
		
		Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                getSupportActionBar().hide();
            }
        };
        // Hides the action bar 2.5 seconds after creation.
        handler.postDelayed(r, 2500);		
	}
	
	public String dataPageFlip(int cd_edcao, int page_width, int index) {
		String html = null;
		// For edition 42 and index 0 this gives ed000042pg0001.html inside the filesDir/42 folder.
		String lc_file_html = "ed"+String.format("%06d", cd_edcao);
        lc_file_html +="pg"+ String.format("%04d", index+1) + ".html";
        
    	File destinationPath = new File(getFilesDir(), Integer.toString(cd_edcao));
        
        html = FileUtil.readFileToString(new File(destinationPath.getAbsolutePath()+"/"+lc_file_html));
        
        // A null read yields an empty page rather than null.
        if (html != null) {
	        float ls_screen_width = ApplicationSDK.getDeviceScreenWidth();
	        float ls_screen_height = ApplicationSDK.getDeviceScreenHeight();
	        float ls_page_width = ls_screen_width;
	        float ls_density   = ApplicationSDK.getAppContext().getResources().getDisplayMetrics().density;
	    
	        float zoom_screen  = ls_page_width / (page_width * 1f);
	        
	        // Fits the page's width to the screen in density-independent units: a 1080-pixel
	        // screen at density 3 with a 768-wide page gives 1080 / 768 = 1.406, then / 3 = 0.47.
	        float zoom = zoom_screen / ls_density;
	        
	        DecimalFormat df = new DecimalFormat("0.00");
	        
	        // The comma replacement handles locales whose decimal separator is a comma, turning
	        // 0,47 into 0.47.
	        String initialscale = "initial-scale="+df.format(zoom).replaceAll(",", ".");
	        String minimumscale = "minimum-scale="+df.format(zoom).replaceAll(",", ".");

	        html = html.replaceAll("initial-scale=1", initialscale );
	        html = html.replaceAll("minimum-scale=1", minimumscale );
	        html = html.replaceAll("width=device-width", "width="+(page_width)+"px");
	        html = html.replaceAll("#width#", ls_screen_width+"");
	        html = html.replaceAll("#height#", ls_screen_height+"");
	        // Renaming the refresh meta tags and removing location.reload(true) stops pages from
	        // reloading themselves inside the viewer.
	        html = html.replaceAll("<meta http-equiv='refresh'", "<meta http-equiv='refresh_'");
	        html = html.replaceAll("<meta http-equiv=\"refresh\"", "<meta http-equiv=\"refresh_\"");
	        html = html.replaceAll("location\\.reload\\(true\\)", "");
	        // Any single-digit maximum scale such as 1.0 becomes 3.5 so the user can zoom further.
	        html = html.replaceAll("maximum\\-scale=[0-9]\\.[0-9]", "maximum-scale=3.5");
	        // #path# becomes the edition folder's file URL so relative assets load from local
	        // storage.
	        html = html.replaceAll("#path#", "file://"+destinationPath.getAbsolutePath()+"/"); // calcula o caminho do arquivo imagem, tracked, etc
        } else {
        	html = "";
        }
		return html;
	}
	
    public boolean isWebViewFragmentNeedRefresh(WebViewFragment f) {
    	boolean fRefresh = false;
    	
    	// Counts literal <img occurrences; null or empty data never asks for a refresh.
    	if (f.getData() != null && !f.getData().equals("")) {
	        String regexp = "<img";
			Pattern fixMyPattern = Pattern.compile(regexp);
			
			Matcher matchit = fixMyPattern.matcher(f.getData());
			int conta = 0;
			while (matchit.find()) {
				conta++;
			}
			if (conta <= 1) { 
				fRefresh = true;
			}
    	}
    	
    	return fRefresh;
    }

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.matches("^ext://.*")) {
			String http = url.replaceFirst("ext://", "http://");
			if (http.matches(".*facebook.*")) { 
				http = http.replaceFirst("/sharer.php\\?", "/sharer.php?m2w&");
				ApplicationFivepress.hasFacebookApp();
			}
			
			Intent intent = new Intent(this, WebViewFivepressActivity.class);
		    intent.putExtra("url", http);
		    startActivity(intent);
		}
		return true;
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        
        // The refresh action is hidden on this screen.
        menu.findItem(R.id.action_refresh).setVisible(false);
        
        return true;
    }

}
