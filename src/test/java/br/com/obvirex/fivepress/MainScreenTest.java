package br.com.obvirex.fivepress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ListView;

import br.com.obvirex.fivepress.fivepress3.R;
import br.com.obvirex.sdk.BaseFragment;
import br.com.obvirex.sdk.PageViewFragment;
import br.com.obvirex.sdk.WebViewFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTest {

    private PrincipalActivity main;
    private ListView drawer;

    private void startWithAppEntries() {
        String insert = "insert into menuj (cd_menuj, ds_menuj, ds_menuj_tipo, id_menuj_ordem, ds_menuj_url, ds_menuj_icone, id_menuj_bounc, id_menuj_offline, qt_menuj_page_view) values (?, ?, ?, ?, ?, ?, 0, 0, 1)";
        execute(insert, 3, "Navegador", "app://WebViewFivepress", 3, "", "");
        execute(insert, 4, "Sem tela", "app://Nada", 4, "", "");
        main = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
        drawer = (ListView) main.findViewById(R.id.menu_frame);
    }

    private void pick(int position) {
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        idle();
    }

    @Test
    public void drawerPicksShowWebAndPageViewsAndStartAppScreens() {
        startWithAppEntries();
        assertEquals("Capa", main.getSupportActionBar().getTitle());

        pick(1);
        WebViewFragment web = (WebViewFragment) main.getRootFragment();
        assertEquals("http://127.0.0.1/esportes", shadowOf(web.getWebView()).getLastLoadedUrl());
        assertEquals("Esportes", main.getSupportActionBar().getTitle());

        pick(2);
        PageViewFragment pages = (PageViewFragment) main.getRootFragment();
        assertEquals(1, pages.getViewpager().getAdapter().getCount());
        main.loadData();
        assertEquals(1, shadowOf(pages.getWebView()).getReloadInvocations());
        shadowOf(pages.getWebView()).pushEntryToHistory("http://127.0.0.1/a");
        shadowOf(pages.getWebView()).pushEntryToHistory("http://127.0.0.1/b");
        Menu menu = optionsMenu(main);
        assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.action_previous)));
        assertEquals(1, shadowOf(pages.getWebView()).getGoBackInvocations());

        pick(3);
        assertEquals(WebViewFivepressActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(5, drawer.getAdapter().getCount());
    }

    @Test
    public void backReturnsToThePreviousEntryAndLeavesFromTheFirst() {
        startWithAppEntries();
        BaseFragment first = main.getRootFragment();
        pick(1);
        main.onBackPressed();
        idle();
        assertSame(first, main.getRootFragment());
        assertSame(first, main.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void unknownAppScreenShowsAToastAndStartsNothing() {
        startWithAppEntries();
        pick(4);
        assertEquals("br.com.obvirex.fivepress.NadaActivity", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void pushNotificationUrlOpensInTheWebPageScreen() {
        Bundle push = new Bundle();
        push.putString("url", "http://127.0.0.1/noticia");
        main = Robolectric.buildActivity(PrincipalActivity.class, new Intent().putExtra("pushNotification", push)).setup().get();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewFivepressActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://127.0.0.1/noticia", opened.getStringExtra("url"));

        push.remove("url");
        main = Robolectric.buildActivity(PrincipalActivity.class, new Intent().putExtra("pushNotification", push)).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
