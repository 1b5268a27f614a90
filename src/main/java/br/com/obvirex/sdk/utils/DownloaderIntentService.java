/*
 * Runs queued file downloads in an IntentService worker, one request at a time, and reports each
 * stage as a broadcast. startActionDownload packs a DownloaderParameter into an intent, raises the
 * shared sizeQueue counter and starts the service. onHandleIntent downloads to pathFile, and when
 * pathUnzip is set it unzips there and deletes the archive. It broadcasts START, then PROGRESS
 * events, then COMPLETE or ERROR. Every broadcast carries the caller's Bundle with size, offset or
 * erroMessage added in place, so a receiver such as DownloaderReceiver can read its own keys from
 * it. sizeQueue is lowered after the COMPLETE or ERROR broadcast.
 */
package br.com.obvirex.sdk.utils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import br.com.obvirex.sdk.ExceptionSDK;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class DownloaderIntentService extends IntentService {
    public static final String ACTION_DOWNLOAD = "br.com.obvirex.fivepress.sdk.action.DOWNLOAD";

    public static final String ACTION_BROADCAST = "br.com.obvirex.fivepress.sdk.action.BROADCAST";

    public static final int BROADCAST_TYPE_START = 1;
    public static final int BROADCAST_TYPE_COMPLETE = 2;
    public static final int BROADCAST_TYPE_PROGRESS = 3;
    public static final int BROADCAST_TYPE_ERROR = 4;

    /**
     * Shared across instances. It is incremented once per request sent and never goes below zero
     * when decremented. The caller's thread and the worker thread change it under the class lock.
     */
    private static int sizeQueue = 0;

    /**
     * Set only by startActionDownload on the object it is called on; broadcasts use the running
     * service's own context instead.
     */
    public Context context;

    /**
     * Synchronized on the class, the same lock the increments and decrements take, so the read
     * sees the latest count.
     */
    public static synchronized int getSizeQueue(){
        return sizeQueue;
    }

    /**
     * Starts this service to perform a download with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */

    public void startActionDownload(Context context,DownloaderParameter downloaderParameter) {
        // This is an instance method, yet the work runs in the service instance the system manages
        // for startService, not necessarily in this object.
        Intent intent = new Intent(context, DownloaderIntentService.class);
        intent.setAction(ACTION_DOWNLOAD);
        intent.putExtra("downloaderParameter", downloaderParameter);
        // The counter grows when the request is queued, not when it is handled, and before the
        // worker can finish it.
        this.context = context;
        synchronized (DownloaderIntentService.class) { sizeQueue += 1; }
        this.context.startService(intent);
    }

    public DownloaderIntentService() {
        super("DownloaderIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            final DownloaderParameter downloaderParameter = intent.getParcelableExtra("downloaderParameter");
            final String url = downloaderParameter.url;
            final String pathFile = downloaderParameter.pathFile;
            final String pathUnzip = downloaderParameter.pathUnzip;
            final Bundle bundle = downloaderParameter.bundle;

            // Intents with any other action are ignored and do not lower sizeQueue.
            if (ACTION_DOWNLOAD.equals(action)) {
                broadcast(BROADCAST_TYPE_START, bundle);

                Exception exception = null;

                File file = new File(pathFile);
                File fileUnzip = null;
                // Without pathUnzip the downloaded file is kept as is; otherwise it is treated as
                // a ZIP archive.
                if (pathUnzip != null) fileUnzip = new File(pathUnzip);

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
                    conn.getResponseCode();
                    is = conn.getInputStream();

                    // The value is -1 when the server sends no Content-Length, and receivers then
                    // get -1 for size.
                    int size = conn.getContentLength();
                    int offset = 0;
                    int total = 0;

                    InputStream input = new BufferedInputStream(conn.getInputStream(),  8192);

                    os = new FileOutputStream( file);

                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = input.read(buffer)) != -1) {
                        // offset counts all bytes written so far, while total counts only those
                        // written since the last PROGRESS broadcast.
                        offset += bytesRead;
                        total += bytesRead;
                        os.write(buffer, 0, bytesRead);
                        // This throttles progress. With full 1024-byte reads, total first passes
                        // 500 * 1024 = 512000 at the 501st read (513024 bytes), so one PROGRESS
                        // goes out roughly every 500 KB.
                        if (total > bytesRead * 500) {
                            bundle.putInt("size", size);
                            bundle.putInt("offset", offset);
                            broadcast(BROADCAST_TYPE_PROGRESS, bundle);
                            total = 0;
                        }
                    }

                    bundle.putInt("size", size);
                    // The final PROGRESS reports offset equal to size, which reads as 100 percent
                    // whatever count was actually written.
                    bundle.putInt("offset", size);
                    broadcast(BROADCAST_TYPE_PROGRESS, bundle);

                    os.flush();
                    os.close();
                    input.close();
                    conn.disconnect();

                    if (fileUnzip != null){
                        // The trailing slash is needed because entry names are appended directly
                        // to the folder path.
                        boolean flagEnd = FileUtil.unzip(file,fileUnzip.getAbsolutePath() + "/");

                        //Se a extração terminou com sucesso exclui o ZIP
                        if (flagEnd) {
                            file.delete();
                        }else{
                            // A failed extraction goes down the ERROR path below and leaves the
                            // archive on disk.
                            throw new ExceptionSDK(3);
                        }
                    }

                } catch (Exception e) {
                    // An ERROR broadcast ends the request: no COMPLETE follows it.
                    exception = e;
                    bundle.putString("erroMessage", exception.getMessage());
                    broadcast(BROADCAST_TYPE_ERROR, bundle);
                    // The guard keeps the counter from going negative. return skips the COMPLETE
                    // broadcast, but the finally block still closes the streams.
                    synchronized (DownloaderIntentService.class) { if (sizeQueue > 0) sizeQueue -= 1; }
                    return;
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


                broadcast(BROADCAST_TYPE_COMPLETE, bundle);
                synchronized (DownloaderIntentService.class) { if (sizeQueue > 0) sizeQueue -= 1; }
            }
        }
    }

    public void broadcast(int broadcastType,Bundle bundle){
        // setAction overwrites the action passed here, so receivers must filter on
        // ACTION_BROADCAST.
        Intent i = new Intent("DownloaderIntentService");
        i.putExtra("broadcastType", broadcastType);
        i.putExtra("bundle",bundle);
        i.setAction(ACTION_BROADCAST);
        // Each call sends the same Bundle object, so keys put for earlier broadcasts are still
        // present in later ones.
        sendBroadcast(i);
    }
}
