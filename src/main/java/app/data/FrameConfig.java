/*
 * Plain Serializable data object filled through setters, whose getters return the stored
 * references unchanged. trending has a setter but no getter, and the fields have package access,
 * so other classes in app.data can read or write them without the accessors.
 */
package app.data;

import java.io.Serializable;

/**
 * One category of the category list; boxed Integer and Boolean fields stay null until set, so
 * unboxing getCategoryId() without a check can throw.
 */
public class FrameConfig implements Serializable {
    String fileName;
    String banner;
    String tag;
    String name;
    Integer categoryId;
    String encryptedPath;
    Boolean trending;


    public String getEncryptedPath() {
        return encryptedPath;
    }

    public String getBanner() {
        return banner;
    }

    public String getFileName() {
        return fileName;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public String getName() {
        return name;
    }

    public String getTag() {
        return tag;
    }

    public void setEncryptedPath(String encryptedPath) {
        this.encryptedPath = encryptedPath;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTrending(Boolean trending) {
        this.trending = trending;
    }
}
