/*
 * Exposes SQLite databases to Lua scripts as global objects. One registration puts an instance
 * over the sync database under "datastore", another puts one built with database creation enabled
 * under "propertystore", and deregistration sets both globals to nil. Every Lua-callable method
 * first reopens the helper if it is missing or closed, then reports through ReturnValues, so
 * scripts receive a flag or value plus an error message instead of a Java return. The key-value
 * methods build SQL over a single name/value table with created and updated timestamps, then hand
 * it to executeQuery or scalarQuery for execution and result reporting.
 */
package com.torbera.NY511.scripting;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteException;

import com.torbera.NY511.sqlite.SQLiteHelper;
import com.torbera.NY511.util.PyxisLog;

import se.krka.kahlua.integration.annotations.LuaClass;
import se.krka.kahlua.integration.annotations.LuaMethod;
import se.krka.kahlua.integration.expose.ReturnValues;
import se.krka.kahlua.vm.LuaState;

/**
 * Lua sees only the methods marked LuaMethod; each takes ReturnValues first, which Kahlua turns
 * into the Lua-side return values, and the database field is the only state changed between calls.
 */
@LuaClass
public class DatastoreScriptWrapper
{
	private static final String datastore = "datastore";
	private static final String propertystore = "propertystore";
	
	/**
	 * These names are formatted into every statement, so changing one changes the schema that
	 * setValue creates and the columns the other methods query, but not a table already on disk.
	 */
	private static final String tableName = "NameValueTable";
	private static final String keyColumn = "PropertyName";
	private static final String valueColumn = "PropertyValue";
	private static final String createdColumn = "CreatedDtm";
	private static final String updatedColumn = "UpdatedDtm";
	
	public static void registerSyncDatastore(LuaState s)
	{
		// Uses the one-argument constructor, so createDb is false for the sync store.
		s.getEnvironment().rawset(datastore, 
					new DatastoreScriptWrapper("PyxisData.db"));
	}
	
	public static void registerPropertyDatastore(LuaState s)
	{
		// Passes createDb true to SQLiteHelper.getInstance, unlike the sync store.
		s.getEnvironment().rawset(propertystore, 
					new DatastoreScriptWrapper("LocalPersistedDb.sqlite", true));
	}
	
	public static void deregisterDatastores(LuaState s)
	{
		// Only the Lua globals are cleared; no helper is closed here.
		s.getEnvironment().rawset(datastore, null);
		s.getEnvironment().rawset(propertystore, null);
	}
	
	private String sqlPath;
	private boolean createDb;
	private SQLiteHelper database;
	
	DatastoreScriptWrapper(String dbpath)
	{
		this(dbpath, false);
	}
	
	DatastoreScriptWrapper(String dbpath, boolean createDb)
	{
		sqlPath = dbpath;
		this.createDb = createDb;
		// Opens eagerly; if that fails, database stays null and the first script call tries again.
		getNewDatabaseInstance();
	}
	
	/**
	 * The field is cleared first so that, if getInstance throws, it stays null instead of keeping
	 * the previous instance; each method tries again on a null instance. The error is only logged.
	 */
	private void getNewDatabaseInstance()
	{
		database = null;
		try
		{
			database = SQLiteHelper.getInstance(sqlPath, createDb);
		}
		catch (Exception e)
		{
			String error = "Problem while getting the database file: " + sqlPath;
			PyxisLog.e("Pyxis", error, e);
		}
	}
	
	// doubles single quotes so the text can sit inside a quoted SQL literal
	private static String escapeSql(String text)
	{
		return text == null ? null : text.replace("'", "''");
	}
	
	@LuaMethod
	public void executeQuery(ReturnValues returnvals, String query) throws Exception
	{
		// Same reopen check as scalarQuery and setValue: a null or closed helper is fetched again
		// before use.
		if (database == null || ! database.isOpen())
		{
			getNewDatabaseInstance();
		}
		
		if (database != null && database.isOpen())
		{
			try
			{
				database.executeRawSQL(query, true);
				// Success pushes a single true; the SQLite failure branch pushes false and the
				// message, so Lua reads ok, err.
				returnvals.push(true);
			}
			catch (SQLiteException sqle)
			{
				returnvals.push(false, sqle.getMessage());
			}
			catch (Exception e)
			{
				// Anything other than SQLiteException propagates to the Lua caller instead of
				// becoming a false return.
				throw e;
			}
		}
		else
		{
			returnvals.push(false, "Could not open SQLite database.");
		}
	}
	
	@LuaMethod
	public void scalarQuery(ReturnValues returnvals, String query) throws Exception
	{
		if (database == null || ! database.isOpen())
		{
			getNewDatabaseInstance();
		}
		
		if (database != null && database.isOpen())
		{
			try
			{
				// Only the first column of the first row is read; further rows and columns are
				// ignored.
				SQLiteCursor cursor = (SQLiteCursor)database.executeRawQuery(query, null, true);
				
				if (cursor != null && cursor.moveToNext())
				{
					// Type checks run float, then long, then string; a NULL or blob value pushes a
					// single nil, and count(*) comes back through isLong as a long.
					if (cursor.isFloat(0))
					{
						returnvals.push(cursor.getFloat(0));
					}
					else if (cursor.isLong(0))
					{
						returnvals.push(cursor.getLong(0));
					}
					else if (cursor.isString(0))
					{
						returnvals.push(cursor.getString(0));
					}
					else
					{
						returnvals.push((Object[]) null);
					}
				}
				else
				{
					// No row at all yields nil plus a message that includes the query text.
					returnvals.push(null, "query failed: " + query);
				}
				cursor.close();
			}
			catch (SQLiteException sqle)
			{
				returnvals.push(null, sqle.getMessage());
			}
			catch (Exception e)
			{
				throw e;
			}
		}
		else
		{
			returnvals.push(null, "Could not open SQLite database.");
		}
		
	}
	
	@LuaMethod
	public void setValue(ReturnValues returnvals, String key, Object theValue) throws Exception
	{
		if (database == null || ! database.isOpen())
		{
			getNewDatabaseInstance();
		}
		
		if (database != null && database.isOpen())
		{
			try
			{
				// The value is stored as its toString text; a Lua number arrives as a Double, so 5
				// is stored as 5.0.
				String value = theValue.toString();
				// create the table if it doesn't exist
				String createQuery = String.format("CREATE TABLE IF NOT EXISTS %s (%s TEXT PRIMARY KEY, %s TEXT, %s TEXT CONSTRAINT default_create DEFAULT CURRENT_TIMESTAMP, %s TEXT CONSTRAINT default_update DEFAULT CURRENT_TIMESTAMP)", tableName, keyColumn, valueColumn, createdColumn, updatedColumn);
				// The table is created here and nowhere else, so getValue and the clear methods
				// rely on an earlier setValue having run against this database.
				database.executeRawSQL(createQuery);
				// does the key exist?
				String keyExistsQuery = String.format("SELECT count(*) from %s where %s='%s'", tableName, keyColumn, escapeSql(key));
				SQLiteCursor cursor = (SQLiteCursor)database.executeRawQuery(keyExistsQuery, null, true);
				if (cursor != null && cursor.moveToNext())
				{
					// The key column is the primary key, so the count is 0 or 1 and picks UPDATE
					// for 1, INSERT for 0.
					boolean keyExists = cursor.getLong(0) > 0;
					cursor.close();
					String storeQuery;
					if (keyExists)
					{
						// An update also refreshes UpdatedDtm; an insert leaves both timestamp
						// columns to their defaults.
						storeQuery = String.format("UPDATE %s set %s='%s', %s=CURRENT_TIMESTAMP where %s='%s'",
							tableName, valueColumn, escapeSql(value), updatedColumn, keyColumn, escapeSql(key));
					}
					else
					{
						storeQuery = String.format("INSERT INTO %s (%s, %s) VALUES ('%s','%s')",
								tableName, keyColumn, valueColumn, escapeSql(key), escapeSql(value));
					}
					// call on the executeQuery method to deal with the return
					this.executeQuery(returnvals, storeQuery);
				}
				else
				{
					// Reached when the count query returns no row; scripts get false and this
					// message.
					returnvals.push(false, "could not detect if key exists in the property store.");
					cursor.close();
				}
			}
			catch (SQLiteException sqle)
			{
				returnvals.push(false, sqle.getMessage());
			}
		}
		else
		{
			returnvals.push(false, "Could not open SQLite database.");
		}
	}
	
	@LuaMethod
	public void clearValue(ReturnValues returnvals, String key) throws Exception
	{
		// Deleting a key that is not present matches no rows, which SQLite does not treat as an
		// error, so executeQuery still pushes true.
		String clearQuery = String.format("DELETE FROM %s where %s='%s'", tableName, keyColumn, escapeSql(key));
		this.executeQuery(returnvals, clearQuery);
	}
	
	@LuaMethod
	public void clearAllValues(ReturnValues returnvals) throws Exception
	{
		String clearQuery = String.format("DELETE FROM %s", tableName);
		this.executeQuery(returnvals, clearQuery);
	}
	
	@LuaMethod
	public void getValue(ReturnValues returnvals, String key) throws Exception
	{
		String getQuery = String.format("SELECT %s from %s where %s='%s'",
				valueColumn, tableName, keyColumn, escapeSql(key));
		// The value column has TEXT affinity, so a stored value normally returns as a string; a
		// missing key returns nil plus the query-failed message.
		this.scalarQuery(returnvals, getQuery);
	}
}
