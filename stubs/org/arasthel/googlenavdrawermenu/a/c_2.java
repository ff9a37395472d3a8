/*
 * Part of the GoogleNavDrawerMenu stand-in (no registry serves the library): one drawer entry, named
 * as the app's code names it. kind 0 is the header, 1 a section, 2 a promoted app (with its icon URL,
 * package and link), 3 and 4 a divider.
 */
package org.arasthel.googlenavdrawermenu.a;

public class c_2 {
    public final int id;
    public final int kind;
    public final String title;
    public final String subtitle;
    public final int iconRes;
    public final String bundleId;
    public final String targetUrl;
    /** A second line under the title (the header shows the signed-in user here). */
    public String h;

    public c_2(int id, int kind, String title, String subtitle, int iconRes) {
        this(id, kind, title, subtitle, iconRes, null, null);
    }

    public c_2(int id, int kind, String title, String subtitle, int iconRes, String bundleId,
            String targetUrl) {
        this.id = id;
        this.kind = kind;
        this.title = title;
        this.subtitle = subtitle;
        this.iconRes = iconRes;
        this.bundleId = bundleId;
        this.targetUrl = targetUrl;
    }

    boolean isDivider() {
        return kind == 3 || kind == 4;
    }
}
