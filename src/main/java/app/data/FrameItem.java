/*
 * Serializable data object built through setters, shaped like FrameConfig but keyed by packageId
 * and carrying a packageName; its getters return the stored references unchanged. The fields have
 * package access, so other app.data classes can read or write them directly.
 */
package app.data;

import java.io.Serializable;

/**
 * One package of the package list; packageId and trending are boxed and null by default, and
 * trending can be set but is not read here.
 */
public class FrameItem implements Serializable {
String encryptedPath;
Integer packageId;
String name;
String banner;
String fileName;
String packageName;
Boolean trending;

    public String getBanner() {
        return banner;
    }

    public String getFileName() {
        return fileName;
    }

    public String getEncryptedPath() {
        return encryptedPath;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Returns null until setPackageId is called, and unboxing that null to int throws.
     */
    public Integer getPackageId() {
        return packageId;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setEncryptedPath(String encryptedPath) {
        this.encryptedPath = encryptedPath;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPackageId(Integer packageId) {
        this.packageId = packageId;
    }

    public void setTrending(Boolean trending) {
        this.trending = trending;
    }
}
