package com.torbera.NY511.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.datatable.DataTableCell;
import com.torbera.NY511.datatable.DataTableColumn;
import com.torbera.NY511.datatable.DataTableRow;
import com.torbera.NY511.exceptions.DatabaseNotFoundException;
import com.torbera.NY511.exceptions.InvalidDatabaseException;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

/**
 * This class acts as a container for simpler management of an underlying SQLite database.
 */
public class SQLiteHelper {

	// returned when an insert, update or delete fails
	public static final int FAILED_OPERATION = -1;

	// only put concrete instances of this in this hash map
	// do not put cursor into this list
	private static final HashMap<String, SQLiteHelper> mConnections = new HashMap<String, SQLiteHelper>();

	// fields
	private final SQLiteDatabase database;
	private final String databaseName;
	private final String databasePath;

	/**
	 * SQLite column type names
	 */
	public static final String TYPE_NULL = "NULL";
	public static final String TYPE_REAL = "REAL";
	public static final String TYPE_TEXT = "TEXT";
	public static final String TYPE_INTEGER = "INTEGER";
	public static final String TYPE_BLOB = "BLOB";

	/**
	 * Result of hasSchemaChanged; newSQL is set only when hasChanged is true and is null
	 * otherwise.
	 */
	public static class SchemaCheckResult {
		public boolean hasChanged;
		public String newSQL;
	}

	/**
	 * This method returns the already open instance for the given database if there is one, otherwise it creates a
	 * new one and returns it.
	 * 
	 * <b>NOTE:</b> This will only work to open a database file that starts with the SQLite header. Otherwise, will
	 * throw an InvalidDatabaseException to prevent corruption of considered 'unknown' databases.
	 * 
	 * @param name
	 *            The name of the database
	 * @return An instance of the SQLiteHelper
	 */
	public static synchronized SQLiteHelper getInstance(final String name)
		throws DatabaseNotFoundException, InvalidDatabaseException {
		return getInstance(name, false);
	}

	/**
	 * This method returns the already open instance for the given database if there is one, otherwise it creates a
	 * new one and returns it. If allowCreate is true, this will create the database if it does not yet exist to
	 * begin with.
	 * 
	 * <b>NOTE:</b> If allowCreate is false, this will only work to open a database file that starts with the SQLite
	 * header. Otherwise, will throw an InvalidDatabaseException to prevent corruption of considered 'unknown'
	 * databases.
	 * 
	 * @param name
	 *            The name of the database
	 * @param allowCreate
	 *            allow the creation of a new database if needed
	 * @return An instance of the SQLiteHelper
	 */
	public static synchronized SQLiteHelper getInstance(final String name, final boolean allowCreate)
		throws DatabaseNotFoundException, InvalidDatabaseException {
		// Instances are cached by name alone and are always opened under getOSDatabaseLocation.
		// allowCreate only takes effect on the first open of a name; later calls return the cached
		// instance as it was first opened.
		SQLiteHelper manager = mConnections.get(name);

		if (manager == null) {
			manager = new SQLiteHelper(name, SQLiteHelper.getOSDatabaseLocation(), allowCreate);
			mConnections.put(name, manager);
		}

		return manager;
	}

	/**
	 * This method removes and closes the database connection, if it was found in the hash.
	 * 
	 * @param name
	 *            the name of the database
	 */
	public static synchronized void releaseInstance(final String name) {
		// Removing before closing means the next getInstance for this name opens a fresh
		// connection instead of returning a closed one. Names that were never opened are ignored.
		final SQLiteHelper manager = mConnections.remove(name);

		if (null != manager) {
			manager.database.close();
		}
	}

	/**
	 * Constructor for the SQLiteHelper object.<br>
	 * <br>
	 * <b>NOTES:</b> The path that this considers should be OS-specific (/data/data/... should be pre-pended). If the
	 * database doesn't exist and may not be created, this will fail unless a packaged configuration can be built.
	 * 
	 * @param name
	 *            The name of the database to open (do not include path)
	 * @param path
	 *            The path of the database to open
	 * @param allowCreate
	 *            allow the database to be created
	 */
	private SQLiteHelper(final String name, final String path, final boolean allowCreate)
		throws DatabaseNotFoundException, InvalidDatabaseException {
		databaseName = name;
		databasePath = path;
		final String fullName = getDBPath();
		// NO_LOCALIZED_COLLATORS opens the database without Android's localized collator.
		int flags = SQLiteDatabase.NO_LOCALIZED_COLLATORS;

		if (allowCreate) {
			flags |= SQLiteDatabase.CREATE_IF_NECESSARY;
		} else {
			// Without creation rights, the file must already exist and start with the SQLite
			// header. A file with any other content is rejected rather than opened.
			try {
				SQLiteHelper.validateSqliteFile(fullName);
			} catch (final DatabaseNotFoundException dnfe) {
				// if we are building with a packaged configuration.
				if (DBConfig.packagedConfig) {
					// The packaged build logs its failures instead of throwing them, so the open
					// below still fails if no file was produced.
					buildPackagedConfigurationDatabase(name);
				} else {
					throw dnfe;
				}
			} catch (final InvalidDatabaseException idbe) {
				throw idbe;
			}
		}

		// Reached with a file that passed validation, a freshly built packaged file, or creation
		// allowed by the flag.
		database = SQLiteDatabase.openDatabase(fullName, null, flags);
	}

	/**
	 * Builds the database from the packaged configuration assets.
	 */
	private void buildPackagedConfigurationDatabase(final String dbName) {
		// The configuration ships as gzip data split into asset parts under "database". Every part
		// whose name contains PyxisConfig is appended to one temp file, and that file is then
		// inflated into PyxisConfig.db.
		PyxisLog.v("Pyxis", "Packaged Configuration: Starting build of DB from assets.");
		final Context ctx = AppController.getAppContext();
		final AssetManager assManager = ctx.getAssets();
		InputStream databaseInput;
		OutputStream databaseTempOutput;
		OutputStream databaseOutput;

		try {
			final String[] files = assManager.list("database");
			PyxisLog.v("Pyxis", String.format("Packaged Configuration: Found %d file parts.", files.length));
			databaseTempOutput = ctx.openFileOutput("tempPyxisConfig.db", Context.MODE_PRIVATE);

			final byte[] buffer = new byte[1024];
			int length;

			// Parts are joined in the order the asset list returns them, so that order must match
			// the order in which the data was split.
			for (int ii = 0; ii < files.length; ++ii) {
				if (files[ii].contains("PyxisConfig")) {
					databaseInput = assManager.open("database" + File.separator + files[ii]);

					try {
						while ((length = databaseInput.read(buffer)) > 0) {
							databaseTempOutput.write(buffer, 0, length);
							databaseTempOutput.flush();
						}
					} catch (final EOFException exception) {
						PyxisLog.w("Pyxis", "EOFException found, trying to recover.  Exception: "
								+ exception.getMessage());
					} finally {
						databaseInput.close();
					}
				}
			}

			// Closing the temp file before reading it back makes all appended parts visible to the
			// gzip reader below.
			databaseTempOutput.flush();
			databaseTempOutput.close();

			// now we have to unzip the temp file to create the actual configuration database.
			databaseInput = ctx.openFileInput("tempPyxisConfig.db");
			final GZIPInputStream zippedInput = new GZIPInputStream(databaseInput);
			databaseOutput = ctx.openFileOutput("PyxisConfig.db", Context.MODE_PRIVATE);

			while ((length = zippedInput.read(buffer)) > 0) {
				databaseOutput.write(buffer, 0, length);
				databaseOutput.flush();

			}

			databaseInput.close();
			databaseOutput.flush();
			databaseOutput.close();
			PyxisLog.v("Pyxis", "Packaged Configuration: Completed build of DB from assets.");
		} catch (final IOException ioex) {
			// Any IOException leaves the build incomplete. It is logged, not thrown, and the
			// configuration is expected to come from the server instead.
			PyxisLog.e("Pyxis", "Database unable to be built from install.  Will continue as configuration can be"
					+ " downloaded from server.  Exception: " + ioex.getMessage());
		}
	}

	/**
	 * This method returns true if the database is still open, otherwise, it returns false.
	 * 
	 * @return boolean: true if the database is open, otherwise false
	 */
	public synchronized boolean isOpen() {
		boolean result;
		result = database.isOpen();
		return result;
	}

	/**
	 * Begins a new transaction on the Database
	 */
	public synchronized void beginTransaction() {
		// Each begin must be matched by endTransaction. Changes commit only if
		// setTransactionSuccessful was called in between.
		database.beginTransaction();
	}

	/**
	 * Marks the current transaction as successful.
	 */
	public synchronized void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}

	/**
	 * Ends the current transaction. If the transaction was marked successful, its changes are committed, otherwise
	 * they are rolled back.
	 */
	public synchronized void endTransaction() {
		database.endTransaction();
	}

	/**
	 * Returns true if there is currently an in-progress transaction on this database
	 * 
	 * @return boolean: true if there is an in-progress transaction
	 */
	public synchronized boolean inTransaction() {
		boolean result = false;
		result = database.inTransaction();
		return result;
	}

	/**
	 * This method executes a query and returns the Cursor for that query, or null if the query failed.
	 * 
	 * @param table
	 *            The table name to compile the query against.
	 * 
	 * @param columns
	 *            A list of which columns to return. Passing null will return all columns, which is discouraged to
	 *            prevent reading data from storage that isn't going to be used.
	 * @param selection
	 *            A filter declaring which rows to return, formatted as an SQL WHERE clause (excluding the WHERE itself).
	 *            Passing null will return all rows for the given table.
	 * @param selectionArgs
	 *            You may include ?s in selection, which will be replaced by the values from selectionArgs, in order
	 *            that they appear in the selection. The values will be bound as Strings.
	 * @param groupBy
	 *            A filter declaring how to group rows, formatted as an SQL GROUP BY clause (excluding the GROUP BY
	 *            itself). Passing null will cause the rows to not be grouped.
	 * @param having
	 *            A filter declare which row groups to include in the cursor, if row grouping is being used, formatted as
	 *            an SQL HAVING clause (excluding the HAVING itself). Passing null will cause all row groups to be
	 *            included, and is required when row grouping is not being used.
	 * @param orderBy
	 *            How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY itself). Passing
	 *            null will use the default sort order, which may be unordered.
	 * @param limit
	 *            Limits the number of rows returned by the query, formatted as LIMIT clause. Passing null denotes no
	 *            LIMIT clause.
	 * @return A Cursor object, which is positioned before the first entry. Note that Cursors are not synchronized, see
	 *         the documentation for more details.
	 */
	public synchronized Cursor executeQuery(final String table, final String[] columns, final String selection,
		final String[] selectionArgs, final String groupBy, final String having, final String orderBy, final String limit) {
		Cursor result = null;

		try {
			// Any exception from the query, including bad SQL or an unknown table, is logged and
			// turned into a null return, so callers must check for null.
			result = database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		} catch (final Exception e) {
			PyxisLog.w("Pyxis", "Exception in executing DB Query, returning null\n" + e.getMessage());
		}

		return result;
	}

	/**
	 * This method executes a raw query and returns a Cursor for that query, or null if the query failed.
	 * 
	 * @param query
	 *            The query string to execute
	 * @param selectionArgs
	 *            values that replace the ?s in the query, bound as Strings
	 * @return a Cursor object, which is positioned before the first Entry. <i>Note</i> that Cursors are not
	 *         synchronized, see the documentation for more details.
	 */
	public synchronized Cursor executeRawQuery(final String query, final String[] selectionArgs) {
		Cursor result = null;

		try {
			result = executeRawQuery(query, selectionArgs, false);
		} catch (final Exception e) {
			// this wont occur as the exception is logged and swallowed.
		}

		return result;
	}

	/**
	 * This method executes a raw query and returns a Cursor for that query.
	 * 
	 * @param query
	 *            The query string to execute
	 * @param selectionArgs
	 *            values that replace the ?s in the query, bound as Strings
	 * @param throwException
	 *            specify whether you want the original exception to be thrown
	 * @return a Cursor object, which is positioned before the first Entry, or null if the query failed and no
	 *         exception is thrown. <i>Note</i> that Cursors are not synchronized, see the documentation for more
	 *         details.
	 * @throws Exception
	 */
	public synchronized Cursor executeRawQuery(final String query, final String[] selectionArgs,
		final boolean throwException) throws Exception {
		Cursor result = null;

		try {
			// A failure is always logged. It is rethrown only when throwException is true;
			// otherwise the result is null.
			result = database.rawQuery(query, selectionArgs);
		} catch (final Exception ex) {
			PyxisLog.w("Pyxis", ex);

			if (throwException) {
				throw ex;
			}
		}

		return result;
	}

	/**
	 * This method executes a single SQL statement that is not a select or any other SQL statement that returns data. If
	 * an SQL statement returns data then this method should not be used. This method can be used to make schema
	 * modifications such as: PRAMA table editting, altering, dropping. <br>
	 * 
	 * @param query
	 *            The SQL string to execute. (throws sql exception if sql is a query)
	 * @param throwException
	 *            boolean value denoting whether or not we are going to throw an exception
	 * @throws Exception
	 */
	public synchronized void executeRawSQL(final String query, final boolean throwException) throws Exception {
		try {
			// Same rule as executeRawQuery: always logged, rethrown only on request.
			database.execSQL(query);
		} catch (final Exception ex) {
			PyxisLog.w("Pyxis", ex);

			if (throwException) {
				throw ex;
			}
		}
	}

	/**
	 * This method executes a single SQL statement that is not a select or any other SQL statement that returns data. If
	 * an SQL statement returns data then this method should not be used. This method can be used to make schema
	 * modifications such as: PRAMA table editting, altering, dropping. <br>
	 * 
	 * @param query
	 *            The SQL string to execute. Failures are logged.
	 */
	public synchronized void executeRawSQL(final String query) {
		try {
			executeRawSQL(query, false);
		} catch (final Exception e) {
			// will never occur
		}
	}

	/**
	 * This method retrieves the names of all the columns in a given table.
	 * 
	 * @param tableName
	 *            The table to retrive the column names from.
	 * @return A string array of the column names.
	 */
	public synchronized String[] getColumnNames(final String tableName) {
		Cursor tableInfo = null;
		final String[] columns;

		try {
			// The name goes into the SQL text as given. An unknown table yields zero rows and so
			// an empty array.
			tableInfo = executeRawQuery("PRAGMA table_info (" + tableName + ")", null);

			columns = new String[tableInfo.getCount()];

			final int nameIndex = tableInfo.getColumnIndex("name");

			while (tableInfo.moveToNext()) {
				columns[tableInfo.getPosition()] = tableInfo.getString(nameIndex);
			}
		} finally {
			if (tableInfo != null) {
				tableInfo.close();
			}
		}

		return columns;
	}

	/**
	 * Retrieves the types associated with the given columns for the table, or all column types for the table, if the
	 * given column list is null.
	 * 
	 * @param tableName
	 *            the table for which to retrieve columns
	 * @param columns
	 *            the columns for which to retrieve data types, or use null to specify all columns.
	 * @return a list of types
	 */
	public synchronized String[] getColumnTypes(final String tableName, final String[] columns) {
		Cursor tableInfo = null;
		final String[] types;

		try {
			tableInfo = executeRawQuery("PRAGMA table_info (" + tableName + ")", null);

			final int nameIndex = tableInfo.getColumnIndex("name");
			final int typeIndex = tableInfo.getColumnIndex("type");

			// With a column list, the result lines up with that list, and names the table lacks
			// stay null. For example, columns {"b", "x"} on a table (a INTEGER, b TEXT) give
			// {"TEXT", null}. Without a list, types follow declaration order.
			if (columns != null) {
				types = new String[columns.length];
			} else {
				types = new String[tableInfo.getCount()];
			}

			while (tableInfo.moveToNext()) {
				final String type = tableInfo.getString(typeIndex);

				if (columns != null) {
					final String column = tableInfo.getString(nameIndex);
					final int idx = Utilities.indexOf(column, columns);

					if (idx > -1) {
						types[idx] = type;
					}
				} else {
					types[tableInfo.getPosition()] = type;
				}
			}
		} finally {
			if (tableInfo != null) {
				tableInfo.close();
			}
		}

		return types;
	}

	/**
	 * This method inserts a new record into the underlying database using Android's Database insert facility. It is
	 * faster and less error prone than constructing an SQL query manually. The values are how they should be inserted
	 * in Java (i.e. Date -> Long)
	 * 
	 * @param tableName
	 *            the name of the table to insert
	 * @param nullColumnHack
	 *            A hack utilized by Android. Can be a column for which null is a valid value (nullable, typically the
	 *            key), or can be null, which indicates that nothing is to be allowed to be null. (BUT COLUMNS SHOULD
	 *            NOT BE MADE NOT NULL - don't care about consistency at that scale!).
	 * @param initialValues
	 *            the ContentValues object specifying the properties to insert.
	 * @param onConflictAlgorithm
	 *            the conflict algorithm to use for the insert
	 * @return the newly inserted row identifier (primary key) for the newly inserted row or -1 if there was an error.
	 */
	public synchronized long insert(final String tableName, final String nullColumnHack, final ContentValues initialValues,
		final int onConflictAlgorithm) {
		long id;

		try {
			// insertWithOnConflict itself returns -1 on failure, which equals FAILED_OPERATION, so
			// callers compare against one value for both reported and thrown failures.
			id = database.insertWithOnConflict(tableName, nullColumnHack, initialValues, onConflictAlgorithm);
		} catch (final Exception ex) {
			id = FAILED_OPERATION;
			PyxisLog.e("Pyxis", ex);
		}

		return id;
	}

	/**
	 * This method deletes records from a given table and then returns the count of records deleted.
	 * 
	 * @param tableName
	 *            The name of the table to delete records from.
	 * @param whereClause
	 *            The where clause of records to delete, or null to indicate all records should be deleted.
	 * @param whereArgs
	 *            You may include ?s in the where clause, which will be replaced by the values from whereArgs, in order
	 *            that they appear in the clause. The values will be bound as Strings.
	 * @return the number of rows deleted or FAILED_OPERATION otherwise
	 */
	public synchronized int delete(final String tableName, final String whereClause, final String[] whereArgs) {
		int rowsDeleted;

		try {
			rowsDeleted = database.delete(tableName, whereClause, whereArgs);
		} catch (final Exception ex) {
			rowsDeleted = FAILED_OPERATION;
			PyxisLog.e("Pyxis", ex);
		}

		return rowsDeleted;
	}

	/**
	 * This method updates records in the database and returns the number of changed rows.
	 * 
	 * @param table
	 *            the table to update in
	 * @param values
	 *            a map from column names to new column values. null is a valid value that will be translated to NULL.
	 * @param whereClause
	 *            the optional WHERE clause to apply when updating. Passing null will update all rows.
	 * @param whereArgs
	 *            You may include ?s in the where clause, which will be replaced by the values from whereArgs. The
	 *            values will be bound as Strings.
	 * @param conflictAlgorithm
	 *            for updating
	 * @return the number of rows affected or FAILED_OPERATION otherwise
	 */
	public synchronized int update(final String table, final ContentValues values, final String whereClause,
		final String[] whereArgs, final int conflictAlgorithm) {
		int rows;

		try {
			rows = database.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
		} catch (final Exception ex) {
			rows = FAILED_OPERATION;
			PyxisLog.e("Pyxis", ex);
		}

		return rows;
	}

	/**
	 * Truncates (deletes the contents) of a specific table
	 */
	public synchronized void truncateTable(final String tableName) {
		// Unlike delete, this does not catch exceptions; they reach the caller.
		database.delete(tableName, null, null);
	}

	/**
	 * Executes the given create statement against the current database, if one was given.
	 * 
	 * @param createStatement
	 *            the create table statement to execute
	 */
	public synchronized void createTable(final String createStatement) {
		// A null or empty statement runs nothing. Failures of the create statement are logged, not
		// thrown.
		final String createSQL = createStatement;

		if (createSQL != null && createSQL.length() > 0) {
			executeRawSQL(createSQL);
		}
	}

	/**
	 * Drops the table with the given name, if it exists
	 * 
	 * @param databaseAlias
	 *            the alias of the attached database holding the table, or null or empty for the current database
	 * @param dropTableName
	 *            The name of the table to drop
	 */
	public synchronized void dropTable(final String databaseAlias, final String dropTableName) {
		String dropTableSQL = "DROP TABLE IF EXISTS ";

		// A null or empty alias targets the main database. For example, alias "src" and table "T"
		// give "DROP TABLE IF EXISTS src.T".
		if (databaseAlias != null && databaseAlias.length() > 0) {
			dropTableSQL = dropTableSQL + databaseAlias + ".";
		}

		dropTableSQL = dropTableSQL + dropTableName;

		executeRawSQL(dropTableSQL);
	}

	/**
	 * This method iterates over the cursor records provided and inserts each of them into the table specified.
	 * 
	 * @param tableName
	 *            The name of the table to insert into
	 * @param records
	 *            The records to insert
	 */
	public synchronized void insertConfigTable(final String tableName, final Cursor records) {
		// we want to limit the number of ContentValues objects we create
		final ContentValues values = new ContentValues(records.getColumnCount());

		// Rows are inserted one by one with no transaction of their own. insert reports failure
		// through its return value, so a failing row does not stop the loop.
		while (records.moveToNext()) {
			DatabaseUtils.cursorRowToContentValues(records, values);
			database.insert(tableName, null, values);
		}
	}

	/**
	 * This method does a complete copy of all records from a table of an attached database into a table of the
	 * default database.
	 * 
	 * @param currentTableName
	 *            The name of the source table in the attached database
	 * @param newTableName
	 *            The name of the destination table
	 * @param databaseName
	 *            the alias of the attached database
	 */
	public synchronized void copyAllTableRecords(final String currentTableName, final String newTableName,
		final String databaseName) {
		// SELECT * copies by position, so both tables need the same number of columns in the same
		// order. Exceptions reach the caller. For example, ("T", "T_new", "src") gives "INSERT
		// INTO T_new SELECT * FROM src.T".
		final String replaceSQL = String.format("INSERT INTO %s SELECT * FROM %s.%s", newTableName, databaseName,
			currentTableName);
		database.execSQL(replaceSQL);
	}

	/**
	 * This method attaches a database from a file with the given alias.
	 * 
	 * @param fileName
	 *            The name of the database file to attach
	 * @param databaseAlias
	 *            The alias to give the database
	 */
	public synchronized void attachDatabase(final String fileName, final String databaseAlias) {
		// The file name sits inside single quotes, so it must not contain a quote itself. The
		// alias is what later calls pass as databaseAlias.
		final String attachSQL = String.format("ATTACH DATABASE '%s' AS %s", fileName, databaseAlias);
		executeRawSQL(attachSQL);
	}

	/**
	 * This method detaches the database with the given alias string.
	 * 
	 * @param databaseAlias
	 *            The alias of the database to detach.
	 */
	public synchronized void detachDatabase(final String databaseAlias) {
		final String detachSQL = String.format("DETACH DATABASE %s", databaseAlias);
		executeRawSQL(detachSQL);
	}

	/**
	 * This method renames a table within the current database
	 * 
	 * @param oldName
	 *            the old name of the table
	 * @param newName
	 *            the new name of the table
	 */
	public synchronized void renameTable(final String oldName, final String newName) {
		final String renameSQL = String.format("ALTER TABLE %s RENAME TO %s", oldName, newName);
		executeRawSQL(renameSQL);
	}

	/**
	 * This method iterates over the cursor records provided and inserts the values into the table specified if their
	 * section is not yet listed in the DateTime table, or updates them otherwise.
	 * 
	 * @param tableName
	 *            The name of the table for which to upsert records
	 * @param records
	 *            The records with which to perform upserts
	 */
	public synchronized void upsertTable(final String tableName, final Cursor records) {
		// we want to limit the number of ContentValues objects we create
		final ContentValues values = new ContentValues(records.getColumnCount());
		Cursor secRecords = null;

		try {
			while (records.moveToNext()) {
				// The same ContentValues is refilled for every row.
				DatabaseUtils.cursorRowToContentValues(records, values);

				// A row without a Section value becomes the text "null" through String.valueOf, so
				// it matches only a Section stored as that literal text.
				final String section = values.getAsString("Section");
				// sqlEscapeString quotes the value and doubles embedded quotes, so O'Neil becomes
				// 'O''Neil'.
				final String where = "Section=" + DatabaseUtils.sqlEscapeString(String.valueOf(section));

				// do we have this one?
				secRecords = database.query("DateTime", null, where, null, null, null, null, null);

				// Existence is checked in the DateTime table, not in tableName. When DateTime
				// lists the Section, the matching rows of tableName are updated; when it does not,
				// the row is inserted even if tableName already holds it.
				if (secRecords.getCount() > 0) {
					database.update(tableName, values, where, null);
				} else {
					database.insert(tableName, null, values);
				}

				// close this cursor as we open it above in a loop
				if (secRecords != null) {
					secRecords.close();
					secRecords = null;
				}
			}
		} finally {
			// Covers an exception thrown inside the loop before the per-row close.
			if (secRecords != null) {
				secRecords.close();
				secRecords = null;
			}
		}
	}

	/**
	 * Clean up and shutdown the manager
	 * 
	 */
	@Override
	public void finalize() {
		// Runs only when the collector reclaims the helper. Cached instances stay reachable
		// through mConnections until releaseInstance, so this is not the normal close path.
		if (database != null && database.isOpen()) {
			database.close();
		}
	}

	/**
	 * Returns the full path to the database.
	 * 
	 * @return the database path followed by the database name
	 */
	private String getDBPath() {
		final StringBuilder fullName = new StringBuilder();

		// For example, path "/data/data/pkg/files" and name "PyxisData.db" give
		// "/data/data/pkg/files/PyxisData.db". A null or empty path gives the name alone.
		if (databasePath != null && databasePath.length() > 0) {
			fullName.append(databasePath);

			if (!databasePath.endsWith(File.separator)) {
				fullName.append(File.separator);
			}
		}

		fullName.append(databaseName);

		return fullName.toString();
	}

	/**
	 * This method tests the specified database to see if it exists.
	 * 
	 * @return True if the database exists.
	 */
	public static final boolean exists(final String name) {
		boolean result = false;

		try {
			// Any failure, including a missing, empty or non-SQLite file, yields false rather than
			// an exception.
			SQLiteHelper.validateSqliteFile(new File(SQLiteHelper.getOSDatabaseLocation(), name));
			result = true;
		} catch (final Throwable e) {
			// ensure false
			result = false;
		}

		return result;
	}

	/**
	 * This method returns the location of the database on the OS for this package.
	 * 
	 * @return The complete path to the OS database location (ends with a separator)
	 */
	public static final String getOSDatabaseLocation() {
		final Context ctx = AppController.getAppContext();
		// For example, dataDir "/data/data/pkg" gives "/data/data/pkg/files/", always ending with
		// a separator.
		final String dataLocation = ctx.getApplicationInfo().dataDir;
		return dataLocation + File.separator + "files" + File.separator;
	}

	/**
	 * validates that there is a valid SQLite database file at the location
	 * 
	 * @param name
	 *            the absolute name of the location of the file
	 * @throws DatabaseNotFoundException
	 * @throws InvalidDatabaseException
	 */
	public static final void validateSqliteFile(final String name) throws DatabaseNotFoundException,
		InvalidDatabaseException {
		SQLiteHelper.validateSqliteFile(new File(name));
	}

	/**
	 * validates that there is a valid SQLite database file at the location
	 * 
	 * @param dbFile
	 *            the file to check
	 * @throws DatabaseNotFoundException
	 * @throws InvalidDatabaseException
	 */
	public static final void validateSqliteFile(final File dbFile) throws DatabaseNotFoundException,
		InvalidDatabaseException {
		// does the file exist?
		if (dbFile.length() == 0) {
			// File.length is 0 both for a missing file and for an empty one, so both count as not
			// found.
			throw new DatabaseNotFoundException();
		}

		// try and open the file
		FileInputStream fis;

		try {
			fis = new FileInputStream(dbFile);
		} catch (final FileNotFoundException e) {
			// Also raised when the path exists but cannot be opened for reading.
			throw new DatabaseNotFoundException();
		}

		// test the stream
		try {
			SQLiteHelper.validateSqliteFile(fis);
		} finally {
			try {
				fis.close();
			} catch (final IOException e) {
				// swallow
			}
		}
	}

	/**
	 * validates that there is a valid SQLite database file from the stream
	 * 
	 * @param stream
	 *            the stream of data
	 * @throws DatabaseNotFoundException
	 * @throws InvalidDatabaseException
	 */
	public static final void validateSqliteFile(final InputStream stream) throws DatabaseNotFoundException,
		InvalidDatabaseException {
		try {
			if (stream == null) {
				throw new DatabaseNotFoundException();
			}

			// total chars in text representation of sql3 header
			final byte buf[] = new byte[15];

			// Marking before the read lets the finally block rewind the stream for the caller when
			// mark is supported; 20 is more than the 15 bytes read.
			stream.mark(20);
			// Only the first 15 bytes are compared: the ASCII text "SQLite format 3" that begins
			// every SQLite 3 file, without its trailing zero byte.
			stream.read(buf, 0, 15);

			final String test = new String(buf);

			if (!test.equals("SQLite format 3")) {
				throw new InvalidDatabaseException("SQLite header not found");
			}
		} catch (final IOException e) {
			// Read errors are reported as an invalid database, not as a missing one.
			throw new InvalidDatabaseException("IOException trying to read database");
		} finally {
			if (stream != null && stream.markSupported()) {
				try {
					stream.reset();
				} catch (final IOException e) {
					// swallow
				}
			}
		}
	}

	/**
	 * This method copies the configuration and synchronized data database files to the SD card if present, appending
	 * a date time stamp to their names.
	 * 
	 * @return true if no error occurred
	 */
	public static final boolean copyAllSQLiteDatabaseFilesToSDCard() {
		final boolean result;
		FileChannel src = null;
		FileChannel dst = null;

		try {
			final String state = Environment.getExternalStorageState();

			if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				throw new Exception("There is no storage media, or we cannot write to it.");
			}

			final Context ctx = AppController.getAppContext();

			// Copy the configuration SQLite database file to the SD card.
			String fullpath = SQLiteHelper.getConfigDatabaseFullName();
			File rawFileLocation = new File(fullpath);

			// Setting the date time stamp for this backup.
			final Calendar rightNow = new GregorianCalendar();
			rightNow.setTimeZone(TimeZone.getDefault());
			// The stamp is yyyyMMddHHmmss in local time, 14 digits. Calendar.MONTH is zero-based,
			// hence the +1, so January prints as 01.
			final String nowTime = String.format("%04d%02d%02d%02d%02d%02d", rightNow.get(Calendar.YEAR),
				rightNow.get(Calendar.MONTH) + 1, rightNow.get(Calendar.DAY_OF_MONTH),
				rightNow.get(Calendar.HOUR_OF_DAY), rightNow.get(Calendar.MINUTE), rightNow.get(Calendar.SECOND));

			if (rawFileLocation.exists()) {
				final File sd = Environment.getExternalStorageDirectory();

				if (sd.canWrite()) {
					// Append the date time stamp to the database name.
					final String backupDBPath = String.format("%s%s%s", "PyxisConfig", nowTime, ".db");
					final File backupDB = new File(sd, backupDBPath);

					if (backupDB.exists()) {
						ctx.deleteFile(backupDBPath);
					}

					if (rawFileLocation.exists()) {
						src = new FileInputStream(rawFileLocation).getChannel();
						dst = new FileOutputStream(backupDB).getChannel();
						dst.transferFrom(src, 0, src.size());

						src.close();
						dst.close();
					}
				}
			} else {
				PyxisLog.w("Pyxis", "There is no configuration SQLite database file.");
			}

			// Copy the synchronized data SQLite database file to the SD card.
			fullpath = SQLiteHelper.getSyncDatabaseFullName();
			rawFileLocation = new File(fullpath);

			if (rawFileLocation.exists()) {
				final File sd = Environment.getExternalStorageDirectory();

				if (sd.canWrite()) {
					// Append the date time stamp to the database name.
					final String backupDBPath = "PyxisData.db".replace(".db", nowTime + ".db");
					final File backupDB = new File(sd, backupDBPath);

					if (backupDB.exists()) {
						ctx.deleteFile(backupDBPath);
					}

					if (rawFileLocation.exists()) {
						src = new FileInputStream(rawFileLocation).getChannel();
						dst = new FileOutputStream(backupDB).getChannel();
						dst.transferFrom(src, 0, src.size());

						src.close();
						dst.close();
					}
				}
			} else {
				PyxisLog.w("Pyxis", "There is no synchronized data SQLite database file.");
			}

			// True is returned even when a source file is missing or the card is not writable.
			// Only a thrown exception gives false.
			result = true;
		} catch (final Exception ex) {
			PyxisLog.w("Pyxis", "Problem copying SQLite database file to the SD card.", ex);

			return false;
		} finally {
			try {
				// Channels may already be closed by the copy steps, and closing a closed channel
				// has no effect. This covers an exception thrown mid-copy.
				if (src != null) {
					src.close();
				}

				if (dst != null) {
					dst.close();
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	private static String getConfigDatabaseFullName() {
		return SQLiteHelper.getOSDatabaseLocation() + "PyxisConfig.db";
	}

	private static String getSyncDatabaseFullName() {
		return SQLiteHelper.getOSDatabaseLocation() + "PyxisData.db";
	}

	/**
	 * This method checks to see if the database we are looking at contains the given table
	 * 
	 * @param tableName
	 *            The table name to look for
	 * @return true if the table exists in the database, otherwise false
	 */
	public synchronized boolean containsTable(final String tableName) {
		// The name is quoted with sqlEscapeString, so it is matched literally. A null name
		// searches for the text "null".
		final String query = "SELECT name FROM sqlite_master WHERE type='table' AND name = "
				+ DatabaseUtils.sqlEscapeString(String.valueOf(tableName));
		boolean result = false;

		Cursor tables = null;

		try {
			tables = executeRawQuery(query, null);

			if (tables != null) {
				result = tables.getCount() > 0;
			} else {
				result = false;
			}
		} finally {
			if (tables != null) {
				tables.close();
			}
		}

		return result;
	}

	/**
	 * This method compares the create sql statement for the table in the current database against the one in the
	 * attached database to determine if it has changed.
	 * 
	 * @param databaseAlias
	 *            The alias of the attached database to compare against
	 * @param tableName
	 *            The name of the table for which to check schema
	 * @return the result, holding the new create sql if the schema has changed
	 */
	public synchronized SchemaCheckResult hasSchemaChanged(final String databaseAlias, final String tableName) {
		final SchemaCheckResult result = new SchemaCheckResult();

		// getCreateSql returns an empty string for a missing table. A table absent from the
		// current database therefore counts as changed, and newSQL holds the attached create
		// statement.
		final String oldSQL = getCreateSql(null, tableName);
		final String newSQL = getCreateSql(databaseAlias, tableName);

		if (!oldSQL.equals(newSQL)) {
			result.hasChanged = true;
			result.newSQL = newSQL;
		} else {
			result.hasChanged = false;
			result.newSQL = null;
		}

		return result;
	}

	/**
	 * This method runs a query for the create sql against the sqlite_master table. This table exists on all SQLite
	 * databases and contains information about the creation of the tables.
	 * 
	 * @param databaseAlias
	 *            the alias of the database to search, can be empty or null for the current database
	 * @param tableName
	 *            the table name for which to search the master
	 * @return the string containing the create sql statement
	 */
	public synchronized String getCreateSql(final String databaseAlias, final String tableName) {
		String selectSQL = "SELECT sql FROM ";

		// A null or empty alias reads the main database's sqlite_master; otherwise the attached
		// database's alias.sqlite_master is read.
		if (databaseAlias != null && databaseAlias.length() > 0) {
			selectSQL = selectSQL + databaseAlias + ".";
		}

		selectSQL = selectSQL + "sqlite_master WHERE type='table' AND name = "
				+ DatabaseUtils.sqlEscapeString(String.valueOf(tableName));

		String result = "";
		Cursor tableResult = null;

		try {
			tableResult = executeRawQuery(selectSQL, null);

			if (tableResult.moveToNext()) {
				result = tableResult.getString(0);
			}
		} catch (final Exception e) {
			// Errors are logged, and the empty string is returned, the same as for a missing
			// table.
			PyxisLog.w("Pyxis", "Error getting create sql");
		} finally {
			if (tableResult != null) {
				tableResult.close();
			}
		}

		return result;
	}

	/**
	 * This method grabs all of the table names for the underlying database.
	 * 
	 * @return the table names ordered by name, or null if there are none
	 */
	public synchronized String[] getTables() {
		final String query = "SELECT name FROM sqlite_master WHERE type='table' ORDER BY name";
		// No tables gives null, not an empty array.
		String[] result = null;
		Cursor tableResult = null;

		try {
			tableResult = executeRawQuery(query, null);

			if (tableResult.getCount() > 0) {
				result = new String[tableResult.getCount()];

				int cnt = 0;

				while (tableResult.moveToNext()) {
					result[cnt++] = tableResult.getString(0);
				}
			}
		} finally {
			if (tableResult != null) {
				tableResult.close();
			}
		}

		return result;
	}

	/**
	 * This method converts a Query to a full DataTable that can easily be converted to XML for displaying in other
	 * systems that support XML.
	 * 
	 * @param query
	 *            the query to execute
	 * @param selectionArgs
	 *            the bindings for the given query (Strings)
	 * 
	 * @return the resulting data table or null if the Query cursor is null
	 */
	public synchronized DataTable queryToDataTable(final String query, final String[] selectionArgs) {
		SQLiteCursor result = null;
		final DataTable table;

		try {
			// rawQuery on a database opened without a cursor factory yields an SQLiteCursor, which
			// cursorToDataTable requires.
			result = (SQLiteCursor) executeRawQuery(query, selectionArgs);

			if (result == null) {
				// display error information
				final StringBuilder info = new StringBuilder();
				info.append("Query failed:\n");
				info.append(query + '\n');
				info.append(Utilities.prettyPrint(selectionArgs));
				PyxisLog.e("Pyxis", info.toString());

				table = null;
			} else {
				// The table is fully built before the cursor is closed in finally.
				table = SQLiteHelper.cursorToDataTable(result, null);
			}
		} finally {
			if (result != null) {
				result.close();
			}
		}

		return table;
	}

	/**
	 * This method converts a cursor to a full DataTable that can easily be converted to XML for displaying in other
	 * systems that support XML.
	 * 
	 * @param cursor
	 *            the cursor from which to load the data
	 * @param columnTypes
	 *            a list that defines what the data types are within the cursor
	 * 
	 * @return the resulting data table
	 */
	public static final DataTable cursorToDataTable(final SQLiteCursor cursor, final String[] columnTypes) {
		final DataTable table = new DataTable();

		// construct the columns
		final String[] cols = cursor.getColumnNames();

		for (int x = 0; x < cols.length; x++) {
			final DataTableColumn col = table.newColumn();

			col.setName(cols[x]);

			// set as string type until we receive a non-null row
			col.setDataType("String");
		}

		// populate the data
		while (cursor.moveToNext()) {
			final DataTableRow row = table.newRow();

			// record values
			for (int x = 0; x < cols.length; x++) {
				final DataTableCell cell = row.cellAtIndex(x);
				final boolean isImage;
				final boolean isNull;

				// columnTypes, when given, is indexed by cursor column position and needs an entry
				// for every column.
				if (columnTypes != null) {
					isImage = SQLiteHelper.TYPE_BLOB.equals(columnTypes[x]);
					isNull = cursor.isBlob(x);
				} else {
					isNull = cursor.isBlob(x);
					isImage = isNull;
				}

				// A cell taken as an image goes into the table's image list, and the cell keeps
				// only its index. A BLOB-typed cell whose value is not a blob gets an empty array.
				if (isImage) {
					byte[] image = null;

					if (isNull) {
						image = cursor.getBlob(x);
					}

					if (image == null) {
						image = new byte[]{};
					}

					final int imageIndex = table.addImage(image);
					cell.setImageIndex(imageIndex);
					// One image cell switches the whole column to "Byte[]"; columns without one
					// stay "String".
					table.getColumn(x).setDataType("Byte[]");
				} else {
					cell.setValue(cursor.getString(x));
				}
			}
		}

		table.onCompleted();

		return table;
	}
}
