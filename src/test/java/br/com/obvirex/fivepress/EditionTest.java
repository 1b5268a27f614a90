package br.com.obvirex.fivepress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import br.com.obvirex.fivepress.model.EdcaoBean;
import br.com.obvirex.fivepress.model.EdcaoDAO;
import br.com.obvirex.sdk.ExceptionSDK;
import br.com.obvirex.sdk.PageViewFragment;
import br.com.obvirex.sdk.WebViewFragment;
import br.com.obvirex.sdk.utils.DownloaderIntentService;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.HashMap;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class EditionTest extends AppTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PrincipalActivity main;

    /** Follows an edicao:// link on the main screen, confirms it, and returns the viewer started. */
    private Intent openEdition(String cdEdicao) throws Exception {
        main = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
        WebView web = ((WebViewFragment) main.getRootFragment()).getWebView();
        // The JSON holding the edition code is URL-encoded into the query, the form the link
        // handler parses.
        String link = "edicao://?" + URLEncoder.encode("{\"cd_edicao\":\"" + cdEdicao + "\"}", "UTF-8");
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirma a abertura da edição?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The download runs on the calling thread, and its result reaches the screen only when the
        // main looper idles.
        idle();
        // This is null when opening failed, since no viewer was started.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Plays the host's part: runs each queued download in DownloaderIntentService. */
    private void runQueuedDownloads() {
        Intent service;
        // The loop keeps taking services until none are pending, so any service queued while
        // another is handled also runs.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildIntentService(DownloaderIntentService.class, service).handleIntent();
            idle();
        }
    }

    @Test
    public void confirmedLinkDownloadsAndStoresTheEditionThenReopensItFromDisk() throws Exception {
        Intent viewer = openEdition("42");
        assertEquals(FlipPageActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(42, viewer.getIntExtra("cd_edcao", 0));
        assertEquals(4, viewer.getIntExtra("qt_edcao_pagin", 0));
        assertEquals(540, viewer.getIntExtra("vl_edcao_width", 0));
        // The edition row, three stred rows and two started edown parts are stored, and page 1 is
        // unpacked on disk.
        assertEquals(1, count("select * from edcao where cd_edcao = ?", 42));
        assertEquals(3, count("select * from stred where cd_edcao = ?", 42));
        assertEquals(2, count("select * from edown where cd_edcao = ? and dt_edown_ini is not null", 42));
        assertTrue(new File(app.getFilesDir(), "42/ed000042pg0001.html").isFile());

        // Changing the stored page count to 9 shows that the second open reads the database rather
        // than the portal.
        execute("update edcao set qt_edcao_pagin = ? where cd_edcao = ?", 9, 42);
        Intent again = openEdition("42");
        assertEquals(9, again.getIntExtra("qt_edcao_pagin", 0));
        assertEquals(540, again.getIntExtra("vl_edcao_width", 0));
    }

    @Test
    public void queuedPartsDownloadUnpackAndGetStampedThenAFailedPartIsCleared() throws Exception {
        Intent viewerIntent = openEdition("42");
        EdcaoDAO dao = new EdcaoDAO(main);
        // Page 3 is still marked as downloading right after opening.
        assertTrue(dao.isPageDownloading(42, 3));

        // with no viewer open, the manifest's receiver stamps the part
        Robolectric.buildIntentService(DownloaderIntentService.class, shadowOf(app).getNextStartedService()).handleIntent();
        idle();
        // The part starting at page 1 now has an end date.
        assertEquals(1, count("select * from edown where vl_edown_pagin_inici = ? and dt_edown_fim is not null", 1));
        assertEquals("Completo", ShadowToast.getTextOfLatestToast());

        // With the viewer open, the remaining services run and every part of edition 42 gets its
        // end stamp.
        Robolectric.buildActivity(FlipPageActivity.class, viewerIntent).setup();
        runQueuedDownloads();
        assertTrue(new File(app.getFilesDir(), "42/ed000042pg0004.html").isFile());
        assertEquals(0, count("select * from edown where cd_edcao = ? and dt_edown_fim is null", 42));
        assertFalse(dao.isPageDownloading(42, 3));

        // The part starting at page 3 is pointed at another zip and queued again. That run clears
        // both of its dates, so page 3 counts as downloading again while page 2 does not.
        execute("update edown set ds_edown_file = ? where vl_edown_pagin_inici = ?", "ed000042parte09.zip", 3);
        dao.downloadProgress(42, true);
        runQueuedDownloads();
        assertEquals(1, count("select * from edown where vl_edown_pagin_inici = ? and dt_edown_ini is null and dt_edown_fim is null", 3));
        assertTrue(dao.isPageDownloading(42, 3));
        assertFalse(dao.isPageDownloading(42, 2));
    }

    @Test
    public void viewerShowsPagesFromDiskRewrittenAndReloadsAPageWithOneImage() throws Exception {
        FlipPageActivity viewer = Robolectric.buildActivity(FlipPageActivity.class, openEdition("42")).setup().get();
        idle();
        PageViewFragment pages = (PageViewFragment) viewer.getRootFragment();
        String html = shadowOf(pages.getWebView()).getLastLoadDataWithBaseURL().data;
        // The expected zoom is screen width in pixels over the edition width of 540, over density.
        // For example, 1080 px at density 2 gives 1080 / 540 / 2 = 1.00. The comma swap keeps the
        // check working in locales that print 0,59.
        float zoom = viewer.getResources().getDisplayMetrics().widthPixels / 540f / viewer.getResources().getDisplayMetrics().density;
        assertTrue(html.contains("initial-scale=" + new DecimalFormat("0.00").format(zoom).replace(',', '.')));
        assertTrue(html.contains("width=540px"));
        assertTrue(html.contains("src=\"file://" + new File(app.getFilesDir(), "42").getAbsolutePath() + "/pagina.png\""));
        assertFalse(html.contains("location.reload(true)"));
        // The pooled fragment for position 1 has no HTML until its part arrives.
        assertEquals("", FlipPageActivity.newInstanceFragment(1).getData());

        runQueuedDownloads();
        WebView before = FlipPageActivity.newInstanceFragment(1).getWebView();
        pages.getViewpager().setCurrentItem(1);
        idle();
        assertTrue(FlipPageActivity.newInstanceFragment(1).getData().contains("Política"));
        // Once its content arrives, the page at position 1 is shown in a new WebView rather than
        // the earlier one.
        assertNotSame(before, FlipPageActivity.newInstanceFragment(1).getWebView());
    }

    /** A portal that lists edition 44 but lacks its progressive zip. */
    private static String portalWithoutZip() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] json = "{\"edicoes\":[{\"cd_edicao\":44,\"dt_edicao\":\"2026-12-17\",\"checksum_progressivo\":\"\",\"qt_paginas\":1,\"width_edicao\":540,\"height_edicao\":800}]}".getBytes("UTF-8");
            // Only the JSON request gets a body; any other request, including the one for the zip,
            // gets a 404 with no content.
            boolean isJson = exchange.getRequestURI().getQuery().contains("requestType=json");
            exchange.sendResponseHeaders(isJson ? 200 : 404, isJson ? json.length : -1);
            if (isJson) exchange.getResponseBody().write(json);
            exchange.close();
        });
        server.start();
        // The returned address carries the api path and app parameter, the same form this test
        // sets for fivepress.api.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api?app=fivepress";
    }

    @Test
    public void failuresShowTheirMessageAndLeaveStoredDataAsItWas() throws Exception {
        // Edition 7 is unknown to the default portal, which yields code 4 and no viewer.
        assertNull(openEdition("7"));
        assertEquals(new ExceptionSDK(4).getMessage(), ShadowToast.getTextOfLatestToast());

        String api = ApplicationFivepress.getProperty("fivepress.api");
        setPreference("fivepress.api", otherPortal(folder.newFolder("portal")) + "/api?app=fivepress");
        assertNull(openEdition("43"));
        assertEquals(new ExceptionSDK(5).getMessage(), ShadowToast.getTextOfLatestToast());

        setPreference("fivepress.api", portalWithoutZip());
        assertNull(openEdition("44"));
        assertEquals(new ExceptionSDK(3).getMessage(), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(app.getFilesDir(), "44").exists());

        // The menu address answers with something that is not edition data, which gives code 1.
        setPreference("fivepress.api", ApplicationFivepress.getProperty("fivepress.menuUrl"));
        assertNull(openEdition("42"));
        assertEquals(new ExceptionSDK(1).getMessage(), ShadowToast.getTextOfLatestToast());

        setPreference("fivepress.api", api);
        openEdition("42");
        // The trigger makes every insert into edown abort, so the part insert fails.
        execute("create trigger no_parts before insert on edown begin select raise(abort, 'no parts'); end");
        EdcaoBean edition = new EdcaoBean();
        edition.setCd_edcao(42);
        edition.setQt_edcao_pagin(2);
        edition.getEdowns().add(new HashMap<String, String>());
        try {
            new EdcaoDAO(main).insert(edition);
            fail();
        } catch (ExceptionSDK expected) {
        }
        // The stored 4-page row and its three stred rows are unchanged, so the insert's earlier
        // writes were undone along with the failed one.
        assertEquals(1, count("select * from edcao where cd_edcao = ? and qt_edcao_pagin = ?", 42, 4));
        assertEquals(3, count("select * from stred where cd_edcao = ?", 42));
    }
}
