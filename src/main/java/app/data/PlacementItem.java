/*
 * Pairs an ad placement name with its id, as read by AppDatabaseHelper.getPlacement; only the id
 * has a getter.
 */
package app.data;

import java.io.Serializable;

public class PlacementItem implements Serializable {

    String name;


    String id;

    public PlacementItem(){
    }


    public String getId() {
        return id;
    }


    public void setId(String id) {
        this.id = id;
    }


    public void setName(String name) {
        this.name = name;
    }
}
