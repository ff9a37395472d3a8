/*
 * Holds the text parts of one creative: id, title, body text, image URL and link URL. All start as
 * empty strings, so getters return non-null until a setter stores null. No field is checked or
 * linked to another.
 */
package b.a.e.m;

public class TextCreative {
    public String id = "";
    public String imageUrl = "";
    public String linkUrl = "";
    public String text = "";
    public String title = "";

    public TextCreative() {
    }

    public String getId() {
        return this.id;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getLinkUrl() {
        return this.linkUrl;
    }

    public String getText() {
        return this.text;
    }

    public String getTitle() {
        return this.title;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
