/*
 * Holds one row of the EntityConfig table, keyed by EntityID: display and plural names, column and
 * table names, two flags, an image resource ID and parent and child entity IDs. The constructor
 * stores the ID and at once runs the inherited populate(), which queries the row and calls the
 * cursor overload here to fill the fields. isValid and getError then report the outcome. Only the
 * image's ID is stored, and the image itself is looked up through the DBConfig singleton when it
 * is asked for.
 */
package com.torbera.NY511.configobjects;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.annotations.ConfigSection;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

/**
 * Object representation of an Entity row in the database.
 */
@ConfigSection(name = "EntityConfig", primaryKey = "EntityID")
public class Entity extends ConfigBase {

    /**
	 * Added to allow serialization.
	 */
    private static final long serialVersionUID = 7089783952310460888L;

    /**
     * Column names read by populate. Values are looked up by name, so the column order in the
     * table does not matter.
     */
    private final static String entityIDName = "EntityID";
    private final static String displayNameName = "DisplayName";
    private final static String batchDownloadName = "BatchDownload";
    private final static String primaryColumnName = "PrimaryColumn";
    private final static String nameColumnName = "NameColumn";
    private final static String isCalendarName = "IsCalendar";
    private final static String clientImageIDName = "ClientImageID";
    private final static String pluralEntityNameName = "PluralEntityName";
    private final static String tableNameName = "TableName";
    private final static String parentEntityIDName = "ParentEntityID";
    private final static String childEntityIDName = "ChildEntityID";

    private String displayName;
    private String pluralEntityName;
    /**
     * Both flags are converted by getBoolean: null or "0" becomes false, and any other text, such
     * as "1", becomes true.
     */
    private boolean batchDownload;
    private boolean isCalendar;
    private int clientImageID;
    private String primaryColumn;
    private String nameColumn;
    private String tableName;
    private int parentEntityID;
    private int childEntityID;

    /**
     * No further call is needed after construction. If the database or the row is missing, the
     * object is left invalid with an error message instead of throwing.
     */
    public Entity(int entityID) {
        super(entityID);

        this.populate();
    }

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public String getPluralEntityName() { return pluralEntityName; }
    public void setPluralEntityName(String pluralEntityName) { this.pluralEntityName = pluralEntityName; }

    public String getPrimaryColumn() { return primaryColumn; }
    public void setPrimaryColumn(String primaryColumn) { this.primaryColumn = primaryColumn; }

    public String getNameColumn() { return nameColumn; }
    public void setNameColumn(String nameColumn) { this.nameColumn = nameColumn; }

    public boolean IsCalendar() { return isCalendar; }
    public void setIsCalendar(boolean isCalendar) { this.isCalendar = isCalendar; }

    public boolean isBatchDownload() { return batchDownload; }
    public void setBatchDownload(boolean batchDownload) { this.batchDownload = batchDownload; }

    /**
     * Fetches the raw image bytes by ID on each call; nothing is kept in this object.
     */
    public byte[] getClientImage()
    {
        DBConfig dbs = DBConfig.getInstance();
        return dbs.getResourceByID(this.clientImageID);
    }

    /**
     * Uses DBConfig's cached image lookup rather than the byte lookup above.
     */
    public Bitmap getClientImageBitmap()
    {
        DBConfig dbs = DBConfig.getInstance();
        return dbs.getCachedImageResource(this.clientImageID);
    }

    public void setClientImageID(int clientImageID) { this.clientImageID = clientImageID; }

    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }

    public void setParentEntityID(int parentEntityID) { this.parentEntityID = parentEntityID; }

    public int getParentEntityID() { return this.parentEntityID; }

    public void setChildEntityID(int childEntityID) { this.childEntityID = childEntityID; }

    public int getChildEntityID() { return this.childEntityID; }

    @Override
    public String toString() {
        // ConfigBase's constructor calls this before populate runs, so the not-populated message
        // reads, e.g., "Entity #5 (null)".
        return  String.format("Entity #%d (%s)", getID(), getDisplayName());
    }

    @Override
    public void populate(Cursor configCursor) throws BadConfigException {
        // Only the column count is checked, not the names, although ten columns are read below.
        if (configCursor.getColumnCount() < 8) {
            PyxisLog.e("Pyxis", "Bad config trying to populate the entity config");
            // Caught by ConfigBase.populate, which marks the entity invalid and sets the
            // bad-version message.
            throw new BadConfigException("Entity with fewer than 8 columns");
        }

        this.setDisplayName(Utilities.getColumnStringValue(configCursor, displayNameName));
        this.setBatchDownload(getBoolean(Utilities.getColumnStringValue(configCursor, batchDownloadName)));
        this.setPrimaryColumn(Utilities.getColumnStringValue(configCursor, primaryColumnName));
        this.setNameColumn(Utilities.getColumnStringValue(configCursor, nameColumnName));
        this.setIsCalendar(getBoolean(Utilities.getColumnStringValue(configCursor, isCalendarName)));
        this.setClientImageID(Utilities.getColumnIntValue(configCursor, clientImageIDName));
        this.setPluralEntityName(Utilities.getColumnStringValue(configCursor, pluralEntityNameName));
        this.setTableName(Utilities.getColumnStringValue(configCursor, tableNameName));
        this.setParentEntityID(Utilities.getColumnIntValue(configCursor, parentEntityIDName));
        this.setChildEntityID(Utilities.getColumnIntValue(configCursor, childEntityIDName));
    }
}
