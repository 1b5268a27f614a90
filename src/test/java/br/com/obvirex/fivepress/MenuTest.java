package br.com.obvirex.fivepress;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.obvirex.fivepress.fivepress3.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

public class MenuTest extends AppTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String menu() throws Exception {
        StringBuilder rows = new StringBuilder();
        Cursor cursor = ApplicationFivepress.getDataBase().query("select ds_menuj, ds_menuj_icone, ds_menuj_tipo from menuj order by id_menuj_ordem");
        while (cursor.moveToNext()) {
            rows.append(cursor.getString(0)).append('|').append(cursor.getString(1)).append('|').append(cursor.getString(2)).append('\n');
        }
        cursor.close();
        return rows.toString();
    }

    @Test
    public void firstStartStoresTheServerMenuInOrderAndTheDrawerListsIt() throws Exception {
        assertEquals("Capa|home|webview\nEsportes|esportes|webview\nEdição digital|edicao_digital|pageview\n", menu());

        PrincipalActivity main = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.menu_frame);
        assertEquals(3, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Capa", ((TextView) first.findViewById(R.id.list_menu_drawer)).getText().toString());
        ImageView icon = (ImageView) first.findViewById(R.id.list_menu_drawer_img);
        assertEquals(R.drawable.home, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void cachedMenuIsKeptWhenTheAnswerHasAnEmptyMenuOrABadBody() throws Exception {
        String before = menu();

        setPreference("fivepress.menuUrl", otherPortal(folder.getRoot()) + "/menu?app=fivepress");
        ApplicationFivepress.buildMenu();
        idle();
        assertEquals(before, menu());

        setPreference("fivepress.menuUrl", ApplicationFivepress.getProperty("fivepress.api") + "&requestType=json&cod=42");
        ApplicationFivepress.buildMenu();
        idle();
        assertEquals(before, menu());
    }
}
