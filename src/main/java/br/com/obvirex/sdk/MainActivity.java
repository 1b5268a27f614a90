package br.com.obvirex.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.obvirex.fivepress.WebViewFivepressActivity;
import br.com.obvirex.fivepress.fivepress3.R;

import java.util.ArrayList;

public class MainActivity extends BaseActivity {

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Drawer entries. The adapter reads this list directly, so the row count and contents follow
     * it. onCreate replaces it with a new empty list.
     */
    private ArrayList<MenuDrawer> menus;

    /**
     * Fragment currently in the content frame; null until the first selection in onCreate shows a
     * fragment.
     */
    private BaseFragment activeFragment = null;

    public ArrayList<MenuDrawer> getMenus() {
        return menus;
    }

    /**
     * onCreate assigns a new list, so a list set before onCreate is replaced there.
     */
    public void setMenus(ArrayList<MenuDrawer> menus) {
        this.menus = menus;
    }

    @Override
    public BaseFragment getRootFragment() {
        return this.activeFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setFullScreen(false);
        setEnableActionBar(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        final FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        this.menus = new ArrayList<>();
        drawerList = (ListView) findViewById(R.id.menu_frame);
        // Hides the drawer's menu image when "jcnet" compares greater than or equal to the
        // lowercased package name, ignoring case, that is when the package name sorts at or before
        // "jcnet". For example, a name starting with "br." sorts before it, so the image is
        // hidden.
        if ("jcnet".compareToIgnoreCase(getApplicationContext().getPackageName().toLowerCase()) >= 0) {
            ImageView imageMenu = (ImageView) findViewById(R.id.image_menu);
            imageMenu.setVisibility(View.GONE);
        }

        //CONSTROI ADAPTADOR
        class CustomAdapter extends BaseAdapter {

            private Context l_context;

            private LayoutInflater l_Inflater;

            public CustomAdapter(Context context) {
                l_context = context;
                l_Inflater = LayoutInflater.from(context);
            }

            /**
             * Reads menus live on each call rather than from a copy taken when the adapter was
             * built.
             */
            public int getCount() {
                return menus.size();
            }

            public MenuDrawer getItem(int position) {
                return menus.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused and menu_drawer is inflated only for new rows. Because
                // of that, every field is reset below, since a recycled row still holds an earlier
                // entry's text.
                if (convertView == null) {
                    convertView = l_Inflater.inflate(R.layout.menu_drawer, null);
                }

                TextView t = (TextView) convertView.findViewById(R.id.list_menu_drawer);
                ImageView img = (ImageView) convertView.findViewById(R.id.list_menu_drawer_img);
                t.setText(menus.get(position).getName());
                // The entry's image is a drawable name looked up at runtime. getIdentifier returns
                // 0 when no such drawable exists, and the row then shows no image, also when it is
                // a recycled row that showed another entry's.
                int drawableResourceId = getResources().getIdentifier(menus.get(position).getImage(), "drawable", l_context.getPackageName());
                if (drawableResourceId > 0) {
                    img.setImageResource(drawableResourceId);
                } else {
                    img.setImageDrawable(null);
                }
                return convertView;
            }

        }
        CustomAdapter adapter = new CustomAdapter(this);

        drawerList.setAdapter(adapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is also the index into menus, since getItem maps rows to
                // entries one to one.
                setMenuSelected(position);
            }
        });

        // Ties the action bar home button to the drawer. The open and close overrides only call
        // through to the base behaviour.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open_drawer, R.string.close_drawer) {
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);

        // Back pops to the previous entry, whose fragment is then the active one again.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                activeFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
            }
        });

        // menus is empty at this point, so this first selection goes through buildMenu before
        // entry 0 is shown. The frame is still empty, so nothing goes on the back stack.
        setMenuSelected(0);
        ApplicationSDK.setIsAppOpen(true);
    }

    /**
     * Fills an empty menu list. Here it adds one "webview" entry named "Teste" with a fixed URL,
     * which setMenuSelected then shows when no other entries exist.
     */
    public void buildMenu(ArrayList<MenuDrawer> menus) {
        MenuDrawer menu = new MenuDrawer("Teste", "Http://www.google.com.br", "Home", "webview", 0, 0, 0);

        menus.add(menu);
    }

    /**
     * Configures a fragment from createFragmentMenu before it is committed. Only entries whose
     * view is "webview" (any case) get their URL set; a WebViewFragment created for any other view
     * string keeps its empty URL.
     */
    public void onClickMenu(BaseFragment fragment, int position) {
        if (menus.get(position).getView().toLowerCase().equals("webview")) {
            WebViewFragment w = (WebViewFragment) fragment;
            w.setUrl(menus.get(position).getUrl());
        }
    }

    /**
     * The view "pageview", in any case, picks PageViewFragment. Every other value, including
     * "webview", falls to WebViewFragment.
     */
    public BaseFragment createFragmentMenu(int position) {
        BaseFragment fragment = null;
        if (menus.get(position).getView().toLowerCase().equals("pageview")) {
            fragment = new PageViewFragment();
        } else {
            fragment = new WebViewFragment();
        }

        return fragment;
    }

    /**
     * Shows the entry at position. An empty list is filled first, and the size check then keeps an
     * empty result from being indexed. The drawer closes in every case, including when an activity
     * is started instead.
     */
    private void setMenuSelected(int position) {
        if (menus.isEmpty()) this.buildMenu(menus);
        BaseFragment fragment;
        if (menus.size() > 0) {
            String menuView = menus.get(position).getView();
            if (menuView.matches("^app://(.*)")) {
                //CHAMADA PARA TELAS DO APLICATIVO
                String clss = menuView.replace("app://", "");
                clss += "Activity";
                String packageName = "br.com.obvirex.fivepress";
                Class<?> c = null;
                try {
                    c = Class.forName(packageName + "." + clss);
                } catch (ClassNotFoundException e) {
                    toast(e.getMessage());
                }
                if (c != null) {
                    Intent i = new Intent(MainActivity.this, c);//RESPONSAVEL POR CHAMAR A ACTIVITY

                    startActivity(i);
                }
            } else {
                fragment = createFragmentMenu(position);
                // Set before the commit, which runs asynchronously, so getRootFragment returns the
                // new fragment at once.
                this.activeFragment = fragment;
                onClickMenu(fragment, position);
                // Insert the fragment by replacing any existing fragment
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.content_frame, fragment, "visible_fragment");
                // Each selection after the first goes on the back stack, so Back returns to the
                // previous entry and leaves the screen from the first.
                if (fragmentManager.findFragmentById(R.id.content_frame) != null) transaction.addToBackStack(null);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.commit();
                String title = menus.get(position).getName();
                getSupportActionBar().setTitle(title);
            }
        }

        drawerLayout.closeDrawer(findViewById(R.id.content_menu));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();

        // A launch from a push notification carries a "pushNotification" bundle. Its "url", when
        // present, opens in WebViewFivepressActivity on top of this screen; without the bundle or
        // the url, nothing extra starts.
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("pushNotification");
        if (bundle != null) {
            String url_push = bundle.getString("url");
            if (url_push != null) {
                Intent iWebView = new Intent(MainActivity.this, WebViewFivepressActivity.class);
                iWebView.putExtra("url", url_push);
                startActivity(iWebView);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Activate the navigation drawer toggle
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The base handling gets the item first. Next and previous are consumed even when the web view
     * cannot move, so they never fall through, while other items return false. Any fragment that
     * is not a PageViewFragment is cast to WebViewFragment.
     */
    @Override
    public boolean onClickActionBarMenu(MenuItem item, BaseFragment fragment) {
        if (super.onClickActionBarMenu(item, fragment)) {
            return true;
        }
        // A page-view entry moves the web view of its current page.
        WebView webView = fragment instanceof PageViewFragment ? ((PageViewFragment) fragment).getWebView() : ((WebViewFragment) fragment).getWebView();
        if (item.getItemId() == R.id.action_next) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
            return true;
        }
        if (item.getItemId() == R.id.action_previous) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
            return true;
        }
        return false;
    }

    @Override
    public void loadData() {
        // Delegates to the fragment in the frame. This needs a fragment selection to have
        // happened, which onCreate does for entry 0 unless that entry starts an activity.
        activeFragment.loadData();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // This method only turns the next and previous items visible; it never hides them. The
        // root fragment is first taken as a WebViewFragment. A failed cast or a missing web view
        // falls through to the PageViewFragment attempt, and a failure there leaves the menu as
        // the base class left it. Returning true keeps the menu shown.
        try {
            WebViewFragment fragment = (WebViewFragment) getRootFragment();
            if (fragment.getWebView().canGoForward()) {
                MenuItem menuItem = menu.findItem(R.id.action_next);
                menuItem.setVisible(true);
            }
            if (fragment.getWebView().canGoBack()) {
                MenuItem menuItem = menu.findItem(R.id.action_previous);
                menuItem.setVisible(true);
            }
        } catch (Exception e) {
            try {
                PageViewFragment fragment = (PageViewFragment) getRootFragment();
                if (fragment.getWebView().canGoForward()) {
                    MenuItem menuItem = menu.findItem(R.id.action_next);
                    menuItem.setVisible(true);
                }
                if (fragment.getWebView().canGoBack()) {
                    MenuItem menuItem = menu.findItem(R.id.action_previous);
                    menuItem.setVisible(true);
                }
            } catch (Exception e2) {
            }
        }
        return true;
    }
}
