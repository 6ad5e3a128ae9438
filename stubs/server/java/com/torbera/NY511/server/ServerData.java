// Stands in for the data server's store: its users, records and view queries (SQL text in the
// data folder, loaded into an in-memory SQLite database for the server's life) and the
// configuration file it sends (built from config.sql with sqlite-jdbc, Lua compiled with LuaJ,
// and built again when a file of the data folder changes) and the data sync's file of records.
package com.torbera.NY511.server;

import org.luaj.vm2.compiler.DumpState;
import org.luaj.vm2.compiler.LuaC;
import org.sqlite.Function;
import org.sqlite.SQLiteConnection;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

final class ServerData
{
	private final File dataDir;
	private final Connection db;
	private final File configFile;
	/** Section (config table) to "DateTime,RowCount", as in the DateTime table sent. */
	private final Map<String, String> sectionStamps = new LinkedHashMap<String, String>();
	/** Section to its rows as text, so that a rebuild gives a new stamp only to a changed section. */
	private final Map<String, String> sectionRows = new HashMap<String, String>();
	/** The names and last-modified times of the data folder's files the config was built from. */
	private String filesStamp;
	/** Site to its config file and to its sections' "DateTime,RowCount" (the root, "", has the fields above). */
	private final Map<String, byte[]> siteConfigs = new HashMap<String, byte[]>();
	private final Map<String, Map<String, String>> siteStamps = new HashMap<String, Map<String, String>>();
	/** Upload id to the reply it got, so a resent upload is not applied twice. */
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	private long configChanged;

	ServerData(File dataDir) throws IOException, SQLException
	{
		this.dataDir = dataDir;
		db = DriverManager.getConnection("jdbc:sqlite::memory:");
		for (String name : new String[] {"users.sql", "records.sql", "views.sql"})
			exec(db, read(name));
		exec(db, "CREATE TABLE IF NOT EXISTS LogMessages (UserID TEXT, Message TEXT)");

		configFile = File.createTempFile("PyxisConfig", ".db");
		buildConfig();
	}

	void close() throws SQLException
	{
		db.close();
		configFile.delete();
	}

	/**
	 * The config file of a site (the root's, "", or the root's with the site's app properties set
	 * over it) with only the sections whose stamps differ from the client's (all when it sent none).
	 */
	synchronized byte[] configBytes(Map<String, String> clientStamps, String site) throws IOException, SQLException
	{
		Map<String, String> stamps = sectionStamps(site);
		File part = File.createTempFile("PyxisConfigPart", ".db");
		if (site.isEmpty())
			Files.copy(configFile.toPath(), part.toPath(), StandardCopyOption.REPLACE_EXISTING);
		else
			Files.write(part.toPath(), siteConfigs.get(site));
		try (Connection cfg = DriverManager.getConnection("jdbc:sqlite:" + part.getPath());
			PreparedStatement delete = cfg.prepareStatement("DELETE FROM DateTime WHERE Section = ?"))
		{
			for (Map.Entry<String, String> section : stamps.entrySet())
				if (section.getValue().equals(clientStamps.get(section.getKey())))
				{
					exec(cfg, "DROP TABLE \"" + section.getKey() + "\"");
					delete.setString(1, section.getKey());
					delete.execute();
				}
			exec(cfg, "VACUUM");
		}
		byte[] bytes = Files.readAllBytes(part.toPath());
		part.delete();
		return bytes;
	}

	/** A site's sections' stamps, after building the config again when a file of the data folder changed. */
	synchronized Map<String, String> sectionStamps(String site) throws IOException, SQLException
	{
		if (!filesStamp().equals(filesStamp))
			buildConfig();
		if (site.isEmpty())
			return sectionStamps;
		if (!siteConfigs.containsKey(site))
		{
			File file = File.createTempFile("PyxisConfig-" + site, ".db");
			Files.copy(configFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			Map<String, String> stamps = new LinkedHashMap<String, String>(sectionStamps);
			try (Connection cfg = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
				PreparedStatement query = db.prepareStatement("SELECT PropertyID, PropertyValue FROM SiteProperties WHERE Site = ?");
				PreparedStatement set = cfg.prepareStatement("INSERT OR REPLACE INTO AppPropertyConfig (PropertyID, PropertyValue) VALUES (?, ?)"))
			{
				query.setString(1, site);
				try (ResultSet rs = query.executeQuery())
				{
					while (rs.next())
					{
						set.setInt(1, rs.getInt(1));
						set.setString(2, rs.getString(2));
						set.execute();
					}
				}
				exec(cfg, "UPDATE DateTime SET RowCount = (SELECT count(*) FROM AppPropertyConfig) WHERE Section = 'AppPropertyConfig'");
				try (ResultSet rs = cfg.createStatement().executeQuery("SELECT DateTime || ',' || RowCount FROM DateTime WHERE Section = 'AppPropertyConfig'"))
				{
					stamps.put("AppPropertyConfig", rs.getString(1));
				}
			}
			siteConfigs.put(site, Files.readAllBytes(file.toPath()));
			siteStamps.put(site, stamps);
			file.delete();
		}
		return siteStamps.get(site);
	}

	/** Whether the site signs in with Windows (NTLM) sign-in; null when the server hosts no such site. */
	synchronized Boolean isIntegrated(String site) throws SQLException
	{
		String[] row = queryRow("SELECT Integrated FROM Sites WHERE Site = ?", site);
		return row == null ? null : "1".equals(row[0]);
	}

	/** The user a device signs in as, or null. */
	synchronized String deviceUser(String deviceID) throws SQLException
	{
		String[] row = queryRow("SELECT UserID FROM Devices WHERE DeviceID = ?", deviceID);
		return row == null ? null : row[0];
	}

	/**
	 * The sign-in reply's RedirectURL, EndUserLicenseAgreement, VersionDetectionDisplayText,
	 * UpgradeURL, UpgradeRequired, MessageOfTheDay and the session's SessionSeconds for a user
	 * (all null when the user has none).
	 */
	synchronized String[] signInGate(String userID) throws SQLException
	{
		String[] row = queryRow("SELECT RedirectURL, EndUserLicenseAgreement, VersionDetectionDisplayText, UpgradeURL,"
			+ " UpgradeRequired, MessageOfTheDay, SessionSeconds FROM SignInGate WHERE UserID = ?", userID);
		return row == null ? new String[7] : row;
	}

	/** The sign-in reply's FindsCrossTerritory: 1 when the user has a territory (users-territories.sql), else 0. */
	synchronized String findsCrossTerritory(String userID) throws SQLException
	{
		return queryRow("SELECT COUNT(*) > 0 FROM Territories WHERE UserID = ?", userID)[0];
	}

	private String[] queryRow(String sql, String... values) throws SQLException
	{
		try (PreparedStatement query = db.prepareStatement(sql))
		{
			for (int i = 0; i < values.length; i++)
				query.setString(i + 1, values[i]);
			try (ResultSet rs = query.executeQuery())
			{
				if (!rs.next())
					return null;
				String[] row = new String[rs.getMetaData().getColumnCount()];
				for (int i = 0; i < row.length; i++)
					row[i] = rs.getString(i + 1);
				return row;
			}
		}
	}

	private String filesStamp()
	{
		File[] files = dataDir.listFiles();
		Arrays.sort(files);
		StringBuilder stamp = new StringBuilder();
		for (File file : files)
			stamp.append(file.getName()).append(' ').append(file.lastModified()).append('\n');
		return stamp.toString();
	}

	/**
	 * Runs config.sql into a new SQLite file, then adds the DateTime table of its sections. A
	 * section keeps its stamp while its rows stay the same.
	 */
	private void buildConfig() throws IOException, SQLException
	{
		if (filesStamp != null)
			exec(db, "DETACH DATABASE cfg");
		siteConfigs.clear();
		siteStamps.clear();
		filesStamp = filesStamp();
		configFile.delete();
		File source = new File(dataDir, "config.sql");
		configChanged = source.lastModified();
		try (Connection cfg = DriverManager.getConnection("jdbc:sqlite:" + configFile.getPath()))
		{
			Function.create(cfg, "luac", new Function()
			{
				@Override
				protected void xFunc() throws SQLException
				{
					try
					{
						result(compileLua(value_text(0)));
					}
					catch (IOException e)
					{
						throw new SQLException(e);
					}
				}
			});
			exec(cfg, read("config.sql"));

			List<String> tables = new ArrayList<String>();
			try (ResultSet rs = cfg.createStatement().executeQuery("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY rowid"))
			{
				while (rs.next())
					tables.add(rs.getString(1));
			}
			String stamp = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US).format(new Date(configChanged));
			exec(cfg, "CREATE TABLE DateTime (Section TEXT PRIMARY KEY, DateTime TEXT, RowCount INTEGER)");
			sectionStamps.keySet().retainAll(tables);
			sectionRows.keySet().retainAll(tables);
			for (String table : tables)
			{
				StringBuilder rows = new StringBuilder();
				int count = 0;
				try (ResultSet rs = cfg.createStatement().executeQuery("SELECT * FROM \"" + table + "\""))
				{
					for (; rs.next(); count++)
						for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
							rows.append(rs.getString(i)).append('\t');
				}
				if (!rows.toString().equals(sectionRows.put(table, rows.toString())))
					sectionStamps.put(table, stamp + "," + count);
				try (PreparedStatement insert = cfg.prepareStatement("INSERT INTO DateTime VALUES (?, ?, ?)"))
				{
					insert.setString(1, table);
					insert.setString(2, sectionStamps.get(table).split(",")[0]);
					insert.setInt(3, count);
					insert.execute();
				}
			}
		}
		try (PreparedStatement attach = db.prepareStatement("ATTACH DATABASE ? AS cfg"))
		{
			attach.setString(1, configFile.getPath());
			attach.execute();
		}
	}

	/** Compiles a Lua source file of the data folder to Lua 5.1 bytecode. */
	private byte[] compileLua(String path) throws IOException
	{
		File file = new File(dataDir, path);
		configChanged = Math.max(configChanged, file.lastModified());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(file))
		{
			DumpState.dump(LuaC.compile(in, "@" + file.getName()), out, false);
		}
		return out.toByteArray();
	}

	/** The user row (UserID, FirstName, LastName) when the user exists and, if checked, the password matches. */
	synchronized String[] findUser(String userID, String password, boolean checkPassword) throws SQLException
	{
		try (PreparedStatement query = db.prepareStatement("SELECT UserID, FirstName, LastName, Password FROM Users WHERE UserID = ?"))
		{
			query.setString(1, userID);
			try (ResultSet rs = query.executeQuery())
			{
				if (!rs.next() || (checkPassword && !rs.getString(4).equals(password)))
					return null;
				return new String[] {rs.getString(1), rs.getString(2), rs.getString(3)};
			}
		}
	}

	/** The first view (by ViewOrder) of a screen, for a request that names no view. */
	synchronized int firstViewOf(int screenID) throws SQLException
	{
		try (PreparedStatement query = db.prepareStatement("SELECT ViewID FROM cfg.ViewConfig WHERE ScreenID = ? ORDER BY ViewOrder"))
		{
			query.setInt(1, screenID);
			try (ResultSet rs = query.executeQuery())
			{
				return rs.next() ? rs.getInt(1) : 0;
			}
		}
	}

	/**
	 * Runs the view's query with its :Name parameters bound from values (missing ones bind NULL)
	 * and answers with the table: every result column, labelled and sized by the view's control of
	 * that name (with its click-to, OnClickBehavior), hidden when the view has no such control.
	 */
	synchronized XmlReply viewData(int viewID, Map<String, String> values) throws SQLException
	{
		String sql;
		int pageSize;
		try (PreparedStatement query = db.prepareStatement("SELECT QuerySQL, PageSize FROM ViewQuery WHERE ViewID = ?"))
		{
			query.setInt(1, viewID);
			try (ResultSet rs = query.executeQuery())
			{
				if (!rs.next())
					return new XmlReply(1, "The server has no data for view " + viewID + ".");
				sql = rs.getString(1);
				pageSize = rs.getInt(2);
			}
		}
		Map<String, String[]> controls = new HashMap<String, String[]>();
		try (PreparedStatement query = db.prepareStatement("SELECT ControlName, Label, Visible, Width, OnClickBehavior FROM cfg.ControlConfig WHERE ViewID = ?"))
		{
			query.setInt(1, viewID);
			try (ResultSet rs = query.executeQuery())
			{
				while (rs.next())
					controls.put(rs.getString(1), new String[] {rs.getString(2) == null ? rs.getString(1) : rs.getString(2),
						rs.getInt(3) == 0 ? "0" : rs.getInt(4) > 0 ? rs.getString(4) : "R", String.valueOf(rs.getInt(5))});
			}
		}

		List<String> names = new ArrayList<String>();
		try (PreparedStatement query = db.prepareStatement(bindNames(sql, names)))
		{
			for (int i = 0; i < names.size(); i++)
				query.setString(i + 1, values.get(names.get(i)));
			try (ResultSet rs = query.executeQuery())
			{
				ResultSetMetaData meta = rs.getMetaData();
				List<Object[]> rows = new ArrayList<Object[]>();
				boolean more = false;
				while (rs.next())
				{
					if (pageSize > 0 && rows.size() == pageSize)
					{
						more = true;
						break;
					}
					Object[] row = new Object[meta.getColumnCount()];
					for (int i = 1; i <= row.length; i++)
						row[i - 1] = rs.getObject(i) instanceof byte[] ? rs.getBytes(i) : rs.getString(i);
					rows.add(row);
				}
				XmlReply reply = new XmlReply(0, null);
				for (int i = 1; i <= meta.getColumnCount(); i++)
				{
					String[] control = controls.get(meta.getColumnLabel(i));
					String width = control == null ? "0" : control[1];
					// An auto width names the row that holds the column's widest value ("R<row>").
					if (width.equals("R") && !rows.isEmpty())
					{
						int widest = 0;
						for (int r = 1; r < rows.size(); r++)
							if (String.valueOf(rows.get(r)[i - 1]).length() > String.valueOf(rows.get(widest)[i - 1]).length())
								widest = r;
						width = "R" + widest;
					}
					reply.column(meta.getColumnLabel(i), control == null ? meta.getColumnLabel(i) : control[0], width,
						control == null ? 0 : Integer.parseInt(control[2]));
				}
				for (Object[] row : rows)
					reply.row(row);
				return more ? reply.more(true) : reply;
			}
		}
	}

	/**
	 * Applies an upload to the records of the view's entity: op I inserts a row, op U updates the
	 * row whose key the request carries, after checking each sent "_old" value against the record.
	 * Control values come as <ControlID>=<value> and go to the column named after the control.
	 */
	synchronized byte[] upload(int viewID, Map<String, String> params) throws SQLException
	{
		String uploadID = params.containsKey("pyxUploadID") ? params.get("pyxUploadID") : params.get("MessageID");
		if (uploads.containsKey(uploadID))
			return uploads.get(uploadID);

		String table = null, key = null, entityName = null, parentKey = null;
		try (PreparedStatement query = db.prepareStatement("SELECT e.TableName, e.PrimaryColumn, e.DisplayName, p.PrimaryColumn"
			+ " FROM cfg.ViewConfig v JOIN cfg.ScreenConfig s ON s.ScreenID = v.ScreenID JOIN cfg.EntityConfig e ON e.EntityID = s.EntityID"
			+ " LEFT JOIN cfg.EntityConfig p ON p.EntityID = s.ParentEntityID WHERE v.ViewID = ?"))
		{
			query.setInt(1, viewID);
			try (ResultSet rs = query.executeQuery())
			{
				if (rs.next())
				{
					table = rs.getString(1);
					key = rs.getString(2);
					entityName = rs.getString(3);
					parentKey = rs.getString(4);
				}
			}
		}
		if (table == null)
			return new XmlReply(1, "View " + viewID + " does not save to the server.").toBytes();

		List<String> columns = new ArrayList<String>();
		try (ResultSet rs = db.createStatement().executeQuery("PRAGMA table_info(\"" + table + "\")"))
		{
			while (rs.next())
				columns.add(rs.getString("name"));
		}
		Map<String, Object> changes = new LinkedHashMap<String, Object>();
		Map<String, String> olds = new LinkedHashMap<String, String>();
		Map<String, String> choiceLists = new HashMap<String, String>();
		try (PreparedStatement query = db.prepareStatement("SELECT ControlID, ControlName, Type, InputMask FROM cfg.ControlConfig WHERE ViewID = ?"))
		{
			query.setInt(1, viewID);
			try (ResultSet rs = query.executeQuery())
			{
				while (rs.next())
				{
					String id = rs.getString(1), column = rs.getString(2);
					// Image (18) values come as Base64 and are kept as images (a signature's Base64
					// stays text, which its control reads back); edit fields with mask 13-16 come
					// encrypted.
					boolean image = rs.getInt(3) == 18, encrypted = (rs.getInt(3) == 7 || rs.getInt(3) == 15) && rs.getInt(4) >= 13 && rs.getInt(4) <= 16;
					if (columns.contains(column) && params.containsKey(id))
						changes.put(column, image ? (params.get(id).isEmpty() ? null : Base64.getDecoder().decode(params.get(id)))
							: encrypted && !params.get(id).isEmpty() ? StandInServer.decrypt(params.get(id)) : params.get(id));
					if (rs.getInt(3) == 3)
						choiceLists.put(column, rs.getString(4));
					if (columns.contains(column) && params.containsKey(id + "_old"))
						olds.put(column, encrypted && !params.get(id + "_old").isEmpty() ? StandInServer.decrypt(params.get(id + "_old")) : params.get(id + "_old"));
				}
			}
		}

		String keyValue = params.get(key);
		XmlReply reply;
		if ("I".equals(params.get("op")))
		{
			if (keyValue != null)
				changes.put(key, keyValue);
			if (parentKey != null && columns.contains(parentKey) && params.containsKey(parentKey))
				changes.put(parentKey, params.get(parentKey));
			List<String> names = new ArrayList<String>(), marks = new ArrayList<String>();
			for (String column : changes.keySet())
			{
				names.add("\"" + column + "\"");
				marks.add("?");
			}
			try (PreparedStatement insert = db.prepareStatement(changes.isEmpty() ? "INSERT INTO \"" + table + "\" DEFAULT VALUES"
				: "INSERT INTO \"" + table + "\" (" + String.join(", ", names) + ") VALUES (" + String.join(", ", marks) + ")"))
			{
				int i = 1;
				for (Object value : changes.values())
					insert.setObject(i++, value);
				insert.executeUpdate();
			}
			if (keyValue == null)
				try (ResultSet rs = db.createStatement().executeQuery("SELECT \"" + key + "\" FROM \"" + table + "\" WHERE rowid = last_insert_rowid()"))
				{
					keyValue = rs.getString(1);
				}
			reply = new XmlReply(0, null).column("Message", "Message", "R").column(key, key, "0")
				.row(entityName + " " + keyValue + " added.", keyValue);
		}
		else
		{
			Map<String, String> current = new HashMap<String, String>();
			try (PreparedStatement query = db.prepareStatement("SELECT * FROM \"" + table + "\" WHERE \"" + key + "\" = ?"))
			{
				query.setString(1, keyValue);
				try (ResultSet rs = query.executeQuery())
				{
					if (!rs.next())
						return new XmlReply(1, entityName + " " + keyValue + " no longer exists.").toBytes();
					for (String column : columns)
						current.put(column, rs.getString(column));
				}
			}
			for (Map.Entry<String, String> old : olds.entrySet())
			{
				String now = current.get(old.getKey()) == null ? "" : current.get(old.getKey());
				// A multi-select (3) had its stored codes served as their display names, which its old value is.
				if (choiceLists.containsKey(old.getKey()))
					now = queryRow("SELECT ifnull(group_concat(DisplayName, ','), '') FROM cfg.ChoiceListConfig WHERE ChoiceListID = ?"
						+ " AND instr(',' || ? || ',', ',' || ChoiceValue || ',') > 0", choiceLists.get(old.getKey()), now)[0];
				if (!now.equals(old.getValue()))
					return new XmlReply(1, entityName + " " + keyValue + " was changed by someone else. Refresh it and try again.").toBytes();
			}
			if (!changes.isEmpty())
			{
				List<String> sets = new ArrayList<String>();
				for (String column : changes.keySet())
					sets.add("\"" + column + "\" = ?");
				try (PreparedStatement update = db.prepareStatement("UPDATE \"" + table + "\" SET " + String.join(", ", sets) + " WHERE \"" + key + "\" = ?"))
				{
					int i = 1;
					for (Object value : changes.values())
						update.setObject(i++, value);
					update.setString(i, keyValue);
					update.executeUpdate();
				}
			}
			reply = new XmlReply(0, null).column("Message", "Message", "R").column(key, key, "0")
				.row(entityName + " " + keyValue + " saved.", keyValue);
		}
		byte[] bytes = reply.toBytes();
		if (uploadID != null)
			uploads.put(uploadID, bytes);
		return bytes;
	}

	/** Stores a client's log message; views may read the LogMessages table. */
	synchronized void logMessage(String userID, String message) throws SQLException
	{
		try (PreparedStatement insert = db.prepareStatement("INSERT INTO LogMessages (UserID, Message) VALUES (?, ?)"))
		{
			insert.setString(1, userID);
			insert.setString(2, message);
			insert.execute();
		}
	}

	/** A page of the WebContent records, {base} replaced by the server's address; null when there is none. */
	synchronized byte[] webPage(String name, String baseURL) throws SQLException
	{
		try (PreparedStatement query = db.prepareStatement("SELECT Body FROM WebContent WHERE Name = ?"))
		{
			query.setString(1, name);
			try (ResultSet rs = query.executeQuery())
			{
				return rs.next() ? rs.getString(1).replace("{base}", baseURL).getBytes(StandardCharsets.UTF_8) : null;
			}
		}
	}

	/**
	 * Whether the view's screen is protected by a content sign-in form that this server checks
	 * (one with a UserID control, saved to mp_ContentAuth.aspx); a web sign-in page is not.
	 */
	synchronized boolean isProtected(int viewID) throws SQLException
	{
		try (PreparedStatement query = db.prepareStatement("SELECT s.AuthenticationScreenID FROM cfg.ViewConfig v"
			+ " JOIN cfg.ScreenConfig s ON s.ScreenID = v.ScreenID WHERE v.ViewID = ? AND EXISTS (SELECT 1 FROM cfg.ViewConfig a"
			+ " JOIN cfg.ControlConfig c ON c.ViewID = a.ViewID WHERE a.ScreenID = s.AuthenticationScreenID AND c.ControlName = 'UserID')"))
		{
			query.setInt(1, viewID);
			try (ResultSet rs = query.executeQuery())
			{
				return rs.next() && rs.getInt(1) > 0;
			}
		}
	}

	/** The values an upload sends as <ControlID>=<value>, by the name of the view's control. */
	synchronized Map<String, String> controlValues(int viewID, Map<String, String> params) throws SQLException
	{
		Map<String, String> values = new HashMap<String, String>();
		try (PreparedStatement query = db.prepareStatement("SELECT ControlID, ControlName FROM cfg.ControlConfig WHERE ViewID = ?"))
		{
			query.setInt(1, viewID);
			try (ResultSet rs = query.executeQuery())
			{
				while (rs.next())
					values.put(rs.getString(2), params.get(rs.getString(1)));
			}
		}
		return values;
	}

	/** Stores the user's push token (null clears it) in Users.PushDeviceToken. */
	synchronized void setPushToken(String userID, String token) throws SQLException
	{
		try (PreparedStatement update = db.prepareStatement("UPDATE Users SET PushDeviceToken = ? WHERE UserID = ?"))
		{
			update.setString(1, token);
			update.setString(2, userID);
			update.executeUpdate();
		}
	}

	/**
	 * The data sync's SQLite file: the records' tables the configuration names
	 * (EntityConfig.TableName), and METADATA (TableName, VersionString) with each table's version,
	 * a digest of its rows; nothing when the client's pyx_<TableName> versions are all current.
	 */
	synchronized byte[] syncBytes(Map<String, String> params) throws IOException, SQLException
	{
		Map<String, String> versions = new LinkedHashMap<String, String>();
		try (ResultSet rs = db.createStatement().executeQuery("SELECT DISTINCT e.TableName FROM cfg.EntityConfig e"
			+ " JOIN main.sqlite_master m ON m.type = 'table' AND m.name = e.TableName"))
		{
			while (rs.next())
				versions.put(rs.getString(1), null);
		}
		boolean current = true;
		for (String table : versions.keySet())
		{
			StringBuilder rows = new StringBuilder();
			try (ResultSet rs = db.createStatement().executeQuery("SELECT * FROM main.\"" + table + "\""))
			{
				while (rs.next())
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
						rows.append(rs.getString(i)).append('\t');
			}
			versions.put(table, Integer.toHexString(rows.toString().hashCode()));
			current &= versions.get(table).equals(params.get("pyx_" + table));
		}
		if (current)
			return new byte[0];
		File file = File.createTempFile("PyxisData", ".db");
		file.delete();
		try (PreparedStatement attach = db.prepareStatement("ATTACH DATABASE ? AS snap"))
		{
			attach.setString(1, file.getPath());
			attach.execute();
		}
		try
		{
			exec(db, "CREATE TABLE snap.METADATA (TableName TEXT PRIMARY KEY, VersionString TEXT)");
			try (PreparedStatement insert = db.prepareStatement("INSERT INTO snap.METADATA VALUES (?, ?)"))
			{
				for (Map.Entry<String, String> version : versions.entrySet())
				{
					exec(db, "CREATE TABLE snap.\"" + version.getKey() + "\" AS SELECT * FROM main.\"" + version.getKey() + "\"");
					insert.setString(1, version.getKey());
					insert.setString(2, version.getValue());
					insert.execute();
				}
			}
		}
		finally
		{
			exec(db, "DETACH DATABASE snap");
		}
		byte[] bytes = Files.readAllBytes(file.toPath());
		file.delete();
		return bytes;
	}

	/**
	 * A camera picture of a traffic event: a road across a grey field, with a marker in the
	 * colour of the event's severity. Null when there is no such event.
	 */
	synchronized byte[] cameraImage(String eventID) throws SQLException, IOException
	{
		String severity;
		try (PreparedStatement query = db.prepareStatement("SELECT Severity FROM TrafficEvents WHERE EventID = ?"))
		{
			query.setString(1, eventID);
			try (ResultSet rs = query.executeQuery())
			{
				if (!rs.next())
					return null;
				severity = rs.getString(1);
			}
		}
		BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0xB0B8A8));
		g.fillRect(0, 0, 320, 180);
		g.setColor(new Color(0x404040));
		g.fillRect(0, 70, 320, 40);
		g.setColor(Color.WHITE);
		for (int x = 10; x < 320; x += 40)
			g.fillRect(x, 88, 20, 4);
		g.setColor("Major".equals(severity) ? new Color(0xD02020) : "Moderate".equals(severity) ? new Color(0xF09010) : new Color(0x20A040));
		g.fillOval(140, 70, 40, 40);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	/**
	 * The chart of a view whose GraphType is not 0, as a PNG of width x height: a plain bar chart
	 * of the view's query, one bar a row, its label the first column and its value the second.
	 * Null for a view that is no chart.
	 */
	synchronized byte[] chartImage(int viewID, Map<String, String> values, int width, int height) throws SQLException, IOException
	{
		String sql;
		try (PreparedStatement query = db.prepareStatement("SELECT q.QuerySQL FROM ViewQuery q JOIN cfg.ViewConfig v ON v.ViewID = q.ViewID"
			+ " WHERE q.ViewID = ? AND v.GraphType <> 0"))
		{
			query.setInt(1, viewID);
			try (ResultSet rs = query.executeQuery())
			{
				if (!rs.next())
					return null;
				sql = rs.getString(1);
			}
		}
		List<String> labels = new ArrayList<String>();
		List<Double> bars = new ArrayList<Double>();
		List<String> names = new ArrayList<String>();
		try (PreparedStatement query = db.prepareStatement(bindNames(sql, names)))
		{
			for (int i = 0; i < names.size(); i++)
				query.setString(i + 1, values.get(names.get(i)));
			try (ResultSet rs = query.executeQuery())
			{
				while (rs.next())
				{
					labels.add(rs.getString(1));
					bars.add(rs.getDouble(2));
				}
			}
		}
		double max = 1;
		for (double bar : bars)
			max = Math.max(max, bar);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		int slot = width / Math.max(1, bars.size()), base = height - 20;
		for (int i = 0; i < bars.size(); i++)
		{
			int top = base - (int) ((base - 20) * bars.get(i) / max);
			g.setColor(new Color(0x3060C0));
			g.fillRect(i * slot + slot / 4, top, slot / 2, base - top);
			g.setColor(Color.BLACK);
			g.drawString(labels.get(i) + " (" + bars.get(i).intValue() + ")", i * slot + slot / 4, height - 5);
		}
		g.drawLine(0, base, width, base);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	/** Replaces each :Name outside quotes with ?, adding the names in order to names. */
	private static String bindNames(String sql, List<String> names)
	{
		StringBuilder out = new StringBuilder();
		char quote = 0;
		for (int i = 0; i < sql.length(); i++)
		{
			char ch = sql.charAt(i);
			if (quote != 0)
			{
				if (ch == quote)
					quote = 0;
			}
			else if (ch == '\'' || ch == '"')
				quote = ch;
			else if (ch == ':' && i + 1 < sql.length() && isNameChar(sql.charAt(i + 1)))
			{
				int end = i + 1;
				while (end < sql.length() && isNameChar(sql.charAt(end)))
					end++;
				names.add(sql.substring(i + 1, end));
				out.append('?');
				i = end - 1;
				continue;
			}
			out.append(ch);
		}
		return out.toString();
	}

	private static boolean isNameChar(char ch)
	{
		return Character.isLetterOrDigit(ch) || ch == '_';
	}

	/**
	 * Reads a data file, followed by the files that add to it, named after it with a suffix
	 * ("config-find.sql" after "config.sql"), in name order.
	 */
	private String read(String name) throws IOException
	{
		String base = name.substring(0, name.lastIndexOf('.'));
		File[] parts = dataDir.listFiles((dir, file) -> file.equals(name) || file.startsWith(base + "-") && file.endsWith(".sql"));
		Arrays.sort(parts, (a, b) -> a.getName().equals(name) ? -1 : b.getName().equals(name) ? 1 : a.compareTo(b));
		StringBuilder text = new StringBuilder();
		for (File part : parts)
		{
			text.append(new String(Files.readAllBytes(part.toPath()), StandardCharsets.UTF_8)).append('\n');
			if (base.equals("config"))
				configChanged = Math.max(configChanged, part.lastModified());
		}
		return text.toString();
	}

	/** Runs a script of SQL statements. */
	private static void exec(Connection connection, String sql) throws SQLException
	{
		connection.unwrap(SQLiteConnection.class).getDatabase()._exec(sql);
	}
}
