package com.dalvifen.dictbox.model;

/**
 * A row of the dictionary title menu: its title, what it does (1 move to top, 2 up, 3 down,
 * 4 manage, 5 manager by language, 6 share) and the id of the dictionary it acts on.
 */
public class QuickNavItem {
    public String title;
    public int type;
    public String dictName;

    public QuickNavItem(String title, int type, String dictName) {
        this.title = title;
        this.type = type;
        this.dictName = dictName;
    }
}
