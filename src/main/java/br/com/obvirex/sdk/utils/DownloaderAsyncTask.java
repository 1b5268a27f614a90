/*
 * Downloads one URL with an HTTP GET on a background thread and hands the result back on the UI
 * thread, either as the response text or as a file written to a given path. download or
 * downloadToFile starts the task. onPreExecute calls onStart to show the loading indicator,
 * doInBackground fetches the data and packs the outcome into a DownloaderReturnAsyncTask, and
 * onPostExecute unpacks it into onComplete. Subclasses override onComplete and call super to hide
 * the indicator.
 */
package br.com.obvirex.sdk.utils;

import android.content.Context;
import android.os.AsyncTask;

import br.com.obvirex.sdk.BaseActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uso: Para usar basta extender esta classe e definir o método onComplete
 */
public class DownloaderAsyncTask extends AsyncTask<String, Integer, DownloaderReturnAsyncTask> {

    public final static int RETURN_TYPE_FILE = 1;
    public final static int RETURN_TYPE_STRING = 2;

    /**
     * resultCode stays ERROR unless every network and write step finishes without an exception.
     */
    public final static int RESULT_CODE_SUCCESS = 1;
    public final static int RESULT_CODE_ERROR = 2;

    private Context context;

    public DownloaderAsyncTask(Context c){
        this.context = c;
    }

    /**
     * Runs on the UI thread before the download starts. If the context is not a BaseActivity, the
     * cast fails and the exception is swallowed, so no indicator is shown.
     */
    public void onStart(){
        try {
            ((BaseActivity)context).showLoading();
        }catch (Exception e){
            //Não é necessário exibir a exceção
        }
    }

    /**
     * Hook for the outcome. In FILE mode content is the target path on success and "" on failure;
     * in STRING mode it is the whole body or "".
     */
    public void onComplete(String url, int returnType, int resultCode, String content){
        try {
            ((BaseActivity)context).hideLoading();
        }catch (Exception e){
            //Não é necessário exibir a exceção
        }
    }

    /**
     * The number of arguments picks the mode, and one argument means STRING. As with any
     * AsyncTask, an instance runs only once, so each download needs a new instance.
     */
    public void download(String url) {
        this.execute(url);
    }

    public void downloadToFile(String url, String path) {
        this.execute(url, path);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        onStart();
    }

    @Override
    protected void onPostExecute(DownloaderReturnAsyncTask o) {
        super.onPostExecute(o);
        // o is never null here: doInBackground always returns a filled holder, even after an
        // exception.
        onComplete(o.url,o.returnType,o.resultCode,o.content);
    }

    @Override
    protected DownloaderReturnAsyncTask doInBackground(String... strings) {
        String content = "";
        String url = strings[0];

        int resultCode = RESULT_CODE_ERROR;
        int returnType;

        // Em modo arquivo o conteúdo retornado é o caminho do arquivo
        if (strings.length>1){
            content = strings[1];
            returnType = RETURN_TYPE_FILE;
        }else{
            returnType = RETURN_TYPE_STRING;
        }

        InputStream is = null;
        OutputStream os = null;
        try {
            URL _url = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) _url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");

            conn.setDoInput(true);

            conn.connect();
            // Reading the status sends the request. For a status the connection treats as an
            // error, getInputStream throws, which lands in the catch and reports ERROR.
            conn.getResponseCode();
            is = conn.getInputStream();

            if (returnType == RETURN_TYPE_FILE){

                InputStream input = new BufferedInputStream(conn.getInputStream(),  8192);

                os = new FileOutputStream( strings[1]);

                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = input.read(buffer)) != -1) {
                    os.write(buffer, 0, bytesRead);
                }
                os.flush();
                os.close();
                input.close();

            }else{
                StringBuilder sb = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                // Read in blocks, so line breaks are kept as sent.
                char[] chars = new char[1024];
                int charsRead;
                while ((charsRead = reader.read(chars)) != -1) {
                    sb.append(chars, 0, charsRead);
                }
                content = sb.toString();
            }

            resultCode = RESULT_CODE_SUCCESS;
        } catch (Exception e) {
            // This also clears the path in FILE mode, so callers see "" on any failure.
            content = "";
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {}
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {}
            }
        }

        DownloaderReturnAsyncTask d = new DownloaderReturnAsyncTask();
        d.content = content;
        d.resultCode = resultCode;
        d.returnType = returnType;
        d.url = url;

        return d;
    }
}
