package app.data;

import java.io.Serializable;

/**
 * Serializable banner record; sortOrder can be set but has no getter here, and every field may be
 * null.
 */
public class Banner implements Serializable {
    String thumbnail;
    String description;
    String title;
    Integer sortOrder;


    public String getThumbnail() {
        return thumbnail;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }
}
