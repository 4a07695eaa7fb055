/*
 * Holds an optional string value, null until set, plus a flag that starts false and has no
 * accessor.
 */
package app.data;

import java.io.Serializable;

public class StringHolder implements Serializable {

    String value;

    boolean flag = false;


    public StringHolder() {
        value = null;
        flag = false;

    }


    public String getValue() {
        return value;
    }


    public void setValue(String value) {
        this.value = value;
    }

}
