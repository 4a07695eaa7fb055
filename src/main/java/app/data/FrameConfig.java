package app.data;

import java.io.Serializable;

/**
 * Serializable frame settings; boxed Integer and Boolean fields stay null until set, so unboxing
 * getOrder() without a check can throw.
 */
public class FrameConfig implements Serializable {
    String path;
    String url;
    String label;
    String folder;
    Integer order;
    String token;
    Boolean enabled;


    public String getToken() {
        return token;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public Integer getOrder() {
        return order;
    }

    public String getFolder() {
        return folder;
    }

    public String getLabel() {
        return label;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
