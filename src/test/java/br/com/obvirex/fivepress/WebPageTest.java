package br.com.obvirex.fivepress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;
import android.webkit.WebView;

import br.com.obvirex.sdk.WebViewFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebPageTest extends AppTest {

    @Test
    public void webPageScreenLoadsItsUrlFullScreenAndFollowsEveryLink() {
        WebViewFivepressActivity page = Robolectric.buildActivity(WebViewFivepressActivity.class, new Intent().putExtra("url", "http://127.0.0.1/noticia")).setup().get();
        WebView web = ((WebViewFragment) page.getRootFragment()).getWebView();
        assertEquals("http://127.0.0.1/noticia", shadowOf(web).getLastLoadedUrl());
        assertTrue((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ext://127.0.0.1/outra"));
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "edicao://?%7B%22cd_edicao%22%3A%2242%22%7D"));
    }
}
