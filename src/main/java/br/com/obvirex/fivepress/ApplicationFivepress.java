/*
 * Application subclass that, at startup, downloads the navigation menu and mirrors it into the
 * local menuj table, which PrincipalActivity later reads back in id_menuj_ordem order. One lazily
 * created DataBase is shared through getDataBase by every class here. onCreate runs buildMenu,
 * then needUpdateApp and needUpdateSplash, and discards both boolean results. When the menu table
 * is empty, startup waits on the download; otherwise download.download is used instead of the
 * blocking call. A successful download replaces the stored rows inside one transaction.
 */
package br.com.obvirex.fivepress;

import android.content.Context;
import android.database.Cursor;

import br.com.obvirex.fivepress.model.DataBase;
import br.com.obvirex.sdk.ApplicationSDK;
import br.com.obvirex.sdk.MenuDrawer;
import br.com.obvirex.sdk.utils.DownloaderAsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplicationFivepress extends ApplicationSDK {

	private static DataBase db;
	/**
	 * Last parsed menu response, replaced on each successful download.
	 */
	private static JSONObject jsonDownloaded;

    @Override
	public void onCreate() {
		super.onCreate();
		
		buildMenu();
		needUpdateApp();
		needUpdateSplash();
	}
    

    public static DataBase getDataBase() {
    	if (db == null) {
    		db = new DataBase(getAppContext());
    	}
    	return db;
    }

	public static boolean needUpdateApp() {
		// Plain string equality between the bundled app.version property and the stored
		// preference, so any difference counts, not just a newer version.
		return !getProperty("app.version").equals(getPreference("app.version"));
	}

	public static String getUrlApi() {
		// The token is appended with '&', so the stored fivepress.api value is expected to already
		// carry a query string.
		return getPreference("fivepress.api")+"&token="+getPreference("fivepress.token");
	}

	// Doubles single quotes so text values can be embedded in SQL literals.
	private static String escapeSql(String value) {
		// Null passes through, and the callers' concatenation then writes the text null between
		// quotes.
		return value == null ? null : value.replace("'", "''");
	}

	public static void buildMenu() {
		final Context context = getAppContext();
		
	    final DownloaderAsyncTask download = new DownloaderAsyncTask(context) {
			@Override
			public void onComplete(String url, int returnType, int resultCode, String body) {
				// Only RESULT_CODE_SUCCESS counts. Any other code leaves the stored menu
				// untouched.
				if (resultCode == DownloaderAsyncTask.RESULT_CODE_SUCCESS) {
	                
	                // capturar json e popular menu no banco de dados 
			    	try {
						jsonDownloaded = new JSONObject(body);
						// The cast assumes "menu" is a JSON array; a missing key or another type
						// throws into the catch before any row is touched.
						JSONArray menu = (JSONArray) jsonDownloaded.get("menu");
						
						// An empty array is ignored rather than clearing the table, so a response
						// with no items keeps the old menu.
						if (menu.length() > 0) {
							// The delete and every insert share one transaction, so a failure on
							// any item brings back the previous menu instead of leaving a partial
							// one.
							getDataBase().getWritableDatabase().beginTransaction();
							getDataBase().execute("delete from menuj");
							
							for(int i=0;i<menu.length();i++){
								JSONObject obj1 = (JSONObject) menu.get(i);
				                
								// The last argument fixes qt_menuj_page_view at 1 for every
								// downloaded item.
								MenuDrawer menudata = new MenuDrawer(obj1.getString("titulo"), obj1.getString("url"), obj1.getString("icone"), obj1.getString("view"), obj1.getInt("bounce"), obj1.getInt("offline"), 1);
								
								String ds_menuj_image = menudata.getImage();
								if (ds_menuj_image == null) ds_menuj_image = "";
								if (!ds_menuj_image.equals("")) {
									// Normalizes the icon name; for example "Home-Page Icon"
									// becomes "home_page_icon".
									ds_menuj_image = ds_menuj_image.toLowerCase().trim().replaceAll("'","").replaceAll("-","_").replaceAll(" ","_"); 
								}
								
								String sql = "insert into menuj (cd_menuj, ds_menuj, ds_menuj_tipo, id_menuj_ordem, ds_menuj_url, ds_menuj_icone, id_menuj_bounc, id_menuj_offline, qt_menuj_page_view) values ";
								// Both cd_menuj and id_menuj_ordem take the array index, so the
								// stored order matches the server's array order.
								sql += "('"+i+"', ";
								sql += "'"+escapeSql(menudata.getName())+"', ";
								sql += "'"+escapeSql(menudata.getView())+"', ";
								sql += ""+i+", ";
								sql += "'"+escapeSql(menudata.getUrl())+"', ";
								sql += "'"+escapeSql(ds_menuj_image)+"', ";
								sql += ""+menudata.getBounce()+", ";
								sql += ""+menudata.getOffline()+", ";
								sql += ""+menudata.getPages()+" ";
								sql += ")";
								getDataBase().execute(sql);
							}
							
							// Marking success before endTransaction is what commits the delete and
							// inserts.
							getDataBase().getWritableDatabase().setTransactionSuccessful();
							getDataBase().getWritableDatabase().endTransaction();
						}
					} catch (Exception e) {
						// Ending without setTransactionSuccessful rolls the delete and inserts
						// back.
						if (getDataBase().getWritableDatabase().inTransaction()) getDataBase().getWritableDatabase().endTransaction(); 
					}
				}
			}
		};
    	
    	try { 
    		Cursor cursor = getDataBase().query("select count(*) from menuj");
    		
    		String urlMenu = getPreference("fivepress.menuUrl")
    					   + "&ds_poral_url="+getPreference("fivepress.ds_poral_url")
    					   + "&token="+getPreference("fivepress.token");

	    	// A non-empty table means a menu already exists, so the refresh goes through
	    	// download.download; an empty table makes startup wait on execute(...).get() for the
	    	// download to finish.
	    	if (cursor.moveToFirst() && cursor.getInt(0) != 0) {
	    		download.download(urlMenu);
	    	} else { 
		    	download.execute(urlMenu).get();
	    	}
	    	cursor.close();
		} catch (Exception e) { 
    		// Any failure here, including the count query or the blocking download, kills the app
    		// process.
    		android.os.Process.killProcess(android.os.Process.myPid());	    		
		}
    	
	}    

	public static boolean needUpdateSplash() {
		// Always false, so the call in onCreate has no effect.
		return false;
	}
}
