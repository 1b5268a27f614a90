package br.com.obvirex.fivepress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;

import br.com.obvirex.fivepress.fivepress3.R;
import br.com.obvirex.fivepress.model.DataBase;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void launcherSplashOpensMainScreenAfterTwoSecondsWithPushBundle() throws Exception {
        Context context = app;
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Bundle push = new Bundle();
        push.putString("titulo", "Aviso");
        launch.putExtra("pushNotification", push);

        SplashActivity splash = (SplashActivity) Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(splash.isFinishing());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(PrincipalActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Aviso", next.getBundleExtra("pushNotification").getString("titulo"));
        assertTrue(splash.isFinishing());

        PrincipalActivity main = Robolectric.buildActivity(PrincipalActivity.class, next).setup().get();
        assertNotNull((DrawerLayout) main.findViewById(R.id.drawer_layout));
        assertTrue(main.getSupportActionBar().isShowing());
    }

    @Test
    public void transactionCommitKeepsRowsAndRollbackDropsThem() throws Exception {
        DataBase db = ApplicationFivepress.getDataBase();
        String insert = "insert into stred (cd_stred, cd_edcao, ds_stred_edria, vl_stred_width, vl_stred_heigh, vl_stred_pagin_ini, vl_stred_pagin_fim) values (?, ?, ?, ?, ?, ?, ?)";
        db.begin();
        execute(insert, 1, 7, "Capa", 1, 1, 1, 1);
        db.commit();
        db.begin();
        execute(insert, 2, 7, "Esporte", 1, 1, 2, 2);
        db.roolback();

        Cursor cursor = db.getReadableDatabase().rawQuery("select ds_stred_edria from stred where cd_edcao = ?", new String[] {"7"});
        assertTrue(cursor.moveToNext());
        assertEquals("Capa", cursor.getString(0));
        assertFalse(cursor.moveToNext());
    }
}
