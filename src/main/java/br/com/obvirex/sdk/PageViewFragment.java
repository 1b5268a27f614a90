/*
 * Shows a swipeable series of web pages in a ViewPager. A PageViewInterface supplies the page
 * count, optional ready-made fragments, the page URLs and a callback when a page becomes visible.
 * onCreateView inflates the pager and installs the current interface through setPageView, which
 * builds a FragmentStatePagerAdapter over it, so setPageView needs the view to exist. A
 * page-change listener reports visible pages and moves focus into their web view, and a touch
 * listener refocuses the web view after each finger lift. getWebView resolves the current page's
 * web view, used for reloading and for the host activity's navigation buttons.
 */
package br.com.obvirex.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import br.com.obvirex.fivepress.fivepress3.R;

public class PageViewFragment extends BaseFragment  implements View.OnTouchListener {
    private ViewPager viewpager;

    /**
     * Default interface: one page, no ready fragment and an empty URL, so the pager shows a single
     * blank WebViewFragment until another interface is set.
     */
    private PageViewInterface pageView = new PageViewInterface() {

        @Override
        public WebViewFragment getItem(int position) {
            return null;
        }

        @Override
        public String buildUrlOfView(int position) {
            return "";
        }

        @Override
        public int size() {
            return 1;
        }

        @Override
        public void onFragmentVisible(BaseFragment fragment, int position) {

        }
    };

    public PageViewInterface getPageView() {
        return this.pageView;
    }

    /**
     * Rebuilds the adapter on every call. viewpager must already be set, which happens in
     * onCreateView.
     */
    public void setPageView(PageViewInterface pageView) {
        this.pageView = pageView;

		/* Chama Pager Adapter */
        viewpager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {

            @Override
            public Fragment getItem(int position) {

                // A fragment returned by the interface is used as is. Only when it returns null is
                // a new one built from buildUrlOfView.
                WebViewFragment w = getPageView().getItem(position);
                if (w == null) {
                    w = new WebViewFragment();
                    w.setUrl(getPageView().buildUrlOfView(position));

                    // The web view only exists once the fragment view has been created
                    if (w.getWebView() != null) {
                        w.getWebView().requestFocus(View.FOCUS_DOWN);
                    }
                }
                return w;
            }

            @Override
            public int getCount() {
                return getPageView().size();
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes the pager drop and recreate every page when the adapter
                // reports a change, instead of keeping the pages it already has.
                return PagerAdapter.POSITION_NONE;
            }
        });
    }

    public ViewPager getViewpager() {
        return viewpager;
    }

    public void setViewpager(ViewPager viewpager) {
        this.viewpager = viewpager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page_view, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        viewpager = (ViewPager) view.findViewById(R.id.viewPager);
        setPageView(pageView);

		/* OnPageChangeListener */
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Page that was current at the last idle state, compared there to detect a page
            // change.
            int positionBefore = 0;

            @Override
            public void onPageSelected(int position) {
                // instantiateItem returns the fragment the adapter holds for this position, or
                // creates it. The cast to WebViewFragment below fails for other page types, and
                // the catch then skips the focus request.
                BaseFragment w = (BaseFragment) getViewpager().getAdapter().instantiateItem(getViewpager(), position);

                getPageView().onFragmentVisible(w, position);
                try {

                    ((WebViewFragment) w).getWebView().requestFocus(View.FOCUS_DOWN);
                }catch (Exception e) {

                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if(state == ViewPager.SCROLL_STATE_IDLE) {
                    // When scrolling settles on a page different from the one at the previous idle
                    // state, that page is reported and focused again. onFragmentVisible can
                    // therefore run from both callbacks for one move.
                    if (positionBefore != getViewpager().getCurrentItem()) {
                        int position = getViewpager().getCurrentItem();
                        BaseFragment w = (BaseFragment) getViewpager().getAdapter().instantiateItem(getViewpager(), position);
                        getPageView().onFragmentVisible(w, position);
                        try {
                            ((WebViewFragment) w).getWebView().requestFocus(View.FOCUS_DOWN);
                        }catch (Exception e) {

                        }
                    }
                    positionBefore = getViewpager().getCurrentItem();

                    // Toasts "Fim" on settling at the last page. With size 5 that is position 4;
                    // with the default size of 1, it fires on every idle state on page 0.
                    if (getPageView().size() == (positionBefore + 1)) {
                        toast("Fim");
                    }
                }
            }
        });

        //Evento de Touch
        viewpager.setOnTouchListener(this);
        //Evento de Focus
        viewpager.setDescendantFocusability( ViewGroup.FOCUS_AFTER_DESCENDANTS );
        // Descendants get focus first and the pager itself takes none, so focus requests land on
        // the pages' web views.
        viewpager.setFocusableInTouchMode(false);
        viewpager.setFocusable(false);
        return view;
    }

    /**
     * Returns null when the pager has no adapter, when the current page is not a WebViewFragment,
     * or when that page's view has not been created yet.
     */
    public WebView getWebView() {
        WebView webView = null;
        try {
            WebViewFragment w = (WebViewFragment) getViewpager().getAdapter().instantiateItem(getViewpager(), getViewpager().getCurrentItem());
            webView = w.getWebView();
        }catch (Exception e) {

        }
        return webView;
    }

    @Override
    public void loadData() {
        // getWebView can return null, so this relies on the current page having a web view.
        getWebView().reload();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()){
            // Returning true for moves keeps them from reaching the pager's own onTouchEvent.
            // Other actions return false and pass on.
            case MotionEvent.ACTION_MOVE:
                return true;
            case MotionEvent.ACTION_UP:
                // After a finger lift, focus goes back to the current page's web view 1.5 s later,
                // if that page has one by then.
                Handler handlerFocusWeb = new Handler();
                handlerFocusWeb.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WebView webView = getWebView();
                        if (webView != null) webView.requestFocus();

                    }
                }, 1500);
                break;
        }
        return false;
    }

    /**
     * Contract installed through setPageView. size is the page count, and getItem may return null
     * to have a page built from buildUrlOfView. onFragmentVisible receives a page's fragment after
     * that page is selected.
     */
    public interface PageViewInterface {
        String buildUrlOfView(int position);

        WebViewFragment getItem(int position);

        int size();

        public void onFragmentVisible(BaseFragment fragment, int position);
    }
}
