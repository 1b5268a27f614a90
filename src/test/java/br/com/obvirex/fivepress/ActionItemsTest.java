/*
 * Checks which action bar items each screen shows and what selecting them does. On the main
 * screen, previous and next follow the WebView's history and refresh reloads. Close and home
 * finish a screen, and the edition viewer hides its action bar after a delay.
 */
package br.com.obvirex.fivepress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;

import br.com.obvirex.fivepress.fivepress3.R;
import br.com.obvirex.sdk.WebViewFragment;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class ActionItemsTest extends AppTest {

    @Test
    public void nextAndPreviousFollowTheWebViewAndRefreshReloadsTheEntry() {
        PrincipalActivity main = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
        WebView web = ((WebViewFragment) main.getRootFragment()).getWebView();
        // The menu is rebuilt after each step because item visibility is decided when the menu is
        // built and prepared.
        Menu menu = optionsMenu(main);
        assertFalse(menu.findItem(R.id.action_previous).isVisible());
        assertFalse(menu.findItem(R.id.action_next).isVisible());

        // the page follows a link: the web engine's history grows
        shadowOf(web).pushEntryToHistory("http://127.0.0.1/capa");
        web.loadUrl("http://127.0.0.1/outra");
        shadowOf(web).pushEntryToHistory("http://127.0.0.1/outra");
        menu = optionsMenu(main);
        assertTrue(menu.findItem(R.id.action_previous).isVisible());
        assertFalse(menu.findItem(R.id.action_next).isVisible());
        // Selecting previous goes back once, after which the WebView can go forward, so next
        // becomes visible.
        assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.action_previous)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        menu = optionsMenu(main);
        assertTrue(menu.findItem(R.id.action_next).isVisible());
        assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.action_next)));
        assertEquals(1, shadowOf(web).getGoForwardInvocations());

        assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.action_refresh)));
        // Refresh loads the first history entry's address, not the page reached by going forward.
        assertEquals("http://127.0.0.1/capa", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void webPageShowsCloseAndTheViewerHidesRefreshAndLeavesOnHome() {
        WebViewFivepressActivity page = Robolectric.buildActivity(WebViewFivepressActivity.class, new Intent().putExtra("url", "http://127.0.0.1/noticia")).setup().get();
        Menu menu = optionsMenu(page);
        assertTrue(menu.findItem(R.id.action_close).isVisible());
        assertTrue(page.onOptionsItemSelected(menu.findItem(R.id.action_close)));
        assertTrue(page.isFinishing());

        // The extras name the edition, its page count and its width, the same three values the
        // main screen puts in the viewer's intent.
        Intent edition = new Intent().putExtra("cd_edcao", 42).putExtra("qt_edcao_pagin", 4).putExtra("vl_edcao_width", 540);
        FlipPageActivity viewer = Robolectric.buildActivity(FlipPageActivity.class, edition).setup().get();
        assertFalse(optionsMenu(viewer).findItem(R.id.action_refresh).isVisible());
        assertTrue(viewer.getSupportActionBar().isShowing());
        // Advancing the main looper by 2.5 seconds runs the delayed step that hides the action
        // bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertFalse(viewer.getSupportActionBar().isShowing());
        // Home is handled by the base activity's onClickActionBarMenu, which finishes the screen.
        assertTrue(viewer.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(viewer.isFinishing());
    }
}
