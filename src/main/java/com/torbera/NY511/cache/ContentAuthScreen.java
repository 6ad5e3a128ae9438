/*
 * Pairs a screen identifier, fixed at construction, with a last-modified date that can be replaced
 * later; the class is serializable so instances can be written out and read back.
 */
package com.torbera.NY511.cache;

import java.io.Serializable;
import java.util.Date;

public class ContentAuthScreen implements Serializable{

    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -959999180421909461L;
    private int screenID;
    private Date lastModifiedDate;
    
    
    public ContentAuthScreen(int screenID, Date lastModifiedDate) {
        this.screenID = screenID;
        // The caller's Date object is stored as is, so later changes to it show through here.
        this.lastModifiedDate = lastModifiedDate;
    }
    
    /**
     * @return the screenID
     */
    public int getScreenID() {
        return screenID;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }
    
}
