/*
 * Value object for one drawer entry, filled once through the constructor and read through getters;
 * no field changes after construction.
 */
package br.com.obvirex.sdk;

/**
 * One entry of the navigation drawer.
 */
public class MenuDrawer {

    private String name;
    private String url;
    private String image;
    private String view;
    /**
     * These three ints are stored as given, and nothing here checks their range.
     */
    private int bounce;
    private int offline;
    private int pages;

    /**
     * Arguments are stored in the order received, with no null checks.
     */
    public MenuDrawer(String name, String url, String image, String view, int bounce, int offline, int pages) {
        this.name = name;
        this.url = url;
        this.image = image;
        this.view = view;
        this.bounce = bounce;
        this.offline = offline;
        this.pages = pages;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getImage() {
        return image;
    }

    public String getView() {
        return view;
    }

    public int getBounce() {
        return bounce;
    }

    public int getOffline() {
        return offline;
    }

    public int getPages() {
        return pages;
    }
}
