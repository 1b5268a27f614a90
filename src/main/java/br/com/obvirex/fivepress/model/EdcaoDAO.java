/*
 * Downloads an edition, stores it and opens it in FlipPageActivity, then queues the download of
 * its page files. open checks isNeedDownload, which looks for a folder named by the edition code
 * under the app files dir. If the folder exists, openActivity runs at once. Otherwise download
 * requests the JSON, parses it into an EdcaoBean, and insert replaces its rows in one transaction.
 * A second request then fetches the zip, which is unpacked into that folder before openActivity
 * runs. openActivity starts the viewer, and downloadProgress hands each pending edown row to
 * DownloaderIntentService, stamping dt_edown_ini. Errors are sent to the context cast to
 * BaseActivity, so the context must be one.
 */
package br.com.obvirex.fivepress.model;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import br.com.obvirex.fivepress.ApplicationFivepress;
import br.com.obvirex.fivepress.FlipPageActivity;
import br.com.obvirex.sdk.BaseActivity;
import br.com.obvirex.sdk.BaseDB;
import br.com.obvirex.sdk.ExceptionSDK;
import br.com.obvirex.sdk.LongProcessToExecute;
import br.com.obvirex.sdk.utils.DownloaderAsyncTask;
import br.com.obvirex.sdk.utils.DownloaderIntentService;
import br.com.obvirex.sdk.utils.DownloaderParameter;
import br.com.obvirex.sdk.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EdcaoDAO {

    /**
     * Used for the files dir and for starting activities, and cast to BaseActivity for erro and
     * hideLoading, so it must be a BaseActivity.
     */
    private Context context;

    public EdcaoDAO(Context context) {
        this.context = context;
    }

    /**
     * Reads only the first row; on an empty cursor getInt throws, so a missing edition or column
     * turns into ExceptionSDK(8).
     */
    private void populateBeanFromCursor(EdcaoBean obj, Cursor cursor) throws ExceptionSDK {
        try {
            cursor.moveToFirst();
            obj.setQt_edcao_pagin(cursor.getInt(cursor.getColumnIndex("qt_edcao_pagin")));
            obj.setVl_edcao_width(cursor.getInt(cursor.getColumnIndex("vl_edcao_width")));
        } catch (Exception e) {
            throw new ExceptionSDK(8);
        }
    }

    /**
     * Looks up the page count and width only when either is 0, such as for a bean that carries
     * just cd_edcao. It uses a separate BaseDB closed in the finally block. It passes ExceptionSDK
     * through unchanged and maps any other failure to ExceptionSDK(3).
     */
    private void openActivity(EdcaoBean edicao) throws ExceptionSDK {
        try {

            if (edicao.getQt_edcao_pagin() == 0 || edicao.getVl_edcao_width() == 0) {
                //busca info da edicao local db
                BaseDB db = new BaseDB(this.context);
                String sql = "select * from edcao where cd_edcao = " + edicao.getCd_edcao();
                Cursor cursor = db.query(sql);
                try {
                    populateBeanFromCursor(edicao, cursor);
                } finally {
                    cursor.close();
                    db.close();
                }
            }
        } catch (ExceptionSDK e) {
            throw e;
        } catch (Exception e) {
            throw new ExceptionSDK(3);
        }
        //Abre edicao local
        Intent intent = new Intent(context, FlipPageActivity.class);
        intent.putExtra("cd_edcao", edicao.getCd_edcao());
        intent.putExtra("qt_edcao_pagin", edicao.getQt_edcao_pagin());
        intent.putExtra("vl_edcao_width", edicao.getVl_edcao_width());
        context.startActivity(intent);
        //inicia downloads pendentes
        downloadProgress(edicao.getCd_edcao());
    }

    /**
     * Same as the two-argument open but with start and complete callbacks that do nothing.
     */
    public void open(EdcaoBean edicao) {
        open(edicao, new LongProcessToExecute() {
            @Override
            public void start() {
            }

            @Override
            public void complete() {
            }
        });
    }

    public void open(EdcaoBean edicao, LongProcessToExecute longProcess) {
        // In the download branch the work is asynchronous, so complete() runs once the JSON
        // request has been sent, not when the edition opens. An ExceptionSDK is shown through erro
        // and complete() still runs.
        longProcess.start();
        try {
            //verifica necessidade de download dessa edicao
            if (!isNeedDownload(edicao)) {
                openActivity(edicao);
                //edicao já foi baixada, não precisa baixar novamente
            } else {
                //necessário download da edicao
                download(edicao.getCd_edcao());
            }
        } catch (ExceptionSDK e) {
            ((BaseActivity) context).erro(e);
        }
        longProcess.complete();
    }

    /**
     * false = Caso a edição já tenha sido baixada
     * true = Caso a edição ainda não tenha sido baixada
     */
    public boolean isNeedDownload(EdcaoBean edicao) {
        // The folder is made in download's zip callback and deleted if unzip fails, so an edition
        // whose unzip failed still counts as needing download.
        return !(new File(context.getFilesDir(), String.valueOf(edicao.getCd_edcao())).exists());
    }

    public void downloadProgress(int cd_edcao) {
        downloadProgress(cd_edcao, false);
    }

    /**
     * With reload true every edown row of the edition is queued again. With reload false, finished
     * rows (dt_edown_fim set) are skipped. If the service queue is also non-empty, rows already
     * started are skipped too, so they are not queued twice. With an empty queue, started but
     * unfinished rows are queued again.
     */
    public void downloadProgress(int cd_edcao, boolean reload) {
        try {
            //Busca dados do arquivo a ser baixado
            String sql = "select edown.*, edcao.vl_edcao_width from edown, edcao where edown.cd_edcao = edcao.cd_edcao and edown.cd_edcao = " + cd_edcao;
            if (!reload)
                sql += " and edown.dt_edown_fim is null ";
            if (!reload && DownloaderIntentService.getSizeQueue() > 0)
                sql += " and edown.dt_edown_ini is null ";
            DataBase db = ApplicationFivepress.getDataBase();
            Cursor cursor = db.query(sql);
            while (cursor.moveToNext()) {
                // Format for the dt_edown_ini stamp written at the end of each pass.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = new Date();

                // The bundle goes with the download request through DownloaderParameter, carrying
                // the row id and page range.
                Bundle bundle = new Bundle();
                int cd_edown = cursor.getInt(cursor.getColumnIndex("_id"));
                bundle.putInt("cd_edown", cd_edown);
                bundle.putInt("cd_edcao", cursor.getInt(cursor.getColumnIndex("cd_edcao")));
                bundle.putInt("vl_edcao_width", cursor.getInt(cursor.getColumnIndex("vl_edcao_width")));
                bundle.putString("ds_edown_file", cursor.getString(cursor.getColumnIndex("ds_edown_file")));
                bundle.putString("ds_edown_cksum", cursor.getString(cursor.getColumnIndex("ds_edown_cksum")));
                bundle.putInt("vl_edown_pagin_inici", cursor.getInt(cursor.getColumnIndex("vl_edown_pagin_inici")));
                bundle.putInt("vl_edown_pagin_final", cursor.getInt(cursor.getColumnIndex("vl_edown_pagin_final")));

                String url = ApplicationFivepress.getUrlApi() + "&requestType=file&file=" + bundle.getString("ds_edown_file") + "&cod=" + bundle.getInt("cd_edcao");
                // Resolves the file name from the row under getFilesDir. A name that escapes it
                // (for example "../x") makes isInsideDir false, and the row is skipped without a
                // stamp, so it stays pending.
                File targetFile = new File(context.getFilesDir(), cursor.getString(cursor.getColumnIndex("ds_edown_file")));
                if (!isInsideDir(context.getFilesDir(), targetFile))
                    continue;
                String target = targetFile.getAbsolutePath();
                // The same edition folder that isNeedDownload checks.
                String workingDir = new File(context.getFilesDir(), cursor.getString(cursor.getColumnIndex("cd_edcao"))).getAbsolutePath();

                DownloaderParameter downloaderParameter = new DownloaderParameter(url, target, workingDir, bundle);
                new DownloaderIntentService().startActionDownload(context, downloaderParameter);

                // Stamped after queuing; on a later call with a non-empty queue, the dt_edown_ini
                // filter skips this row.
                db.execute("update edown set dt_edown_ini = '" + dateFormat.format(date) + "' where _id = '" + cd_edown + "'");
            }
            cursor.close();
        } catch (Exception e) {
            // Any failure, including the IOException from getCanonicalPath, ends the loop and is
            // shown through erro.
            e.printStackTrace();
            ((BaseActivity) context).erro(e);
        }
    }

    private static boolean isInsideDir(File base, File file) throws IOException {
        // Canonical paths resolve ".." and symlinks. The added separator stops a sibling match:
        // with base /a/files, the path /a/files2/x does not start with "/a/files/". The base dir
        // itself also returns false.
        String basePath = base.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    public void download(final int cd_edcao) {
        // Two chained asynchronous steps: this task gets the JSON, and its onComplete starts a
        // second task for the zip.
        final DownloaderAsyncTask downloadTask = new DownloaderAsyncTask(this.context) {
            @Override
            public void onComplete(String url, int returnType, int resultCode, String response) {
                try {
                    JSONObject json = null;
                    JSONArray jsonArray = null;
                    Log.i("aqui", "onComplete: "+response);
                    try {
                        JSONObject list = new JSONObject(response);
                        jsonArray = list.getJSONArray("edicoes");
                        // Only the first entry of "edicoes" is used. A cd_edicao of 0 gives
                        // ExceptionSDK(4), which is not a JSONException and so passes the inner
                        // catch. Bad or missing JSON gives ExceptionSDK(1).
                        json = jsonArray.getJSONObject(0);
                        if (json.getInt("cd_edicao") == 0) {
                            throw new ExceptionSDK(4);
                        }
                    } catch (JSONException e) {
                        throw new ExceptionSDK(1);
                    }
                    final EdcaoBean edicao = new EdcaoBean();
                    try {
                        edicao.setCd_edcao(json.getInt("cd_edicao"));
                        edicao.setDt_edcao(json.getString("dt_edicao"));
                        edicao.setDs_edcao_html_zip_cksum(json.getString("checksum_progressivo"));
                        edicao.setQt_edcao_pagin(json.getInt("qt_paginas"));
                        // Always stored as 1, whatever the JSON holds.
                        edicao.setId_edcao_free(1);
                        edicao.setVl_edcao_width(json.getInt("width_edicao"));
                        edicao.setVl_edcao_heigh(json.getInt("height_edicao"));

                        //cd_stred | cd_edcao | ds_stred_edria | vl_stred_width | vl_stred_heigh | vl_stred_pagin_ini | vl_stred_pagin_fim
                        if (json.has("editorias_edicoes")) {
                            jsonArray = json.getJSONArray("editorias_edicoes");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject item = jsonArray.getJSONObject(i);
                                HashMap<String, String> stred = new HashMap<String, String>();
                                stred.put("cd_stred", item.getString("cd_editorias_edicoes"));
                                stred.put("cd_edcao", String.valueOf(edicao.getCd_edcao()));
                                stred.put("ds_stred_edria", item.getString("ds_editoria"));
                                // Each section row copies the edition's width and height rather
                                // than reading its own.
                                stred.put("vl_stred_width", String.valueOf(edicao.getVl_edcao_width()));
                                stred.put("vl_stred_heigh", String.valueOf(edicao.getVl_edcao_heigh()));
                                stred.put("vl_stred_pagin_ini", item.getString("id_pagina_inicial"));
                                stred.put("vl_stred_pagin_fim", item.getString("id_pagina_final"));
                                edicao.getStreds().add(stred);
                            }
                        }
                        if (json.has("lista_download")) {
                            // Each entry becomes an edown row covering pagina_inicial to
                            // pagina_final, which isPageDownloading later checks.
                            jsonArray = json.getJSONArray("lista_download");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject item = jsonArray.getJSONObject(i);
                                HashMap<String, String> edown = new HashMap<String, String>();
                                edown.put("cd_edcao", String.valueOf(edicao.getCd_edcao()));
                                edown.put("ds_edown_file", item.getString("arquivo"));
                                edown.put("ds_edown_cksum", item.getString("checksum"));
                                edown.put("vl_edown_pagin_inici", item.getString("pagina_inicial"));
                                edown.put("vl_edown_pagin_final", item.getString("pagina_final"));
                                edicao.getEdowns().add(edown);
                            }
                        }
                    } catch (JSONException e) {
                        // A missing field drops the whole edition, including its lists, before
                        // anything is written.
                        throw new ExceptionSDK(5);
                    }
                    // Runs before the zip is fetched, so the metadata and pending edown rows exist
                    // even if the zip step fails.
                    insert(edicao);
                    // The zip URL uses the server's cd_edicao, while the zip path and folder use
                    // the requested cd_edcao.
                    JSONObject finalJson = json;
                    new DownloaderAsyncTask(EdcaoDAO.this.context) {
                        @Override
                        public void onComplete(String url, int returnType, int resultCode, String response) {
                            try {
                                //cria dir base da edicao
                                File workingDir = new File(EdcaoDAO.this.context.getFilesDir(), String.valueOf(cd_edcao));
                                if (!workingDir.exists())
                                    workingDir.mkdirs();
                                //descompata arquivo..
                                File zipFile = new File(response);
                                // The trailing slash makes entries land inside workingDir. If
                                // unzip fails, the code removes workingDir, whose presence marks
                                // the edition downloaded, throws ExceptionSDK(3) and keeps the
                                // zip; the zip is deleted only after success.
                                if (!FileUtil.unzip(zipFile, workingDir.getAbsolutePath() + "/")) {
                                    FileUtil.deleteDir(workingDir);
                                    throw new ExceptionSDK(3);
                                }
                                // Runs only after a good unzip; openActivity then queues the page
                                // files.
                                zipFile.delete();
                                //Abre edicao local
                                openActivity(edicao);
                                ((BaseActivity) EdcaoDAO.this.context).hideLoading();
                            } catch (Exception e) {
                                ((BaseActivity) EdcaoDAO.this.context).erro(e);
                            }
                        }
                    }.downloadToFile(ApplicationFivepress.getUrlApi() + "&requestType=issue&returnType=progressivo&cod=" + finalJson.getString("cd_edicao"), new File(EdcaoDAO.this.context.getFilesDir(), cd_edcao + ".zip").getAbsolutePath());
                } catch (Exception e) {
                    ((BaseActivity) EdcaoDAO.this.context).erro(e);
                }
            }
        };
        // First stage: the JSON request whose onComplete above parses it.
        downloadTask.download(ApplicationFivepress.getUrlApi() + "&requestType=json&cod=" + cd_edcao);
    }

    /**
     * True when an edown row of the edition covers the page (BETWEEN is inclusive) and is not
     * finished, meaning either date is still NULL. Example: a row for pages 5 to 10 with
     * dt_edown_fim NULL gives true for page 7 and false for page 11. Any error is swallowed and
     * gives false.
     */
    public boolean isPageDownloading(int cd_edcao, int page) {
        boolean res = false;
        try {
            String sql = "select edown.cd_edcao from edown where cd_edcao = " + cd_edcao + " and (dt_edown_ini is null or dt_edown_fim is null) and (" + page + " between vl_edown_pagin_inici and vl_edown_pagin_final)";
            DataBase db = ApplicationFivepress.getDataBase();
            Cursor cursor = db.query(sql);
            if (cursor.moveToNext() && cursor.getInt(cursor.getColumnIndex("cd_edcao")) > 0) {
                res = true;
            }
            cursor.close();
        } catch (Exception e) {
        }
        return res;
    }

    // Escapes single quotes so the value can be embedded in a quoted SQL literal
    private static String escapeSql(String value) {
        // String.valueOf turns a null into the text "null", and each quote is doubled, so a'b
        // becomes a''b.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Replaces an edition inside one transaction, deleting the child rows before the edcao row.
     * Every value is written as a quoted literal; SQLite's integer column affinity converts
     * numeric text such as '12' to an integer. An ExceptionSDK sets error, so the finally block
     * rolls back; otherwise it commits. The return value is always 0.
     */
    public int insert(EdcaoBean edicao) throws ExceptionSDK {
        boolean error = false;
        try {
            ApplicationFivepress.getDataBase().begin();
            ApplicationFivepress.getDataBase().execute("delete from edown where cd_edcao = " + edicao.getCd_edcao());
            ApplicationFivepress.getDataBase().execute("delete from stred where cd_edcao = " + edicao.getCd_edcao());
            ApplicationFivepress.getDataBase().execute("delete from edcao where cd_edcao = " + edicao.getCd_edcao());
            String sql = "insert into edcao (cd_edcao, dt_edcao, ds_edcao_html_zip_cksum, qt_edcao_pagin, id_edcao_free, vl_edcao_width, vl_edcao_heigh) values ('";
            sql += edicao.getCd_edcao() + "', ";
            sql += "'" + escapeSql(edicao.getDt_edcao()) + "', ";
            sql += "'" + escapeSql(edicao.getDs_edcao_html_zip_cksum()) + "', ";
            sql += "'" + edicao.getQt_edcao_pagin() + "', ";
            sql += "'" + edicao.getId_edcao_free() + "', ";
            sql += "'" + edicao.getVl_edcao_width() + "', ";
            sql += "'" + edicao.getVl_edcao_heigh() + "'";
            sql += ")";
            ApplicationFivepress.getDataBase().execute(sql);

            for (int i = 0; i < edicao.getStreds().size(); i++) {
                HashMap<String, String> stred = edicao.getStreds().get(i);
                sql = "insert into stred (cd_stred, cd_edcao, ds_stred_edria, vl_stred_width, vl_stred_heigh, vl_stred_pagin_ini, vl_stred_pagin_fim) values ('";
                sql += escapeSql(stred.get("cd_stred")) + "', ";
                sql += "'" + edicao.getCd_edcao() + "', ";
                sql += "'" + escapeSql(stred.get("ds_stred_edria")) + "', ";
                sql += "'" + escapeSql(stred.get("vl_stred_width")) + "', ";
                sql += "'" + escapeSql(stred.get("vl_stred_heigh")) + "', ";
                sql += "'" + escapeSql(stred.get("vl_stred_pagin_ini")) + "', ";
                sql += "'" + escapeSql(stred.get("vl_stred_pagin_fim")) + "'";
                sql += ")";
                ApplicationFivepress.getDataBase().execute(sql);
            }

            for (int i = 0; i < edicao.getEdowns().size(); i++) {
                HashMap<String, String> edown = edicao.getEdowns().get(i);
                sql = "insert into edown (cd_edcao, ds_edown_file, ds_edown_cksum, vl_edown_pagin_inici, vl_edown_pagin_final, dt_edown_ini, dt_edown_fim) values ('";
                sql += edicao.getCd_edcao() + "', ";
                sql += "'" + escapeSql(edown.get("ds_edown_file")) + "', ";
                sql += "'" + escapeSql(edown.get("ds_edown_cksum")) + "', ";
                sql += "'" + escapeSql(edown.get("vl_edown_pagin_inici")) + "', ";
                sql += "'" + escapeSql(edown.get("vl_edown_pagin_final")) + "', ";
                // Both dates NULL mark the row pending for downloadProgress and isPageDownloading.
                sql += "NULL, ";
                sql += "NULL";
                sql += ")";
                ApplicationFivepress.getDataBase().execute(sql);
            }
        } catch (ExceptionSDK e) {
            error = true;
            throw e;
        } finally {
            if (error) {
                ApplicationFivepress.getDataBase().roolback();
            } else {
                ApplicationFivepress.getDataBase().commit();
            }
        }
        return 0;
    }
}
