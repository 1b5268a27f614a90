/*
 * Listens for downloader broadcasts and records the outcome in the edown table of the app
 * database. A COMPLETE sets dt_edown_fim to the current local time on the row whose _id is the
 * bundle's cd_edown, and an ERROR clears both dt_edown_ini and dt_edown_fim. START, PROGRESS and
 * unknown types build no SQL and do nothing. After an update it shows a toast on the current
 * activity, and a database ExceptionSDK is shown through that activity's erro.
 */
package br.com.obvirex.sdk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import br.com.obvirex.fivepress.ApplicationFivepress;
import br.com.obvirex.sdk.BaseActivity;
import br.com.obvirex.sdk.ExceptionSDK;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Broadcast Receiver que atualiza o registro do download quando o processo finaliza ou falha
 */
public class DownloaderReceiver extends BroadcastReceiver {

    public DownloaderReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final Bundle bundle = intent.getBundleExtra("bundle");
        // Defaults to 0, which matches no broadcast type, so an intent without this extra is
        // ignored.
        int type = intent.getIntExtra("broadcastType",0);

        SimpleDateFormat simpleDateFormat =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();

        String sql = "";
        // cd_edown is put as an int, and a missing key reads as 0.
        int cdEdown = bundle.getInt("cd_edown");

        if(type == DownloaderIntentService.BROADCAST_TYPE_COMPLETE) {
            sql = "update edown set dt_edown_fim = '"+simpleDateFormat.format(date)+"' where _id = '"+cdEdown+"'";
        }else if (type == DownloaderIntentService.BROADCAST_TYPE_ERROR){
            sql = "update edown set dt_edown_ini = null, dt_edown_fim = null where _id = '"+cdEdown+"'";
        }

        if (!sql.equals("")) {
            try {
                ApplicationFivepress.getDataBase().execute(sql);
                BaseActivity.getCurrentActivity().toast(type == DownloaderIntentService.BROADCAST_TYPE_COMPLETE ? "Completo" : "Erro no download");
            } catch (ExceptionSDK exceptionSDK) {
                BaseActivity.getCurrentActivity().erro(exceptionSDK);
            }
        }
    }
}
