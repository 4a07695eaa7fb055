/*
 * Holds one frame row as mapped by AppDatabaseHelper.getFrames, which sets its ids, name, path and
 * type from the frames table by column position.
 */
package app.data;

import java.io.Serializable;

public class FrameItem2 implements Serializable {

    Integer multiAppsId;
    Integer frameId;

    String frameName;
    String framePath;

    /**
     * The frame category number that getFrames filtered on. It can be set, but there is no getter
     * for it.
     */
    Integer frameType;

    public FrameItem2() {
    }

    public String getFrameName() {
        return frameName;
    }

    public String getFramePath() {
        return framePath;
    }

    public Integer getFrameId() {
        return frameId;
    }

    public void setFrameName(String frameName) {
        this.frameName = frameName;
    }

    public void setFramePath(String framePath) {
        this.framePath = framePath;
    }

    public void setFrameType(Integer frameType) {
        this.frameType = frameType;
    }

    public void setFrameId(Integer frameId) {
        this.frameId = frameId;
    }

    public void setMultiAppsId(Integer multiAppsId) {
        this.multiAppsId = multiAppsId;
    }

}
