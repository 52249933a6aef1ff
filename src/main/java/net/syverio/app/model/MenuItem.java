/*
 * Plain data holder for one menu row: a title, an icon resource id, an id that starts at -1 until
 * set_id assigns one, header and footer flags, and whether an arrow is shown. setHeader and
 * setFooter return the same object so they can be chained onto construction, and they only switch
 * their flag on; nothing here clears it.
 */
package net.syverio.app.model;

public class MenuItem {
    private int icon;
    private String title;
    private int _id;
    private boolean header;
    private boolean footer;
    private boolean showarrow;

    public MenuItem(String title, int icon) {
        this._id = -1;
        this.title = title;
        this.icon = icon;
        // The two-argument constructor shows the arrow by default.
        this.showarrow=true;
    }

    public MenuItem(String title, int icon,boolean showarrow) {
        this._id = -1;
        this.title = title;
        this.icon = icon;
        this.showarrow=showarrow;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public boolean isFooter() {
        return footer;
    }

    public boolean isHeader() {
        return header;
    }

    public boolean isShowarrow() {
        return showarrow;
    }

    public MenuItem setFooter() {
        this.footer = true;
        return this;
    }

    public MenuItem setHeader() {
        this.header = true;
        return this;
    }

    public void setShowarrow(boolean showarrow) {
        this.showarrow = showarrow;
    }
}
