// Stands in for the data server's XML replies (status, head and body of a table), as the app's
// XMLResponseHandler reads them: no prolog, no whitespace between tags, ASCII only.
package com.torbera.NY511.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

final class XmlReply
{
	private final int code;
	private final String message;
	private final List<String> names = new ArrayList<String>();
	private final List<String> labels = new ArrayList<String>();
	private final List<String> widths = new ArrayList<String>();
	private final List<Integer> clickTos = new ArrayList<Integer>();
	private final List<Object[]> rows = new ArrayList<Object[]>();
	private boolean more;
	private String url;

	/** A reply with status code (0 = OK) and the message the app shows for a non-zero code. */
	XmlReply(int code, String message)
	{
		this.code = code;
		this.message = message;
	}

	/** Adds a column: ln = name, dn = label, w = width ("0" hides it, "R" sizes it to its content). */
	XmlReply column(String name, String label, String width)
	{
		return column(name, label, width, 0);
	}

	/** Adds a column whose cells the app offers as a click-to: ct = the command ID (12 map, 0 none). */
	XmlReply column(String name, String label, String width, int clickTo)
	{
		names.add(name);
		labels.add(label);
		widths.add(width);
		clickTos.add(clickTo);
		return this;
	}

	/** Adds a row, one value a column: a String, a byte[] (sent as an image) or null (no cell). */
	XmlReply row(Object... values)
	{
		rows.add(values);
		return this;
	}

	/** Flags that more rows remain after these (the app asks for them with NextID). */
	XmlReply more(boolean more)
	{
		this.more = more;
		return this;
	}

	/** Names the request the reply answers (m@url): the app reads its screen (action) and ViewID. */
	XmlReply url(String url)
	{
		this.url = url;
		return this;
	}

	byte[] toBytes()
	{
		StringBuilder xml = new StringBuilder("<m");
		if (url != null)
			text(xml.append(" url=\""), url).append('"');
		xml.append("><s><c>").append(code).append("</c>");
		if (message != null)
			text(xml.append("<d>"), message).append("</d>");
		xml.append("</s>");
		if (!names.isEmpty())
		{
			xml.append("<h>");
			for (int i = 0; i < names.size(); i++)
			{
				boolean image = false;
				for (Object[] row : rows)
					image |= row[i] instanceof byte[];
				text(xml.append("<c ln=\""), names.get(i)).append('"');
				text(xml.append(" dn=\""), labels.get(i)).append('"');
				xml.append(" w=\"").append(widths.get(i)).append('"');
				if (clickTos.get(i) != 0)
					xml.append(" ct=\"").append(clickTos.get(i)).append('"');
				xml.append(" dt=\"").append(image ? "Byte[]" : "String").append("\"/>");
			}
			xml.append("</h><b rc=\"").append(rows.size()).append("\" mc=\"").append(more ? 1 : 0).append("\">");
			int images = 0;
			for (Object[] row : rows)
			{
				xml.append("<r>");
				for (int i = 0; i < row.length; i++)
				{
					if (row[i] instanceof byte[])
						xml.append("<c").append(i).append(" pyxid=\"").append(images++).append("\">")
							.append(Base64.getEncoder().encodeToString((byte[]) row[i])).append("</c").append(i).append('>');
					else if (row[i] != null)
						text(xml.append("<c").append(i).append('>'), (String) row[i]).append("</c").append(i).append('>');
				}
				xml.append("</r>");
			}
			xml.append("</b>");
		}
		return xml.append("</m>").toString().getBytes(StandardCharsets.US_ASCII);
	}

	/** Escapes the markup characters and writes every non-ASCII character as &#N;. */
	private static StringBuilder text(StringBuilder xml, String value)
	{
		value.codePoints().forEach(ch -> {
			if (ch == '&') xml.append("&amp;");
			else if (ch == '<') xml.append("&lt;");
			else if (ch == '>') xml.append("&gt;");
			else if (ch == '"') xml.append("&quot;");
			else if (ch < 0x20 && ch != '\t' && ch != '\n' && ch != '\r') return;
			else if (ch < 0x7f) xml.append((char) ch);
			else xml.append("&#").append(ch).append(';');
		});
		return xml;
	}
}
