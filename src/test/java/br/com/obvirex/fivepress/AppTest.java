package br.com.obvirex.fivepress;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;

import br.com.obvirex.sdk.utils.DownloaderIntentService;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.URI;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.sun.net.httpserver.HttpServer;

import portal.PortalStub;

/**
 * Starts the portal stand-in once, then a fresh ApplicationFivepress for each test: the app's
 * static state (its database helper, the viewer's page pool, the download queue count) is
 * cleared first, since one process here runs many tests. AsyncTasks run on the calling thread,
 * and their results arrive when the main looper idles.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTest {

    protected ApplicationFivepress app;

    @BeforeClass
    public static void startPortal() throws Exception {
        try {
            PortalStub.start(new File("stubs/data"), URI.create(PortalStub.settings().getProperty("fivepress.api")).getPort());
        } catch (BindException alreadyRunning) {
            // started by an earlier test class in this run
        }
    }

    @Before
    public void startApplication() throws Exception {
        clear(ApplicationFivepress.class, "db");
        clear(FlipPageActivity.class, "webviewFragment");
        Field queue = DownloaderIntentService.class.getDeclaredField("sizeQueue");
        queue.setAccessible(true);
        queue.setInt(null, 0);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = (ApplicationFivepress) RuntimeEnvironment.getApplication();
        idle();
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static int count(String sql, Object... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) args[i] = String.valueOf(values[i]);
        Cursor cursor = ApplicationFivepress.getDataBase().getReadableDatabase().rawQuery(sql, args);
        int rows = cursor.getCount();
        cursor.close();
        return rows;
    }

    protected static void execute(String sql, Object... values) {
        ApplicationFivepress.getDataBase().getWritableDatabase().execSQL(sql, values);
    }

    /** The options menu as the activity builds and prepares it. */
    protected static Menu optionsMenu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    protected void setPreference(String name, String value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(name, value).commit();
    }

    /**
     * A second stand-in, on a free port, whose data has an empty menu and an edition (43) whose
     * metadata lacks its date. Returns its address.
     */
    protected static String otherPortal(File folder) throws Exception {
        File edition = new File(folder, "edicoes/43");
        edition.mkdirs();
        Files.write(new File(folder, "menu.txt").toPath(), new byte[0]);
        Files.write(new File(edition, "ed000043pg0001.html").toPath(), "<html><body>43</body></html>".getBytes("UTF-8"));
        Files.write(new File(edition, "edicao.properties").toPath(), "width_edicao=540\nheight_edicao=800\npaginas_por_parte=1\npaginas_progressivo=1\n".getBytes("UTF-8"));
        HttpServer server = PortalStub.start(folder, 0);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
