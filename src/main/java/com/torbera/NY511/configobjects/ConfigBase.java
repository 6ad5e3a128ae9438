package com.torbera.NY511.configobjects;

import android.database.Cursor;

import com.torbera.NY511.configobjects.annotations.ConfigSection;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.exceptions.DatabaseNotFoundException;
import com.torbera.NY511.exceptions.InvalidDatabaseException;
import com.torbera.NY511.sqlite.SQLiteHelper;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.util.PyxisLog;

import java.io.Serializable;

/**
 * Base class for the configuration objects, contains all the data structures and
 * methods needed to get the data from the configuration database.
 */
public abstract class ConfigBase implements Serializable {

    public static final boolean runOnOldVersions = false;

    /**
     * Added to allow serialization.
     */
    private static final long serialVersionUID = -3609304827668721371L;

    /**
     * Stays null when the config database is missing or invalid; the constructor only logs those
     * cases.
     */
    protected SQLiteHelper sqliteHelper;

    protected final int id;
    private boolean valid;
    private String error;

    private String configSection = null;
    private String primaryKey = null;

    /**
     * Does not read the database. The object stays invalid with a "not populated" error until
     * populate() succeeds.
     */
    public ConfigBase(final int primarykeyValue) {
        try {
            sqliteHelper = SQLiteHelper.getInstance("PyxisConfig.db");
        } catch (DatabaseNotFoundException e) {
            PyxisLog.w("Pyxis", "Pyxis config database not found.");
        } catch (InvalidDatabaseException e) {
            PyxisLog.w("Pyxis", "Invalid sqlite database.");
        }

        this.id = primarykeyValue;
        this.valid = false;
        // toString() here runs the subclass override before the subclass fields are set, e.g.
        // Entity gives "Entity #5 (null)".
        this.error = AppController.getString(R.string.config_not_populated,this.toString());
    }

    public int getID() {return id;}

    /**
     * Retrieves the name of the table for the derived object.
     * We use ConfigSection annotation to reflect it.
     *
     * @return
     *  Configuration section name.
     */
    protected String getConfigSection(){

        // Cached on first use. The subclass must carry ConfigSection, or getAnnotation returns
        // null and this throws NullPointerException.
        if (this.configSection == null)
            this.configSection = this.getClass().getAnnotation(ConfigSection.class).name();

        return this.configSection;
    }

    /**
     * Retrieves the name of the primary key column for the table of the derived object.
     * We use ConfigSection annotation to reflect it.
     *
     * @return
     *  Primary key column name.
     */
    protected String getPrimaryKey(){

        if (this.primaryKey == null)
            this.primaryKey = this.getClass().getAnnotation(ConfigSection.class).primaryKey();

        return this.primaryKey;
    }

    /**
     * Retrieves data from the given table for this object.
     *
     * @param sectionName
     *  The name of the configuration section to retrieve data from. (table in sqlite database)
     *
     * @return
     *  A cursor pointing at the data for this object in the given section.
     */
    public Cursor getConfigData(String sectionName){

        Cursor configCursor = null;
        try{
            // returns the record or records
            configCursor = this.sqliteHelper.executeQuery(sectionName,null,this.getWhereClause(),null,null,null,null,null);
        }catch(Exception exc){
            PyxisLog.w("Pyxis", "Error retrieving configuration for section:" + sectionName);

        }

        return configCursor;

    }

    /**
     * Builds the SQL WHERE clause to be used on the select statements based on the primary key and the value.
     *
     * @return
     *  The WHERE clause for the select statement,can be null if not needed.
     */
    private String getWhereClause(){
        String whereClause = null;
        String primary = this.getPrimaryKey();

        if (null != primary && primary.length() > 0){
            // Example: key "EntityID" with id 12 gives "EntityID=12". A null or empty key gives no
            // WHERE, so every row in the section is returned.
            whereClause = primary + "=" + id;
        }

        return whereClause;
    }

    public boolean isValid(){return valid;}

    public String getError() {return error;}

    /**
	 * This must be implemented to populate members from the configCursor passed in
	 * @param configCursor configuration Cursor object.
	 */
    public abstract void populate(final Cursor configCursor) throws BadConfigException;

    /**
     * Only the id is compared; other must be an instance of this object's class or of a subclass
     * of it.
     */
    @Override
    public boolean equals(Object other) {
    	boolean areEqual = true;
    	if (this == other) {
    		areEqual = true;
    	} else if (other == null) {
    		areEqual = false;
    	} else if (!this.getClass().isAssignableFrom(other.getClass())) {
    		areEqual = false;
    	} else {
        	final ConfigBase otherConfig = (ConfigBase) other;
    		areEqual = (this.id == otherConfig.id);
    	}
    	
    	return areEqual;
    }

    /**
     * Populates the configuration object from the configuration database.
     */
    public void populate(){
        Cursor configCursor = null;

        if (null == sqliteHelper){
            this.valid = false;
            this.error = AppController.getString(R.string.error_populating_config, toString());
            PyxisLog.e("Pyxis", this.error);
            return;
        }

        // Locks the helper so populate calls that share it do not interleave their query and
        // cursor reads.
        synchronized (sqliteHelper){
            try{
                configCursor = this.getConfigData(this.getConfigSection());

                // Only the first row is used. An empty result marks the object invalid, with the
                // id in the error text.
                if (null != configCursor && configCursor.moveToFirst()){
                    this.populate(configCursor);
                    this.valid = true;
                    this.error = null;
                }else{
                    this.valid = false;
                    this.error = AppController.getString(R.string.missing_config_record, id);
                }
            }catch(BadConfigException exc){
                this.valid = false;
                this.error = AppController.getString(R.string.bad_config_version);
                PyxisLog.e("Pyxis", this.error);
            } catch(Exception exc){
                this.valid = false;
                this.error = AppController.getString(R.string.error_populating_config, toString());
                PyxisLog.e("Pyxis", "Error while populating config object", exc);

            }finally{
                // Closed on every path, so populate(Cursor) implementations must not keep the
                // cursor.
                if (null != configCursor){
                    configCursor.close();
                }
            }
        }
    }


    /**
     * Only null and "0" give false; any other text, including "" or "false", gives true.
     */
    public boolean getBoolean(final String val){
        boolean value = false;

        if (null != val && !val.equals("0")){
            value = true;
        }

        return value;
    }

    /**
     * Only the first character is kept; null gives '\0'.
     */
    public char getChar(String val){
        char value = '\0';
        if (null != val){
            value = val.charAt(0);
        }

        return value;
    }

    protected int getInt(String val){
        return getInt(val, 0);
    }

    /**
     * Null, empty or non-numeric text such as "12a" gives defaultVal.
     */
    public static int getInt(String val, int defaultVal){
        int value = defaultVal;
        if (null != val && val.length() >= 1){
            try{
                value = Integer.parseInt(val);
            }catch(NumberFormatException exc){
                // keep the default value
            }
        }

        return value;
    }

}
