/*
 * Loads every row of one configuration table into a list of typed config objects. The member
 * class's ConfigSection annotation names the table. populate() asks getConfigData for a cursor,
 * builds a member for each row through its int constructor, fills it from that same cursor and
 * hands it to the subclass's put. The query is chosen in this order: an overridden raw query, then
 * a join query, then a plain table query filtered by the primary key and configSelections.
 * Subclasses own the storage through CreateNewCollection, put, getItem, size and the iterator.
 */
package com.torbera.NY511.configobjects;

import android.database.Cursor;

import com.torbera.NY511.configobjects.annotations.ConfigSection;
import com.torbera.NY511.exceptions.DatabaseNotFoundException;
import com.torbera.NY511.exceptions.InvalidDatabaseException;
import com.torbera.NY511.sqlite.SQLiteHelper;
import com.torbera.NY511.util.PyxisLog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class ConfigCollection<T extends ConfigBase> implements Iterable<T>
{
    /**
     * Class of the members. It must carry a ConfigSection annotation and a public constructor
     * taking one int, since populate uses both.
     */
    Class<T>	memberType;
    /**
     * Key value and key column for the table's own filter; the filter is added only when both are
     * set, e.g. "EntityID" with 7 gives EntityID=7.
     */
    private Integer primaryID;
    private String primaryKey;
    /**
     * Extra column filters, set before populate(); each valid one adds a bound ? placeholder to
     * the WHERE clause.
     */
    public ArrayList<ConfigSelection> configSelections;
    /**
     * When this holds any entry, the query becomes a SELECT * with a join instead of the plain
     * table query.
     */
    public ArrayList<ConfigJoins> configJoins;

    /**
     * When non-empty, this query runs as-is with no arguments, so the key filter, selections,
     * joins and orderBy are all ignored.
     */
    public String overridenQuery = null;

    /**
     * Filled by getWhereClause with one value per valid selection, in the same order as their
     * placeholders.
     */
    private String[] selectionArgs;

    protected SQLiteHelper sqliteHelper = null;

    /**
     * Sort clause, used only by the plain-table query path and not by the join path.
     */
    protected String orderBy = null;

    /**
     * Shorthand for a collection with no sort order.
     */
    public ConfigCollection(Integer primaryID, String primaryKey, Class<T> configType) {
        ConfigCollection(primaryID, primaryKey, configType, null);
    }

    /**
     * @param Integer primaryID
     * @param String primaryKey
     * @param String orderBy
     */
    public ConfigCollection(Integer primaryID, String primaryKey, Class<T> configType, String orderBy) {
        ConfigCollection(primaryID, primaryKey, configType, orderBy);
    }
    /**
     * @param Integer primaryID
     * @param String primaryKey
     * @param String orderBy
     */
    private void ConfigCollection(Integer primaryID, String primaryKey, Class<T> configType, String orderBy) {
        // If the database cannot be opened, sqliteHelper stays null. The later query call then
        // throws inside getConfigData's try, which logs it and returns null, so populate adds
        // nothing.
        try {
            sqliteHelper = SQLiteHelper.getInstance("PyxisConfig.db");
        } catch (DatabaseNotFoundException e) {
            PyxisLog.w("Pyxis", "Pyxis config database not found.");
        } catch (InvalidDatabaseException e) {
            PyxisLog.w("Pyxis", "Invalid sqlite database.");
        }

        this.primaryID = primaryID;
        this.primaryKey = primaryKey;
        this.memberType = configType;
        this.orderBy = orderBy;
    }

    /**
     * Base for subclass iterators; nextIndex starts at 0, so iteration begins at the first stored
     * item.
     */
    public abstract class ConfigIterator implements Iterator<T> {
        protected int nextIndex = 0;

        @Override
        public abstract boolean hasNext();

        @Override
        public abstract T next();

        @Override
        public abstract void remove();
    }


    public abstract int size();
    /**
     * Called by populate with the cursor's row count before any put, so subclasses can size their
     * storage first.
     */
    public abstract void CreateNewCollection(int size);

    public abstract void put(T configData);

    public abstract T getItem(int index);

    public abstract ConfigIterator iterator();

    private Cursor getConfigData(String sectionName){
        Cursor configCursor = null;

        try{
            // overriden the main query
            if (null != this.overridenQuery && this.overridenQuery.length() > 0)
            {
                configCursor = this.sqliteHelper.executeRawQuery(this.overridenQuery, null);
            }
            // returns the joins based on the configJoins array
            else if (this.configJoins != null && this.configJoins.size() > 0)
            {
                // The result has the form SELECT * FROM EntityConfig, then the join, then WHERE
                // and the conditions when there are any.
                String query = "SELECT * FROM " + sectionName + " ";
                query += this.getJoinClause(sectionName);
                // getWhereClause runs here, before selectionArgs is read below, so the
                // arguments match the placeholders.
                String whereClause = this.getWhereClause();
                // WHERE is added only when the trimmed clause is non-empty, so a join with no
                // filters selects every joined row.
                if (whereClause.length() > 0)
                    query += " WHERE " + whereClause;

                configCursor = this.sqliteHelper.executeRawQuery(query, this.selectionArgs);
            }
            else
            {
                // returns the record or records
                configCursor = this.sqliteHelper.executeQuery(sectionName, null, this.getWhereClause(), this.selectionArgs, null, null, this.orderBy, null);
            }
        }
        catch(Exception exc)
        {
            // Errors leave the cursor null, and so an empty collection; the error is logged.
            PyxisLog.e("Pyxis", "Cannot read the config section " + sectionName, exc);
        }

        return configCursor;
    }

    /**
     * Builds the join clause from the last valid configured join.
     *
     * @param table
     *      Name of the first table to start with.  It is used for the column join.
     *
     * @return joins
     *      The string with the joins to execute.
     *
     */
    private String getJoinClause(String table)
    {
        String joins = null;

        if (this.configJoins != null && this.configJoins.size() > 0)
        {
            for (int counter=0; counter < this.configJoins.size(); counter++)
            {
                ConfigJoins current = this.configJoins.get(counter);

                if (current.isValid())
                {
                    // The same column name is used on both sides of ON, so the join column must be
                    // named alike in both tables.
                    joins = " "	+ current.getJoinType() + " "
                            + current.getTableToJoin()		+ " " + "ON " + current.getTableToJoin()
                            + "." + current.getColumnToJoin() + " = " + table + "." + current.getColumnToJoin();
                }
            }
        }
        return joins;
    }

    /**
     * Builds the selection (where) clause and collects its arguments.
     *
     * @return
     *  A string holding the selection (where) clause.
     */
    private String getWhereClause()
    {
        // Example: primaryKey "EntityID", primaryID 5 and one valid AND selection on Type = "3"
        // give "EntityID=5 AND Type = ?", with selectionArgs ["3"].
        String whereClause = "";

        if (null != primaryKey && primaryKey.length() > 0 && null != primaryID){
            whereClause = primaryKey + "=" + primaryID;
        }

        if (this.configSelections != null)
        {
            ArrayList<String> arguments = new ArrayList<String>();

            for (int counter=0; counter < this.configSelections.size(); counter++)
            {
                ConfigSelection current = this.configSelections.get(counter);

                if (current.isValid())
                {
                    // The first condition gets no AND/OR word, so a selection with no key filter
                    // yields just "Type = ?" after trimming.
                    if (whereClause != null && whereClause.length() > 0)
                    {
                        whereClause += " " + current.getConditional();
                    }

                    whereClause += " " + current.getColumn() + " " + current.getOperator() + " ?";
                    arguments.add(current.getValue());
                }

            }
            // selectionArgs is replaced only when at least one valid selection exists.
            if (arguments.size() > 0)
                selectionArgs = arguments.toArray(new String[arguments.size()]);

        }
        return whereClause.trim();
    }

    public void populate() throws BadConfigException
    {
        Cursor configCursor = null;

        // The table and key column come from the member class's annotation, not from the
        // collection.
        final ConfigSection configSection = memberType.getAnnotation(ConfigSection.class);

        try{
            configCursor = getConfigData(configSection.name());

            if (configCursor != null) {
                this.CreateNewCollection(configCursor.getCount());

                while(configCursor.moveToNext()) {
                    // The key column named by the annotation supplies the int passed to the
                    // member's constructor.
                    final int configIDIdx = configCursor.getColumnIndex(configSection.primaryKey());
                    final int iConfigID = configCursor.getInt(configIDIdx);
                    final Integer configID = new Integer(iConfigID);
                    final Object[] paramValues = new Object[]{configID};
                    final Class<?>[] constrParams = new Class[]{int.class};
                    final Constructor<T> m;

                    // A public (int) constructor is required. A member whose constructor also
                    // queries the database, such as Entity, does so once for each row.
                    m = memberType.getConstructor(constrParams);
                    final T configObj = (T) m.newInstance(paramValues);
                    // Fills the member from the current row through the abstract cursor overload.
                    configObj.populate(configCursor);
                    this.put(configObj);
                }
            }
        }
        catch (BadConfigException bce)
        {
            // Rethrown so that callers see the schema mismatch; members already put stay in the
            // collection.
            throw bce;
        }
        catch (Exception exc) {
            // Any other error stops the reading; members already added are kept.
            exc.printStackTrace();
        } finally{
            // The cursor is closed on every path, including the rethrow.
            if (configCursor != null){
                configCursor.close();
            }
        }
    }
}
