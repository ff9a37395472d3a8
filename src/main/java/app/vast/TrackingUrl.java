/*
 * Holds one tracking URL with a numeric offset and a flag recording whether it has been tracked;
 * offset starts at -1000.0 and tracked at false until set.
 */
package app.vast;

import java.io.Serializable;

public class TrackingUrl implements Serializable {

    public String url = "";
    public Double offset = -1000.0;
    public boolean tracked= false;
    public static final long serialVersionUID = 13L;


    public TrackingUrl(String url){
        this.url= url;
    }

    public Double getOffset() {
        return offset;
    }

    public void setOffset(Double offset) {
        this.offset = offset;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTracked(boolean tracked) {
        this.tracked = tracked;
    }

    public String getUrl() {
        return url;
    }

    public boolean isTracked() {
        return tracked;
    }

}
