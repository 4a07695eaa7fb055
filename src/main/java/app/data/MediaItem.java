/*
 * Holds one media entry's display name, list index, content Uri and numeric id. Only the name and
 * the Uri can be read back.
 */
package app.data;

import android.net.Uri;

import java.io.Serializable;

public class MediaItem implements Serializable {

    String name;
    int index;

    Uri uri;
    Long id;

    public MediaItem() {
    }

    public String getName() {
        return name;
    }

    public Uri getUri() {
        return uri;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
}
