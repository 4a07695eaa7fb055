/*
 * Serializable holder for one banner's thumbnail, link and title, filled through setters;
 * sortOrder can be set but has no getter in this class.
 */
package app.data;

import java.io.Serializable;

public class Banner implements Serializable {
    String thumbnail;
    String url;
    String title;
    Integer sortOrder;


    public String getThumbnail() {
        return thumbnail;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }
}
