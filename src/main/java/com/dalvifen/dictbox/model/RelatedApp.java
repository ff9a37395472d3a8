package com.dalvifen.dictbox.model;

/** A related app as RelatedAppAdapter lists it: its title and the address of its image. */
public class RelatedApp {
    public String title;
    public String imageUrl;
}
