package br.com.obvirex.fivepress;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.webkit.WebView;

import br.com.obvirex.fivepress.fivepress3.R;
import br.com.obvirex.fivepress.model.EdcaoBean;
import br.com.obvirex.fivepress.model.EdcaoDAO;
import br.com.obvirex.sdk.LongProcessToExecute;
import br.com.obvirex.sdk.MainActivity;
import br.com.obvirex.sdk.MenuDrawer;

import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class PrincipalActivity extends MainActivity {


	@Override
	public void buildMenu(ArrayList<MenuDrawer> menu) {
		Cursor cursor = null;
		try {
	        // Ordered by id_menuj_ordem, which holds the server's array index, so the drawer keeps
	        // the downloaded order; columns are looked up by name.
	        cursor = ApplicationFivepress.getDataBase().query("select * from menuj order by id_menuj_ordem");
    	    while (cursor.moveToNext()) {
    	    	menu.add(new MenuDrawer(cursor.getString(cursor.getColumnIndex("ds_menuj")), cursor.getString(cursor.getColumnIndex("ds_menuj_url")), cursor.getString(cursor.getColumnIndex("ds_menuj_icone")), cursor.getString(cursor.getColumnIndex("ds_menuj_tipo")),  cursor.getInt(cursor.getColumnIndex("id_menuj_bounc")), cursor.getInt(cursor.getColumnIndex("id_menuj_offline")), cursor.getInt(cursor.getColumnIndex("qt_menuj_page_view")) ) );
    	    }
	    }catch(Exception e){
	        erro(e);
	    }finally{
	        // The cursor is closed on both success and failure.
	        if (cursor != null) cursor.close();
	    }
	}

	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean loadbyApp = true;
		if (url.matches("^edicao://.*")) {

			String http = url.replaceAll("^edicao://", "http://edicao");
			try {
				http = URLDecoder.decode(http, "UTF-8");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Confirma a abertura da edição?");
				builder.setTitle(R.string.app_name);
				final URL edicaoUrl = new URL(http);
				builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
	           	 	public void onClick(DialogInterface dialog, int id) {
	       				showLoading();
	           	 		downloadEdicao(edicaoUrl.getQuery()); 
	           	 	}
               	});
				builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
	           	 	public void onClick(DialogInterface dialog, int id) {
	           	 		dialog.cancel();
	           	 	}
               	});
				// Not cancelable, so the user must pick Sim or Não.
				builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
			} catch (Exception e) {
				// A malformed link only hides the loader; no dialog appears.
				hideLoading();
			}
			
		} else if (url.matches("^ext://.*")) {
			Intent intent = new Intent(this, WebViewFivepressActivity.class);
		    intent.putExtra("url", url.replaceFirst("ext://", "http://"));
		    startActivity(intent);
		} else {
			loadbyApp = false;
		}
        return loadbyApp;
    }
    
    public void downloadEdicao(String urlRequeste) {
    	try {
        	showLoading();
    	
    		// The query must be JSON whose cd_edicao value parses as an integer; anything else
    		// throws into the catch, which reports it and hides the loader.
    		JSONObject json = new JSONObject(urlRequeste);
        	final String codigo = json.getString("cd_edicao");
        	final EdcaoDAO dao = new EdcaoDAO(this);
        	final EdcaoBean ed = new EdcaoBean();
        	
        	ed.setCd_edcao(Integer.parseInt(codigo));
        	
        	// Posting moves the DAO call to a later turn of the main loop, after the dialog click
        	// has returned.
        	new Handler().post(new Runnable() {
	        	@Override
	        	public void run() {
	        		dao.open(ed, new LongProcessToExecute(){
	    				@Override
	    				public void start() {
	    					showLoading();
	    				}
	
	    				@Override
	    				public void complete() {
	    					hideLoading();
	    				}
	                });
	        	}
        	});  

    	} catch (Exception e) {
			erro(e);
    		hideLoading();
    	}
    }    

}
