package com.torbera.NY511.data;

import android.content.Context;
import android.database.Cursor;

import com.torbera.NY511.cache.DSResponseCacheManager;
import com.torbera.NY511.common.ErrorMessage;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.exceptions.DatabaseNotFoundException;
import com.torbera.NY511.exceptions.InvalidDatabaseException;
import com.torbera.NY511.sqlite.SQLiteHelper;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Persists a downloaded config SQLite database. With an existing config it merges through
 * TempPyxisConfig.db; otherwise it replaces PyxisConfig.db and reinitializes the application.
 */
public class ConfigResponse extends DataServerResponse {
	
	private static final long serialVersionUID = 1L;
	static final String TEMPDB_ALIAS = "tempPyxisdb";
	/**
	 * When true, the replace path is taken even if PyxisConfig.db already exists.
	 */
	boolean m_newConfig;
	
	public ConfigResponse() {
		this(false);
	}
	
	public ConfigResponse(boolean newConfig) {
		super();
		m_newConfig = newConfig;
	}

	@Override
	public void setResponse(InputStream respStream, int length, boolean isCompressed) {
		File file, tempfile;
		FileOutputStream fOut = null;
		String fullpath,tempFullPath;
		PyxisLog.d("Pyxis","Received response from server. Start config persistence.");
		boolean fileread = false;
		// fileread is always false here, so an empty body only clears rawResponse and writes no
		// file.
		if(length==0) {
			try {
				// First close the file.
				if(fileread) {
					fOut.close();
					respStream.close();
				}
				rawResponse = null;
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		
		BufferedInputStream strmToread = null;
		try {
			if(isCompressed) {
				respStream = new GZIPInputStream(respStream);
			}
			strmToread = new BufferedInputStream(respStream);
				
			// Throws InvalidDatabaseException for content that is not a SQLite file, which is
			// handled below as an ordinary response.
			SQLiteHelper.validateSqliteFile(strmToread);
			//Before downloading the config file, we verify whether a new layout setup has been loaded
			//if layout changed, then save the config file and reinitialize the application:
			Context ctx = AppController.getAppContext();
			fullpath = getDatabaseFullName();
			file = new File(fullpath);
			// A new config file has already been downloaded, but it has not been setup as the main config file,
			// so deleting the new temporary config file.
			if(file.exists() && !m_newConfig) {
				tempFullPath = getTempDatabaseFullName();
				tempfile = new File(tempFullPath);
				
				if(tempfile.exists()) {
					ctx.deleteFile("TempPyxisConfig.db");				
				}
				// Create a new TempPyxisConfig.db file through file output stream.
				fOut = ctx.openFileOutput("TempPyxisConfig.db", Context.MODE_PRIVATE);
				 
				// The temp file must be complete before upgradeConfigSections attaches it.
				Utilities.readDataFromStream(strmToread, length, fOut);
				
				upgradeConfigSections();
				/* 
				* For the time stamp table, we are upgrading the existing table. Because
				* if we will copy the table from the new config file then the old time
				* stamps (which we have maintained for sections valid in the new config)
				* will be lost.
				* So, instead of replacing whole time stamp table, copy the records
				* for valid section's time stamps (which are present in new config file)
				* except for the missing sections and conserve old time stamps for existing
				* sections. 
				*/
				updateTimestamps();
				
				//swapping old config file with the newly created one.
				SQLiteHelper.releaseInstance("TempPyxisConfig.db");
				// Both helpers are released before TempPyxisConfig.db is deleted below.
				SQLiteHelper.releaseInstance("PyxisConfig.db");
				
				AppController.getInstance().clearCacheAfterConfigRefresh();
				
				ctx.deleteFile("TempPyxisConfig.db");
				DBConfig.getInstance().determineIfPackageConfig();
				PyxisLog.d("Pyxis","Completed config refresh.");
			}
			else {
				//close all instances
				SQLiteHelper.releaseInstance("PyxisConfig.db");
				
				// The old file is deleted only after its helper instance was released above.
				if(file.exists()) {
					ctx.deleteFile("PyxisConfig.db");
				}
				// Create a new PyxisConfig.db file from which the new Pyxis config
				// will be read.
				fOut = ctx.openFileOutput("PyxisConfig.db", Context.MODE_PRIVATE);
				Utilities.readDataFromStream(strmToread, length, fOut);
				
				//close instance cache
				DBConfig.releaseInstance();
				DSResponseCacheManager.Instance().clearContentAuthScreens();
				
				
					
				// If there is old config file present before this refresh, the old config file will be replaced.
				AppController.getInstance().reintializeApplication(true);
				PyxisLog.d("Pyxis","Completed new config persistence.");
			}
		}
		catch (IOException ioe) {
			PyxisLog.e("Pyxis","Error parsing config response",ioe);
			setError(new ErrorMessage(ioe.toString()));

		}
		catch (InvalidDatabaseException e) {
			// The body is reparsed as a normal data response, which may set its own error. The
			// generic message applies only when it did not.
			parseResponse(strmToread, length);

			// Set response contains invalid config data, so this can't be persisted
			// set an error on ds response so that no further processing is carried out for further basiclistpicker refresh.
			if(getError() == null) {
				PyxisLog.e("Pyxis","Error parsing config response",e);
				setError(new ErrorMessage(AppController.getString(R.string.indecipherable_response)));
			}
		}
		catch(Exception ex) {
			PyxisLog.e("Pyxis","Error parsing config response",ex);
			setError(new ErrorMessage(ex.toString()));
		}
		finally {
			try {

				// Streams are closed only when an output file was opened; an early failure leaves
				// respStream open.
				if (fOut != null) {
					fOut.close();
					respStream.close();
				}
				rawResponse = null;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}//End SetResponse method.

	/**
	 * For each table in the temp database except DateTime: an unchanged schema is truncated and
	 * refilled. A changed schema is dropped and recreated from newSQL, or left dropped when newSQL
	 * is empty. A failing section is logged and skipped. Returns true if any section was
	 * processed, even one that failed.
	 */
	private boolean upgradeConfigSections() {
		boolean isUpgraded = false;
		SQLiteHelper dbInstance = null;
		
		try {
			SQLiteHelper tempdbInstance = SQLiteHelper.getInstance("TempPyxisConfig.db");
			dbInstance = SQLiteHelper.getInstance("PyxisConfig.db");
			
			// Serializes this merge with other code locking the same helper instance.
			synchronized (dbInstance) {
				String[] newConfigSections = tempdbInstance.getTables();
			
				String tempFileName = SQLiteHelper.getOSDatabaseLocation()+"TempPyxisConfig.db";
				// The attached alias lets copyAllTableRecords read the temp tables from the main
				// connection.
				dbInstance.attachDatabase(tempFileName,TEMPDB_ALIAS);
				
				dbInstance.beginTransaction();
				
				for(String confSection: newConfigSections) {
					PyxisLog.d("Pyxis", "Upgrading section " + confSection);
					
					// DateTime is merged by updateTimestamps so that existing section timestamps
					// survive.
					if(!confSection.equals("DateTime")) {
						Cursor tempData = null;
						try {
							boolean unionTable = true;
							SQLiteHelper.SchemaCheckResult schemaCheckResult = dbInstance.hasSchemaChanged(TEMPDB_ALIAS, confSection);
							
							if(!schemaCheckResult.hasChanged) {
								dbInstance.truncateTable(confSection);
							}
							else {
							    if(dbInstance.containsTable(confSection))
									dbInstance.dropTable(null, confSection);
								
								if(schemaCheckResult.newSQL != null && schemaCheckResult.newSQL.length() > 0)
									dbInstance.executeRawSQL(schemaCheckResult.newSQL);
								else
									unionTable = false;
							}
							
							if(unionTable) {
								dbInstance.copyAllTableRecords(confSection, confSection, TEMPDB_ALIAS);
							}
							DBConfig.getInstance().reInitializeCache(confSection);//re-read cache section
						}
						catch(Exception ex) {
							PyxisLog.e("Pyxis", "Error upgrading config section " + confSection);
						}
						finally {
							if(tempData != null)
								tempData.close();
							
						}
						isUpgraded = true;
					}
				}
				dbInstance.setTransactionSuccessful();
			}
		}
		catch(DatabaseNotFoundException ex) {
			PyxisLog.w("Pyxis", "Pyxis config database not found.");
		}
		catch(InvalidDatabaseException ex) {
			PyxisLog.w("Pyxis", "Invalid sqlite database.");
		}
		finally {
			// Detaches only when a transaction is still open.
			if(dbInstance != null && dbInstance.inTransaction()) {
				dbInstance.endTransaction();
				dbInstance.detachDatabase(TEMPDB_ALIAS);
			}
			//switch logger settings, if needed
			PyxisLog.setLogLevel();
		}
		
		if(isUpgraded)
			AppController.getInstance().clearCacheAfterConfigRefresh();
		
		return isUpgraded;
	}
	
	/**
	 * Upserts the temp DateTime rows into the main database, then removes rows for sections that
	 * no longer exist. If the temp database has no DateTime table, nothing changes.
	 */
	private void updateTimestamps() {
		Cursor tempData = null;
		try {
			SQLiteHelper tempdbInstance = null;
			SQLiteHelper dbInstance = null;
			try {
				tempdbInstance = SQLiteHelper.getInstance("TempPyxisConfig.db");
				dbInstance = SQLiteHelper.getInstance("PyxisConfig.db");
			}
			catch(DatabaseNotFoundException ex) {
				PyxisLog.w("Pyxis", "Pyxis config database not found.");
			}
			catch(InvalidDatabaseException ex) {
				PyxisLog.w("Pyxis", "Invalid sqlite database.");
			}
			
			// DateTime is reserved table that stores the timestamp for sections,
			// copying the time stamps only if present.
			String timeStampTable = "DateTime";
			if(!tempdbInstance.containsTable(timeStampTable)) {
				return;
			}
			if(!dbInstance.containsTable(timeStampTable)) {
				dbInstance.createTable(tempdbInstance.getCreateSql(null, timeStampTable));
			}
			
			tempData = tempdbInstance.executeQuery(timeStampTable, null, null, null, null, null, null, null);
			dbInstance.upsertTable(timeStampTable, tempData);
			deleteTimeRecords(dbInstance);
		}
		finally {
			if(tempData != null)
				tempData.close();
			
		}
		
	}
	
	/**
	 * With tables {A, B} the query becomes DELETE FROM DateTime WHERE Section NOT IN ('A','B'). An
	 * empty table list deletes nothing.
	 */
	private void deleteTimeRecords(SQLiteHelper instance) {
		String query = "DELETE FROM DateTime";
		String[] tables = instance.getTables();
		if(tables.length != 0) {
			//build query string
			String tableNameStr = "'";
			for(int i=0;i<tables.length;i++) {
					
				if(i>0)
					tableNameStr += "','";
				tableNameStr += tables[i];
			}
			tableNameStr += "'";
			// Always true inside the enclosing length check.
			if(tables.length>0) {
				query += " WHERE Section NOT IN ("+tableNameStr+")";
			}
			instance.executeRawQuery(query,null);
			
		}
		
	}
	
	private String getDatabaseFullName() {
		String dbPath = SQLiteHelper.getOSDatabaseLocation();
		return dbPath+"PyxisConfig.db";
	}
	
	private String getTempDatabaseFullName() {
		String dbPath = SQLiteHelper.getOSDatabaseLocation();
		return dbPath+"TempPyxisConfig.db";
	}

}
