/*
 * Holds one sticker's ids, image name and image path, each filled by its own setter after the
 * no-argument constructor. getName and getFileName both return the same image-name field, so the
 * label and the local file name can never differ.
 */
package app.data;

import java.io.Serializable;

/**
 * One row of sticker_master. The image name is both the local file name and the label.
 */
public class StickerItem implements Serializable {

    int stickerId;
    int stickerAppId;

    String stickerImageName;
    String stickerImagePath;

    public StickerItem() {
    }

    /**
     * Returns the image path as stored, with nothing added to it or decoded; it is null until
     * setStickerImagePath is called.
     */
    public String getUrl() {
        return stickerImagePath;
    }

    public String getName() {
        return stickerImageName;
    }

    public String getFileName() {
        return stickerImageName;
    }

    public void setStickerId(int stickerId) {
        this.stickerId = stickerId;
    }

    public void setStickerAppId(int stickerAppId) {
        this.stickerAppId = stickerAppId;
    }

    public void setStickerImageName(String stickerImageName) {
        this.stickerImageName = stickerImageName;
    }

    public void setStickerImagePath(String stickerImagePath) {
        this.stickerImagePath = stickerImagePath;
    }
}
