package com.torbera.NY511.configobjects;

import android.database.Cursor;

import com.torbera.NY511.common.User;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.annotations.ConfigSection;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

@ConfigSection(name = "StyleConfig", primaryKey= StyleConfig.styleIDName)
public class StyleConfig extends ConfigBase {
	
    private static final long serialVersionUID = 3759869734870733196L;
	public static final String styleIDName = "StyleID";
	public static final String styleNameName = "StyleName";
	private static final String fontPointName = "FontPoint";
	private static final String fontBoldName = "FontBold";
	private static final String fontItalicName = "FontItalic";
	private static final String fontUnderlineName = "FontUnderline";
	private static final String fontColorName = "FontColor";
	private static final String fontFamilyName = "FontFamily";
	private static final String backgroundColorName = "BackgroundColor";
	private static final String backgroundColor2Name = "BackgroundColor2";
	private static final String borderStyleName = "BorderStyle";
	private static final String borderColorName = "BorderColor";
	private static final String paddingName = "Padding";

	private int fontPoint;
	private boolean fontBold;
	private boolean fontItalic;
	private boolean fontUnderline;
	private int fontColor;
	private String fontFamily;
	private int backgroundColor;
    private int backgroundColor2;
	private int borderStyle;
	private int borderColor;
	private String styleName;
	private int paddingLeft;
	private int paddingTop;
	private int paddingRight;
	private int paddingBottom;
	
	/**
	 * Reads the section name from the annotation, so the literal "StyleConfig" is kept in one
	 * place.
	 */
	public static String getConfigSectionName(){
		return StyleConfig.class.getAnnotation(ConfigSection.class).name();
	}
	
	/**
	 * Example: O'Brien gives StyleName = 'O''Brien'. A null name is concatenated as text, giving
	 * StyleName = 'null', which matches only a style literally named null.
	 */
	public static String getStyleNameWhereClause(String name){
		// escape single quotes so the name stays inside the SQL string literal
		return styleNameName + " = " + "'" + (name != null ? name.replace("'", "''") : null) + "'";
	}


	/**
	 * Returns a StyleConfig object with the given ID, after reading the config values from the
	 * database. A Style defines the physical appearance of a visible screen element.
	 * Config items: StyleID, FontPoint, FontBold, FontItalic, FontUnderline,
	 * FontColor, FontFamily, BackgroundColor, BackgroundColor2, BorderStyle,
	 * BorderColor, and StyleName
	 *
	 * @param styleID
	 */
	public StyleConfig(int styleID){
		// Loads from the database at construction. The ID passed to super is what getConfigData
		// below puts into its query.
		super(styleID);
		this.populate();
	}

	/**
	 * Returns a new, empty StyleConfig object.
	 * A Style defines the physical appearance of a visible screen element.
	 * Config items: StyleID, FontPoint, FontBold, FontItalic, FontUnderline,
	 * FontColor, FontFamily, BackgroundColor, BackgroundColor2, BorderStyle,
	 * BorderColor, and StyleName
	 *
	 */
	public StyleConfig() {
		// ID 0 with no database read, so every field keeps its Java default. clone builds its copy
		// on this.
		super(0);
	}

	/**
	 * Causes text to be rendered in the designated font point size.
	 *
	 * @param fontPoint
	 *            the font point size for text displayed on this screen
	 */
	public void setFontPoint(int fontPoint) {
		this.fontPoint = fontPoint;
	}

	/**
	 * Retrieves the configured font pount size.
	 *
	 * @return the font point size for text displayed on this screen
	 */
	public int getFontPoint() {
		return this.fontPoint;
	}

	/**
	 * Causes text to be rendered in bold type if true.
	 *
	 * @param fontBold
	 *            true if text is to be displayed as bold; otherwise, false
	 */
	public void setFontBold(boolean fontBold) {
		this.fontBold = fontBold;
	}

	/**
	 * Returns true if text is to be rendered as bold; false otherwise.
	 *
	 * @return true if text is to be displayed as bold; otherwise, false
	 */
	public boolean isFontBold() {
		return this.fontBold;
	}

	/**
	 * Causes text to be rendered in italic type if true.
	 *
	 * @param fontItalic
	 *            true if text is to be displayed as italic; otherwise, false
	 */
	public void setFontItalic(boolean fontItalic) {
		this.fontItalic = fontItalic;
	}

	/**
	 * Returns true if text is to be rendered as italic; false otherwise.
	 *
	 * @return true if text is to be displayed as italic; otherwise, false
	 */
	public boolean isFontItalic() {
		return this.fontItalic;
	}

	/**
	 * Causes text to be rendered as underlined if true.
	 *
	 * @param fontUnderline
	 *            true if text is to be displayed underlined; otherwise, false
	 */
	public void setFontUnderline(boolean fontUnderline) {
		this.fontUnderline = fontUnderline;
	}

	/**
	 * Returns true if text is to be rendered as underlined; false otherwise.
	 *
	 * @return true if text is to be displayed as underlined; otherwise, false
	 */
	public boolean isFontUnderline() {
		return this.fontUnderline;
	}

	/**
	 * Sets the color with which text elements are rendered.
	 *
	 * @param fontColor
	 *            the color with which text elements are to be rendered
	 */
	public void setFontColor(int fontColor) {
		this.fontColor = fontColor;
	}

	/**
	 * Retrieves the configured font color.
	 *
	 * @return the color with which text elements are to be rendered
	 */
	public int getFontColor() {
		return this.fontColor;
	}

	/**
	 * Sets the font family name for display of text in text elements.
	 *
	 * @param fontFamily
	 *            the font family name for display of text in this screen's
	 *            elements
	 */
	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}

	/**
	 * Retrieves the configured font family.
	 *
	 * @return the font family name for display of text in this screen's
	 *         elements
	 */
	public String getFontFamily() {
		return this.fontFamily;
	}

	/**
	 * Sets the primary color with which the background of this screen is
	 * rendered.
	 *
	 * @param backgroundColor
	 *            the primary color with which the background of this screen is
	 *            to be rendered
	 */
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	/**
	 * Retrieves the configured primary background color.
	 *
	 * @return the primary color with which the background of this screen is to
	 *         be rendered
	 */
	public int getBackgroundColor() {
		return this.backgroundColor;
	}

	/**
	 * Sets the secondary color with which the background of this screen is
	 * rendered.
	 *
	 * @param backgroundColor2
	 *            the secondary color with which the background of this screen
	 *            is to be rendered
	 */
	public void setBackgroundColor2(int backgroundColor2) {
		this.backgroundColor2 = backgroundColor2;
	}

	/**
	 * Retrieves the configured secondary background color.
	 *
	 * @return the secondary color with which the background of this screen is
	 *         to be rendered
	 */
	public int getBackgroundColor2() {
		return this.backgroundColor2;
	}

	/**
	 * Sets the style of border to be rendered around screen elements with
	 * borders turned on.
	 *
	 * @param borderStyle
	 *            the style of border to be rendered around screen elements with
	 *            borders turned on
	 */
	public void setBorderStyle(int borderStyle) {
		this.borderStyle = borderStyle;
	}

	/**
	 * Retrieves the configured border style.
	 *
	 * @return the style of border to be rendered around screen elements with
	 *         borders turned on
	 */
	public int getBorderStyle() {
		return this.borderStyle;
	}

	/**
	 * Sets the color to be rendered as the border around screen elements with
	 * borders turned on.
	 *
	 * @param borderColor
	 *            the color to be rendered as the border around screen elements
	 *            with borders turned on
	 */
	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
	}

	/**
	 * Retrieves the configured border color.
	 *
	 * @return the color to be rendered as the border around screen elements
	 *         with borders turned on
	 */
	public int getBorderColor() {
		return this.borderColor;
	}

	/**
	 * Returns true if the style configuration indicates elements associated with
	 * the style are to render a border.
	 *
	 * @return true if the element is to render a border; false if it is not
	 */
	public boolean hasBorder() {
		// There is no border when borderColor is 0 or 0x00ff00ff. borderStyle is not consulted, so
		// a style value alone never turns a border on.
		return (borderColor != 0) && (borderColor != 0x00ff00ff);
	}

	/**
	 * Retrieves the configured style name.
	 *
	 * @return the name of this Style
	 */
	public String getStyleName() {
		return styleName;
	}

	/**
	 * Sets the name of this Style.
	 *
	 * @param name the name of this Style
	 */
	public void setStyleName(String name) {
		styleName = name;
	}
	
	//Padding is a comma-separated string of Left, Top, Right, Bottom
		public void setPadding(String padding){
			// Example: "4,8,4,8" sets left 4, top 8, right 4, bottom 8. Parts past the fourth are
			// ignored. With fewer than four parts, ArrayIndexOutOfBoundsException is thrown
			// partway, leaving the earlier sides already set.
			if(padding != null && padding.length() > 0){
				String[] paddings = padding.split(",");
				paddingLeft = Utilities.IntValue(paddings[0]);
				paddingTop = Utilities.IntValue(paddings[1]);
				paddingRight = Utilities.IntValue(paddings[2]);
				paddingBottom = Utilities.IntValue(paddings[3]);
			}
			else{
				// Null or empty text resets all four sides to 0 rather than keeping the previous
				// values.
				paddingBottom = 0;
				paddingRight = 0;
				paddingTop = 0;
				paddingLeft = 0;
			}
		}

		public void setPaddingLeft(int padding){
			this.paddingLeft = padding;
		}

		public void setPaddingTop(int padding) {
			this.paddingTop = padding;
		}

		public void setPaddingRight(int padding) {
			this.paddingRight = padding;
		}

		public void setPaddingBottom(int padding){
			this.paddingBottom = padding;
		}

		/**
		 * Retrieves the configured left padding.
		 *
		 * @return the number of pixels to use as left padding
		 */
		public int getPaddingLeft() {
			return this.paddingLeft;
		}
		
		public int getPaddingTop() {
			return this.paddingTop;
		}
		
		public int getPaddingRight() {
			return this.paddingRight;
		}
		
		public int getPaddingBottom() {
			return this.paddingBottom;
		}

	/**
	 * Populates this StyleConfig from the given cursor, as read from the
	 * database. A Style defines the physical appearance of a visible screen element.
	 * 
	 * @param configCursor
	 * @throws BadConfigException
	 */
	@Override
	public void populate(Cursor configCursor) throws BadConfigException{
		// At least 12 columns are required. Values are read by name, so extra columns and column
		// order are harmless. The style ID is not read here; it comes from the constructor.
		if (configCursor.getColumnCount() < 12) {
			PyxisLog.e("Pyxis", "Bad config trying to populate style config");
			throw new BadConfigException("Style with fewer than 12 columns");
		}
		// set the data based on the returned cursor
		this.setFontPoint(Utilities.getColumnIntValue(configCursor,fontPointName));
		// These flags are stored as text and converted with getBoolean.
		this.setFontBold(getBoolean(Utilities.getColumnStringValue(configCursor,fontBoldName)));
		this.setFontItalic(getBoolean(Utilities.getColumnStringValue(configCursor,fontItalicName)));
		this.setFontUnderline(getBoolean(Utilities.getColumnStringValue(configCursor,fontUnderlineName)));
		this.setFontColor(Utilities.getColumnIntValue(configCursor,fontColorName));
		this.setFontFamily(Utilities.getColumnStringValue(configCursor,fontFamilyName));
		this.setBackgroundColor(Utilities.getColumnIntValue(configCursor,backgroundColorName));
		this.setBackgroundColor2(Utilities.getColumnIntValue(configCursor,backgroundColor2Name));
		this.setBorderStyle(Utilities.getColumnIntValue(configCursor,borderStyleName));
		this.setBorderColor(Utilities.getColumnIntValue(configCursor,borderColorName));
		// Padding is one text column split by setPadding, so too few parts throws an unchecked
		// exception here rather than BadConfigException.
		this.setPadding(Utilities.getColumnStringValue(configCursor, paddingName));
		this.setStyleName(Utilities.getColumnStringValue(configCursor,styleNameName));
	}

	/**
	 * Returns a new StyleConfig which copies the display settings of this StyleConfig.
	 */
	@Override
	public StyleConfig clone(){
		// Copies display settings only. The copy has ID 0 and a null style name, and it is not
		// read from the database.
		StyleConfig newStyleConfig = new StyleConfig();
		newStyleConfig.setBackgroundColor(this.backgroundColor);
		newStyleConfig.setBackgroundColor2(this.backgroundColor2);
		newStyleConfig.setBorderColor(this.borderColor);
		newStyleConfig.setBorderStyle(this.borderStyle);
		newStyleConfig.setFontBold(this.fontBold);
		newStyleConfig.setFontColor(this.fontColor);
		newStyleConfig.setFontFamily(this.fontFamily);
		newStyleConfig.setFontItalic(this.fontItalic);
		newStyleConfig.setFontPoint(this.fontPoint);
		newStyleConfig.setFontUnderline(this.fontUnderline);
		newStyleConfig.setPaddingBottom(this.paddingBottom);
		newStyleConfig.setPaddingLeft(this.paddingLeft);
		newStyleConfig.setPaddingRight(this.paddingRight);
		newStyleConfig.setPaddingTop(this.paddingTop);
		
		return newStyleConfig;
	}
	
	@Override
	public Cursor getConfigData(String configSection){
		Cursor configCursor = null;
		// Unpackaged configs use ConfigBase's standard lookup. Only packaged configs select a
		// platform-specific row.
		Boolean isPackaged = DBConfig.getInstance().isPackagedConfig();
		if(!isPackaged)
		{
			configCursor = super.getConfigData(configSection);
		}
		else{
			String query = null;
			// %1$s is the table (the section), %2$s this style's ID and %3$s the current user's
			// platform ID, each reused across the selects. Example: style 5 on platform P yields
			// the P row if present, otherwise the IsDefault = 1 row for 5.
			try{
				// platform-specific style, falling back to the default style when none exists for the platform
				query = String.format("Select * FROM %1$s WHERE StyleID = %2$s and PlatformID = '%3$s' UNION SELECT * FROM %1$s WHERE StyleID = %2$s and IsDefault = 1" +
						" AND StyleID not in (Select StyleID FROM %1$s WHERE StyleID = %2$s and PlatformID = '%3$s')", 
						configSection, Integer.toString(this.id), User.Current().getPlatformID());
				
				// No bind arguments are passed, because every value is already in the SQL text.
				configCursor = sqliteHelper.executeRawQuery(query, null);
			}
			catch (Exception exc) {
				PyxisLog.w("Pyxis", "Error retrieving configuration for section:" + configSection);
				if(configCursor != null)
					configCursor.close();
				configCursor = null;
			}
		}
		
		return configCursor;
	}
}
