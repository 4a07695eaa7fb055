package app.data;

import java.io.Serializable;

/**
 * Serializable frame entry; position and selected are boxed and null by default, and selected can
 * be set but is not read here.
 */
public class FrameItem implements Serializable {
String title;
Integer position;
String thumbnailPath;
String note;
String subtitle;
String dateText;
Boolean selected;

    public String getNote() {
        return note;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public String getDateText() {
        return dateText;
    }

    public Integer getPosition() {
        return position;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public void setDateText(String dateText) {
        this.dateText = dateText;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }
}
