package br.com.obvirex.fivepress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.obvirex.sdk.PageViewFragment;
import br.com.obvirex.sdk.WebViewFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LinkTest extends AppTest {

    private PrincipalActivity main;
    private WebView web;

    private boolean follow(String url) {
        // One main screen is kept per test, so several links can be followed on it.
        main = main != null ? main : Robolectric.buildActivity(PrincipalActivity.class).setup().get();
        web = ((WebViewFragment) main.getRootFragment()).getWebView();
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    @Test
    public void mainScreenRoutesEdicaoExtAndOtherLinks() {
        // The query is the URL-encoded JSON that carries the edition code.
        assertTrue(follow("edicao://?%7B%22cd_edicao%22%3A%2242%22%7D"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
        // Declining leaves no viewer started and no edition stored.
        assertEquals(0, count("select * from edcao"));

        assertTrue(follow("ext://127.0.0.1/noticia/1"));
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewFivepressActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1/noticia/1", page.getStringExtra("url"));

        // False lets the WebView load the link itself.
        assertFalse(follow("http://127.0.0.1/outra"));
    }

    @Test
    public void badEdicaoJsonWhatsappAndViewerLinksTakeTheirBranches() {
        follow("edicao://?sem-json");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A query that is not JSON fails to parse; the parser's message is shown and the loading
        // dialog is hidden.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("JSONObject"));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertFalse(loading.isShowing());

        assertTrue(follow("whatsapp://send?text=Ol%C3%A1%20leitor"));
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        // The text parameter reaches the send intent percent-decoded.
        assertEquals("Olá leitor", sent.getStringExtra(Intent.EXTRA_TEXT));
        // With activity checking on, no installed app takes the send intent, so starting it fails
        // and a toast explains why.
        shadowOf(app).checkActivities(true);
        assertTrue(follow("whatsapp://send?text=Ol%C3%A1"));
        assertEquals("Aplicativo Whatsapp não pode ser aberto", ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);

        Intent edition = new Intent().putExtra("cd_edcao", 42).putExtra("qt_edcao_pagin", 4).putExtra("vl_edcao_width", 540);
        FlipPageActivity viewer = Robolectric.buildActivity(FlipPageActivity.class, edition).setup().get();
        WebView page = ((PageViewFragment) viewer.getRootFragment()).getWebView();
        WebViewClient client = shadowOf(page).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(page, "ext://www.facebook.com/sharer.php?u=http://127.0.0.1/n"));
        // The viewer adds an m2w parameter ahead of u and passes the http address as the url
        // extra.
        assertEquals("http://www.facebook.com/sharer.php?m2w&u=http://127.0.0.1/n", shadowOf(viewer).getNextStartedActivity().getStringExtra("url"));
        // The viewer consumes other links without loading them or starting anything.
        assertTrue(client.shouldOverrideUrlLoading(page, "http://127.0.0.1/outra"));
        assertNull(shadowOf(viewer).getNextStartedActivity());
    }
}
