/*
 * Receives a data-sync download that is a whole SQLite database rather than XML. setResponse
 * unzips the body if needed and checks it is SQLite. If no local database exists, the download is
 * written as the main database. Otherwise it is written to a temp database, and mergeNewSyncData
 * folds it into the main one inside a single transaction. The outcome is reported through
 * localDataChanged, and a body that is not SQLite is handed to the inherited XML parsing so the
 * server's error can be reported.
 */
package com.torbera.NY511.data;

import android.content.Context;
import android.database.DatabaseUtils;
import android.util.Log;

import com.torbera.NY511.common.ErrorMessage;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.exceptions.DatabaseNotFoundException;
import com.torbera.NY511.exceptions.InvalidDatabaseException;
import com.torbera.NY511.sqlite.SQLiteHelper;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.zip.GZIPInputStream;

public class DataSyncResponse extends DataServerResponse
{
	/**
	 * Alias under which the temp database is attached to the main connection, passed to the schema
	 * check and the copy so they read from the attached file.
	 */
	private static final String	TEMPDB_ALIAS	= "tempPyxisdb";
	private static final long	serialVersionUID	= 1L;

	/**
	 * True when the last setResponse replaced the database, or when the merge touched a table
	 * other than METADATA.
	 */
	private boolean	changed			= false;

	public boolean localDataChanged()
	{
		return changed;
	}

	@Override
	public void setResponse(InputStream respStream, int length, boolean isCompressed)
	{
		PyxisLog.d("Pyxis", "Received data sync response.  Writing database to disk.");
		BufferedInputStream strmToread = null;
		FileOutputStream fOut = null;

		try
		{
			// A zero length skips all work, leaving changed false and no error set.
			if (length != 0)
			{
				if (isCompressed)
					respStream = new GZIPInputStream(respStream);

				strmToread = new BufferedInputStream(respStream);
				
				//throws InvalidDatabaseException
				SQLiteHelper.validateSqliteFile(strmToread);

				// With local data present, the download goes to the temp file and is merged;
				// otherwise it simply becomes the main database and counts as changed.
				if (DataServer.localDataExists())
				{
					PyxisLog.d("Pyxis", "Merge sync database.");

					// Clears any leftover temp database before writing; after the merge, both
					// helper instances are released and the temp file is removed again.
					DataServer.Instance().removeTempSyncDatabase();
					fOut = AppController.getAppContext().openFileOutput("PyxisTempData.db", Context.MODE_PRIVATE);
					Utilities.readDataFromStream(strmToread, length, fOut);
					changed = mergeNewSyncData(); 
					
					SQLiteHelper.releaseInstance("PyxisTempData.db");
					SQLiteHelper.releaseInstance("PyxisData.db");
					DataServer.Instance().removeTempSyncDatabase();
					
					PyxisLog.d("Pyxis", "Completed data sync refresh.");
				}
				else
				{
					PyxisLog.d("Pyxis", "Overwrite sync database.");

					DataServer.Instance().removeSyncDatabase();
					fOut = AppController.getAppContext().openFileOutput("PyxisData.db", Context.MODE_PRIVATE);
					Utilities.readDataFromStream(strmToread, length, fOut);
					changed = true;
				}
				
				PyxisLog.d("Pyxis", "Completed data sync.");
			}
			else
			{
				Log.w("Pyxis", "Did not receive any data from the data sync service!");
			}
		}
		catch (IOException e)
		{
			PyxisLog.e("Pyxis", "Error parsing config response", e);
			setError(new ErrorMessage(e.toString()));
		}
		catch (InvalidDatabaseException e)
		{
			// A body that fails SQLite validation is parsed as an XML response from the same
			// buffered stream, so an error the server sent in XML becomes this response's error.
			// The generic message is used only when parsing produced none.
			this.parseResponse(strmToread, length);
			if (this.getError() == null)
			{
				PyxisLog.e("Pyxis", "Error parsing config response", e);
				setError(new ErrorMessage(AppController.getString(R.string.indecipherable_response)));
			}
			return;
		}
		catch (Exception e)
		{
			PyxisLog.e("Pyxis", "Error parsing config response", e);
			setError(new ErrorMessage(e.toString()));
		}
		finally
		{
			try
			{
				// finally still runs after the early return above, so rawResponse is cleared in
				// every case; the stream is closed only when a file was opened.
				if (fOut != null)
				{
					fOut.close();
					respStream.close();
				}
				rawResponse = null;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The response_content is not over-writing the existing sync database.  
	 * Instead, the data is being written to a temporary database.
	 * 
	 * This temp database is attached to the local DB connection and
	 * its tables are merged into the existing database.
	 */
	private boolean mergeNewSyncData()
	{
		// Becomes true when any non-METADATA table is taken from the download or dropped as
		// obsolete; a download holding METADATA plus one other table gives true.
		boolean resultChanged = false;
		SQLiteHelper dbInstance = null;
		try
		{
			SQLiteHelper tempdbInstance = SQLiteHelper.getInstance("PyxisTempData.db");
			dbInstance = SQLiteHelper.getInstance("PyxisData.db");
						
			String[] newDataSyncTables = tempdbInstance.getTables();
			
			String tempFileName = DataServer.Instance().getTempDatabaseFullName();
			// Attaching lets the main connection read the temp tables directly, so every copy
			// happens within one transaction on one connection.
			dbInstance.attachDatabase(tempFileName, TEMPDB_ALIAS);
			
			// The sync-in-transaction flag is cleared in finally whether or not the merge
			// succeeds.
			DataServer.setSyncUploadInTransaction(true);
			dbInstance.beginTransaction();
			
			for (String dataSyncTable : newDataSyncTables)					//newDataSync Tables is a array of the table names in the new database
			{
				try
				{
					boolean writeNewData = true;

					// Unchanged schema: the table is emptied and refilled. Changed schema: the
					// table is dropped and recreated from the new SQL, and data is copied only if
					// that SQL exists.
					SQLiteHelper.SchemaCheckResult schemaCheckResult = dbInstance.hasSchemaChanged(TEMPDB_ALIAS, dataSyncTable); 
					if (!schemaCheckResult.hasChanged)
					{
						dbInstance.truncateTable(dataSyncTable);
					}
					else
					{
						if (dbInstance.containsTable(dataSyncTable))
							dbInstance.dropTable(null, dataSyncTable);

						if (schemaCheckResult.newSQL != null && schemaCheckResult.newSQL.length() > 0)
						{
							dbInstance.executeRawSQL(schemaCheckResult.newSQL);
							PyxisLog.d("Pyxis", "Replacing sync schema: " + dataSyncTable);
						}
						else
						{
							PyxisLog.e("Pyxis", "Could not generate create SQL for: " + dataSyncTable);
							writeNewData = false;
						}
					}

					if (writeNewData)
					{
						PyxisLog.d("Pyxis", "Replacing sync data: " + dataSyncTable);
						dbInstance.copyAllTableRecords(dataSyncTable, dataSyncTable, TEMPDB_ALIAS);

						// Records when this table was refreshed, keyed by table name.
						DataServer.updatedEntityTimes.put(dataSyncTable, new Date());
					}
				}
				catch (Exception e)
				{
					PyxisLog.e("Pyxis", "Error updating sync data: " + dataSyncTable);
				}

				//METADATA is a special exception and does not count as changed data
				if (!dataSyncTable.equals("METADATA"))		
				{
					// This runs after the per-table try, so a table counts as changed even when
					// its update threw.
					resultChanged = true;
				}
			}
			
			// Rows marked 'DELETE' are removed first, so their tables have no METADATA row in the
			// loop below and are dropped.
			dbInstance.executeRawSQL("DELETE FROM METADATA WHERE VersionString = 'DELETE'");
			
			String oldDataSyncTables[] = dbInstance.getTables();				//oldDataSyncTables is an array of the tables in the old database
			for (String dataSyncTable : oldDataSyncTables)
			{
				if (!dataSyncTable.equals("METADATA"))							//skip dropping the metadata table
				{
					try
					{
						// The table name is escaped as an SQL string literal before it goes into
						// the query.
						String query = "SELECT VersionString FROM METADATA WHERE TableName = " + DatabaseUtils.sqlEscapeString(dataSyncTable);	//get verstion string for that tablename in metadata table
						DataTable result = dbInstance.queryToDataTable(query, null);								//place results in DataTable result
						
						if (result == null || result.getRowCount() < 1)				//if nothing belongs in that table
						{
							dbInstance.dropTable(null, dataSyncTable);				//delete the table
							PyxisLog.d("Pyxis", "Dropping data sync table: " + dataSyncTable);
							
							DataServer.updatedEntityTimes.put(dataSyncTable, new Date());
							resultChanged = true;
						}
					}
					catch (Exception e)
					{
						PyxisLog.e("Pyxis", "Error deleting sync data: " + dataSyncTable);
					}
				}
			}
			
			// Reached only if every step above completed. Any exception other than the two caught
			// below skips this step, ends the transaction unmarked, and reaches setResponse.
			dbInstance.setTransactionSuccessful();
		}
		catch (DatabaseNotFoundException e)
		{
			PyxisLog.w("Pyxis", "Pyxis daya sync database not found.");
		}
		catch (InvalidDatabaseException e)
		{
			PyxisLog.w("Pyxis", "Invalid sqlite database.");
		}
		finally
		{
			// The temp alias is detached only while a transaction is open, which is true once
			// beginTransaction has run.
			if (dbInstance != null && dbInstance.inTransaction())
			{
				dbInstance.endTransaction();
				dbInstance.detachDatabase(TEMPDB_ALIAS);
			}
			
			DataServer.setSyncUploadInTransaction(false);
		}
		
		return resultChanged;
	}
}
