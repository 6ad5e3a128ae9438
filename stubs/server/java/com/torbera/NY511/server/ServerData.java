// Stands in for the data server's store: its users, records and view queries (SQL text in the
// data folder, loaded into an in-memory SQLite database for the server's life) and the
// configuration file it sends (built from config.sql with sqlite-jdbc, Lua compiled with LuaJ).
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
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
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
	private final byte[] configBytes;
	/** Section (config table) to "DateTime,RowCount", as in the DateTime table sent. */
	private final Map<String, String> sectionStamps = new LinkedHashMap<String, String>();
	/** Upload id to the reply it got, so a resent upload is not applied twice. */
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	private long configChanged;

	ServerData(File dataDir) throws IOException, SQLException
	{
		this.dataDir = dataDir;
		db = DriverManager.getConnection("jdbc:sqlite::memory:");
		for (String name : new String[] {"users.sql", "records.sql", "views.sql"})
			exec(db, read(name));

		configFile = File.createTempFile("PyxisConfig", ".db");
		configFile.delete();
		buildConfig();
		configBytes = Files.readAllBytes(configFile.toPath());
		try (PreparedStatement attach = db.prepareStatement("ATTACH DATABASE ? AS cfg"))
		{
			attach.setString(1, configFile.getPath());
			attach.execute();
		}
	}

	void close() throws SQLException
	{
		db.close();
		configFile.delete();
	}

	byte[] configBytes()
	{
		return configBytes;
	}

	Map<String, String> sectionStamps()
	{
		return sectionStamps;
	}

	/** Runs config.sql into a new SQLite file, then adds the DateTime table of its sections. */
	private void buildConfig() throws IOException, SQLException
	{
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
			for (String table : tables)
			{
				int count;
				try (ResultSet rs = cfg.createStatement().executeQuery("SELECT count(*) FROM \"" + table + "\""))
				{
					count = rs.getInt(1);
				}
				try (PreparedStatement insert = cfg.prepareStatement("INSERT INTO DateTime VALUES (?, ?, ?)"))
				{
					insert.setString(1, table);
					insert.setString(2, stamp);
					insert.setInt(3, count);
					insert.execute();
				}
				sectionStamps.put(table, stamp + "," + count);
			}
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
	 * that name, hidden when the view has no such control.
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
		try (PreparedStatement query = db.prepareStatement("SELECT ControlName, Label, Visible, Width FROM cfg.ControlConfig WHERE ViewID = ?"))
		{
			query.setInt(1, viewID);
			try (ResultSet rs = query.executeQuery())
			{
				while (rs.next())
					controls.put(rs.getString(1), new String[] {rs.getString(2) == null ? rs.getString(1) : rs.getString(2),
						rs.getInt(3) == 0 ? "0" : rs.getInt(4) > 0 ? rs.getString(4) : "R"});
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
					reply.column(meta.getColumnLabel(i), control == null ? meta.getColumnLabel(i) : control[0], width);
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
		Map<String, String> changes = new LinkedHashMap<String, String>();
		Map<String, String> olds = new LinkedHashMap<String, String>();
		try (PreparedStatement query = db.prepareStatement("SELECT ControlID, ControlName FROM cfg.ControlConfig WHERE ViewID = ?"))
		{
			query.setInt(1, viewID);
			try (ResultSet rs = query.executeQuery())
			{
				while (rs.next())
				{
					String id = rs.getString(1), column = rs.getString(2);
					if (columns.contains(column) && params.containsKey(id))
						changes.put(column, params.get(id));
					if (columns.contains(column) && params.containsKey(id + "_old"))
						olds.put(column, params.get(id + "_old"));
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
				for (String value : changes.values())
					insert.setString(i++, value);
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
					for (String value : changes.values())
						update.setString(i++, value);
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

	/** Whether the view's screen is protected by a content sign-in screen. */
	synchronized boolean isProtected(int viewID) throws SQLException
	{
		try (PreparedStatement query = db.prepareStatement("SELECT s.AuthenticationScreenID FROM cfg.ViewConfig v"
			+ " JOIN cfg.ScreenConfig s ON s.ScreenID = v.ScreenID WHERE v.ViewID = ?"))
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
