/*
 * Turns one row of the ControlConfig table into a typed control description. populate reads each
 * named column from a Cursor as a string and hands it to a setter, which keeps it as text or
 * converts it with the inherited getInt/getBoolean or an enum convert method. Three columns
 * (ControlOrder, IsStickyHeaderValue, FindResultsScreenHost) take other paths, noted at populate's
 * end. Column count is checked in stages (34, 43, 44, 45), so an older table fails partway, with
 * the earlier fields already set. Most getters return stored values, but a few derive results:
 * getLabel falls back to the control name, getEditable forces label-mask edit fields to
 * non-editable, ordinality limits are parsed lazily from the input-mask string, and images and
 * event scripts are fetched through the DBConfig singleton by their stored IDs.
 */
package com.torbera.NY511.configobjects;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.annotations.ConfigSection;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.util.Arrays;

/**
 * Binds the class to the ControlConfig section keyed by ControlID; populate never reads that
 * column, because the ID arrives through the constructor instead.
 */
@ConfigSection(name = "ControlConfig", primaryKey = "ControlID")
public class Control extends ConfigBase
{
	private static final long serialVersionUID = 2981565062927655053L;

	/**
	 * Column names passed with the cursor to Utilities.getColumnStringValue or getColumnIntValue
	 * in populate, one constant per column read.
	 */
	private static final String controlIDName = "ControlID";
	private static final String viewIDName = "ViewID";
	private static final String sectionControlIDName = "SectionControlID";
	private static final String labelName = "Label";
	private static final String typeName = "Type";
	private static final String inputMaskName = "InputMask";
	private static final String editableName = "Editable";
	private static final String maxLengthName = "MaxLength";
	private static final String styleIDName = "StyleID";
	private static final String findFieldName = "FindField";
	private static final String widthName = "Width";
	private static final String deviceCalendarMappingName = "DeviceCalendarMapping";
	private static final String callActivityPrefillName = "CallActivityPrefill";
	private static final String emailActivityPrefillName = "EmailActivityPrefill";
	private static final String paneName = "Pane";
	private static final String parentControlIDName = "ParentControlID";
	private static final String justificationName = "Justification";
	private static final String sendOnUploadName = "SendOnUpload";
	private static final String uploadDefaultName = "UploadDefault";
	private static final String hideControlsWithNoValueName = "HideControlsWithNoValue";
	private static final String launchScreenIDName = "LaunchScreenID";
	private static final String launchViewIDName = "LaunchViewID";
	private static final String showLabelName = "ShowLabel";
	private static final String defaultImageIDName = "DefaultImageID";
	private static final String visibleName = "Visible";
	private static final String controlNameName = "ControlName";
	private static final String onFocusScriptIDName = "OnFocusScriptID";
	private static final String onUnFocusScriptIDName = "OnUnFocusScriptID";
	private static final String onChangeScriptIDName = "OnChangeScriptID";
	private static final String focusableName = "Focusable";
	private static final String minValueName = "MinValue";
	private static final String maxValueName = "MaxValue";
	private static final String rollOverImageIDName = "RollOverImageID";
	private static final String hintTextName = "HintText";
	private static final String labelStyleIDName = "LabelStyleID";
	private static final String transitionStyleName = "TransitionStyle";
	private static final String stickyHeaderName = "StickyHeader";
	private static final String onClickBehaviorName = "OnClickBehavior";
	private static final String targetScreenHostIDName = "TargetScreenHostID";
	private static final String rolloverStyleIDName = "RolloverStyleID";
	private static final String rolloverLabelStyleIDName = "RolloverLabelStyleID";
	private static final String backGroundImageModeName = "BackGroundImageMode";
	private static final String framePaddingName = "FramePadding";
	private static final String scaleTypeName = "ScaleType";
	private static final String mpFormatName = "MpFormat";
	private static final String findResultsScreenHostName = "IsFindResultsScreenHost";
	private static final String controlOrderName = "ControlOrder";
	private static final String isStickyHeaderValueName = "IsStickyHeaderValue";
	
	private int mViewID;
	private int mSectionControlID;
	private String mLabel;
	private Enums.EControlType mType;
	
	/**
	 * Raw input-mask text, kept beside its integer form because the ordinality getters read a
	 * "min,max" pair from it.
	 */
	private String mInputMaskString;
	/**
	 * Integer form of the input mask, compared against the EDIT_*_MASK constants below.
	 */
	private int mInputMask;
	private Enums.EEditableType mEditable;
	private int mMaxLength;
	private int mStyleID;
	private boolean mIsFindField;
	private boolean findResultsScreenHost;
	private int mWidth;
	private String mCallActivityPrefill;
	private String mEmailActivityPrefill;
	private Enums.EPane mPane;
	private int mParentControlID;
	private Enums.EJustification mJustification;
	private Enums.EHybridButtonJustification mHybridButtonJustification;
	private boolean mIsSendOnUpload;
	private String mUploadDefault;
	private boolean mHideIfEmpty;
	private int mLaunchScreenID;
	private int mLaunchViewID;
	private Enums.EShowLabelMode mShowLabel;
	private int mDefaultImageID;
	private boolean mVisible;
	private String mControlName;
	private int mOnFocusScriptID;
	private int mOnUnFocusScriptID;
	private int mOnChangeScriptID;
	private boolean mFocusable;
	private String mMinValue;
	private String mMaxValue;
	private int mRollOverImageID;
	private String mHintText;
	private int mLabelStyleID;
	private Enums.ETransitionStyle mTransitionStyle;
	private boolean mIsStickyHeader;
	private Enums.EMenuCommand mOnClickBehavior;
	private int mTargetScreenHostID;
	private int mRolloverStyleID;
	private int mRolloverLabelStyleID;
	private Enums.EBackGroundImageMode mBackGroundImageMode;
	/**
	 * Four padding values, null until setFramePadding first runs and allocates the array.
	 */
	private int[] mFramePadding;
	private Enums.EScaleType mScaleType;

	private String mpFormat;

	/**
	 * Lazily computed ordinality limits; populate sets both to -1, and the getters recompute
	 * whenever the stored value is not positive.
	 */
	private int mMinOrdinality;
	private int mMaxOrdinality;
	private int controlOrder;
	private boolean isStickyHeaderValue;
	
	/**
	 * Integer values of the InputMask column; getEditable tests EDIT_LABEL_MASK against
	 * getInputMask.
	 */
	public static final int EDIT_AUTO_MASK = 0;
	public static final int EDIT_ACTIVE_MASK = 1;
	public static final int EDIT_TEXT_MASK = 2;
	public static final int EDIT_INTEGER_MASK = 3;
	public static final int EDIT_NUMERIC_MASK = 4;
	public static final int EDIT_EMAIL_MASK = 5;
	public static final int EDIT_PHONE_MASK = 6;
	public static final int EDIT_URL_MASK = 7;
	public static final int EDIT_PIN_MASK = 8;
	public static final int EDIT_MONEY_MASK = 9;
	public static final int EDIT_LOOKUPEMAIL_MASK = 10;
	public static final int EDIT_LABEL_MASK = 11;
	public static final int EDIT_LOCATION_MASK = 12;
	public static final int EDIT_PASSWORD_MASK = 13;
	public static final int EDIT_ENCRYPTED_TEXT_MASK = 14;
	public static final int EDIT_ENCRYPTED_INTEGER_MASK = 15;
	public static final int EDIT_NUMERIC_PASSWORD_MASK = 16;
	
	/**
	 * Only the ID reaches ConfigBase; every other field keeps its Java default (0, false or null)
	 * until populate or the setters run.
	 */
	public Control(int configID)
	{
			super(configID);
	}
	
	public int getViewID() 
	{ 
		return mViewID; 
	}
	
	public void setViewID(String viewID) { mViewID = getInt(viewID); }

	public int getSectionControlID() 
	{ 
		return mSectionControlID; 
	}
	
	public void setSectionControlID(String sectionControlID) { mSectionControlID = getInt(sectionControlID); }

	public String getLabel() 
	{ 
		// A null or empty label falls back to the control name, so a row with Label "" and
		// ControlName "Phone" shows "Phone"; the result is null when both are null. getLabelOnly
		// skips this fallback.
		if (mLabel == null || mLabel.length() == 0)
			return mControlName;
		else
			return mLabel; 
	}
	
	public String getLabelOnly() 
	{ 
		return mLabel; 
	}
	
	public void setLabel(String label) { mLabel = label; }

	public Enums.EControlType getType() 
	{ 
		return mType; 
	}
	
	public void setType(String type) {	mType = Enums.EControlType.convert(type); }
	
	public int getInputMask() 
	{ 
		return mInputMask; 
	}
	
	public String getInputMaskString() 
	{ 
		return mInputMaskString; 
	}
	
	/**
	 * The same text is stored both parsed and raw; a mask such as "2,5" is meant for the
	 * ordinality getters rather than the integer form.
	 */
	public void setInputMask(String inputMask) 
	{
		mInputMask = getInt(inputMask); 
		mInputMaskString = inputMask;
	}
	
	public int getMinOrdinality() 
	{
		// Only a positive value counts as cached, so a computed minimum of 0 is parsed again on
		// every call.
		if (mMinOrdinality > 0) 
			return mMinOrdinality;
		
		// For a mask string "2,5" the split gives ["2", "5"], and the minimum comes from "2"; a
		// plain "3" gives a one-element array whose only entry is the minimum.
		String[] minmax = getInputMaskString().split(",");
		mMinOrdinality = 0;
		
		mMinOrdinality = Utilities.IntValue(minmax[0]) ;
		
		return mMinOrdinality;
	}
	
	public int getMaxOrdinality() 
	{
		// A maximum once set to Integer.MAX_VALUE is positive, so later calls return it without
		// splitting again.
		if (mMaxOrdinality > 0)
			return mMaxOrdinality;
		String[] minmax = getInputMaskString().split(",");
		// Integer.MAX_VALUE stands for no upper limit; it is replaced only when the mask holds
		// exactly two comma-separated parts, so "3" keeps the maximum unbounded while "2,5" reads
		// it from "5".
		mMaxOrdinality = Integer.MAX_VALUE;
		
		if (minmax.length==2)
			mMaxOrdinality = Utilities.IntValue(minmax[1]) ;	
		
		return mMaxOrdinality;
		
	}
	
	public Enums.EEditableType getEditable() 
	{ 
		// A label mask on an edit field overrides the configured Editable column, so such a field
		// is always reported as NONEDITABLE.
		if ((getType() == Enums.EControlType.EDIT_FIELD)  &&(getInputMask() == EDIT_LABEL_MASK))
			return Enums.EEditableType.NONEDITABLE;
		
		return mEditable; 
	}
	
	public void setEditable(String editable) { mEditable = Enums.EEditableType.convert(editable); }

	public int getMaxLength() 
	{ 
		return mMaxLength; 
	}
	
	public void setMaxLength(String maxLength) { mMaxLength = getInt(maxLength); }
	
	public int getStyleID() 
	{ 
		return mStyleID; 
	}
	
	public void setStyleID(String styleID) { mStyleID = getInt(styleID); } 

	public boolean isFindField() 
	{ 
		return mIsFindField; 
	}
	
	public void setFindField(String isFindField) { mIsFindField = getBoolean(isFindField); }
	
	public int getWidth() 
	{ 
		return mWidth; 
	}
	
	public void setWidth(String width) { mWidth = getInt(width); }
	
	public Enums.ECalendarProperty getDeviceCalendarMapping() 
	{ 
		return mDeviceCalendarMapping; 
	}
	
	public void setDeviceCalendarMapping(String deviceCalendarMapping) { mDeviceCalendarMapping = Enums.ECalendarProperty.convert(deviceCalendarMapping); }

	/**
	 * Filled only by setDeviceCalendarMapping through ECalendarProperty.convert.
	 */
	private Enums.ECalendarProperty mDeviceCalendarMapping;

	public String getCallActivityPrefill() 
	{ 
		return mCallActivityPrefill; 
	}
	
	public void setCallActivityPrefill(String callActivityPrefill) { mCallActivityPrefill = callActivityPrefill; }
	
	public String getEmailActivityPrefill() 
	{ 
		return mEmailActivityPrefill; 
	}
	
	public void setEmailActivityPrefill(String emailActivityPrefill) { mEmailActivityPrefill = emailActivityPrefill; }

	public Enums.EPane getPane() 
	{ 
		return mPane; 
	}
	
	public void setPane(String pane) { mPane = Enums.EPane.convert(pane); }

	public int getParentControlID() 
	{ 
		return mParentControlID; 
	}
	
	public void setParentControlID(String parentControlID) { mParentControlID = getInt(parentControlID); }

	public Enums.EJustification getJustification() 
	{ 
		return mJustification; 
	}
	
	public Enums.EHybridButtonJustification getHybridButtonJustification() 
	{ 
		return mHybridButtonJustification; 
	}
	
	/**
	 * One integer packs two settings: the low three bits (value % 8) select the justification and
	 * the remaining bits (value >> 3) the hybrid button justification. For 19 that gives
	 * justification 3 and hybrid button justification 2.
	 */
	public void setJustification(String justification)
	{
		int iJustification = getInt(justification);
		mJustification = Enums.EJustification.convert(iJustification % 8);
		mHybridButtonJustification = Enums.EHybridButtonJustification.convert(iJustification >> 3);
	}

	public boolean isSendOnUpload() 
	{ 
		return mIsSendOnUpload; 
	}
	
	public void setSendOnUpload(String isSendOnUpload) { mIsSendOnUpload = getBoolean(isSendOnUpload);  }
	
	public String getUploadDefault() 
	{ 
		return mUploadDefault; 
	}
	
	public void setUploadDefault(String uploadDefault) { mUploadDefault = uploadDefault; }
	
	public boolean IsHideIfEmpty()
	{
		return mHideIfEmpty;
	}
	
	public void setHideControlsWithNoValue(String hideIfEmpty)
	{
		mHideIfEmpty = getBoolean(hideIfEmpty);
	}
	
	public int getLaunchScreenID() 
	{ 
		return mLaunchScreenID; 
	}
	
	public void setLaunchScreenID(String launchScreenID) { mLaunchScreenID = getInt(launchScreenID); }
	
	public int getLaunchViewID() 
	{ 
		return mLaunchViewID; 
	}
	
	public void setLaunchViewID(String launchViewID) { mLaunchViewID = getInt(launchViewID); }
	
	public Enums.EShowLabelMode getShowLabel() 
	{ 
		return mShowLabel; 
	}
	
	public void setShowLabel(String showLabel) { mShowLabel = Enums.EShowLabelMode.convert(showLabel); }

	/**
	 * Each call asks DBConfig for the raw resource bytes; getDefaultImageBitmap instead goes
	 * through DBConfig's cached image lookup with the same ID.
	 */
	public byte[] getDefaultImage()
	{
			return DBConfig.getInstance().getResourceByID(mDefaultImageID);
	}
	public Bitmap getDefaultImageBitmap()
	{
			return DBConfig.getInstance().getCachedImageResource(mDefaultImageID);
	}
	
	public void setDefaultImageID(String defaultImageID) { mDefaultImageID = getInt(defaultImageID); }

	public boolean isVisible() 
	{ 
		return mVisible; 
	}
	
	/**
	 * Unlike the other setters this takes a boolean, so populate converts the Visible column with
	 * getBoolean before calling it.
	 */
	public void setVisible(boolean visible) { mVisible = visible; }

	public String getControlName() 
	{ 
		return mControlName; 
	}
	
	public void setControlName(String controlName) { mControlName = controlName; }
	
	public int getOnFocusScriptID() 
	{ 
		return mOnFocusScriptID; 
	}
	
	public void setOnFocusScriptID(String onFocusScriptID) { mOnFocusScriptID = getInt(onFocusScriptID); }
	
	public int getOnUnFocusScriptID() 
	{ 
		return mOnUnFocusScriptID; 
	}
	
	public void setOnUnFocusScriptID(String onUnFocusScriptID) { mOnUnFocusScriptID = getInt(onUnFocusScriptID); }

	public int getOnChangeScriptID() 
	{ 
		return mOnChangeScriptID; 
	}
	
	public void setOnChangeScriptID(String onChangeScriptID) { mOnChangeScriptID = getInt(onChangeScriptID); }
	
	/**
	 * The three script getters resolve through DBConfig on every call; this class stores only the
	 * IDs.
	 */
	public EventScript getOnFocusScript()
	{
		if (getOnFocusScriptID() < 10) // IDs below 10 mean no script
				return null;
		return DBConfig.getInstance().getEventScript(getOnFocusScriptID());
	}
	
	public EventScript getOnUnFocusScript()
	{
		if (getOnUnFocusScriptID() < 10) // IDs below 10 mean no script
				return null;
		return DBConfig.getInstance().getEventScript(getOnUnFocusScriptID());
	}
	
	public EventScript getOnChangeScript()
	{
		if (getOnChangeScriptID() < 10) // IDs below 10 mean no script
				return null;
		return DBConfig.getInstance().getEventScript(getOnChangeScriptID());
	}

	public boolean isFocusable()
	{
		return mFocusable;
	}

	public void setFocusable(String focusable)
	{
		mFocusable = getBoolean(focusable);
	}
	
	public String getMinValue()
	{
		return mMinValue;
	}
	
	public void setMinValue(String minValue)
	{
		mMinValue = minValue;
	}
	
	public String getMaxValue()
	{
		return mMaxValue;
	}
	
	public void setMaxValue(String maxvalue)
	{
		mMaxValue = maxvalue;
	}

	/**
	 * Same lookup pattern as the default image: raw bytes here, the cached Bitmap in
	 * getRollOverImageBitmap.
	 */
	public byte[] getRollOverImage() 
	{ 
		return DBConfig.getInstance().getResourceByID(mRollOverImageID);	
	}
	
	public Bitmap getRollOverImageBitmap()
	{
			return DBConfig.getInstance().getCachedImageResource(mRollOverImageID);
	}
	
	public void setRollOverImageID(String rollOverImageID) { mRollOverImageID = getInt(rollOverImageID); }
	
	public String getHintText()
	{
		return mHintText;

	}
	
	public void setHintText(String hintText)
	{
		mHintText = hintText;
	}

	public int getLabelStyleID() 
	{ 
		return mLabelStyleID; 
	}
	
	public void setLabelStyleID(String labelStyleID) { mLabelStyleID = getInt(labelStyleID); }

	public Enums.ETransitionStyle getTransitionStyle() 
	{ 
		return mTransitionStyle; 
	}
	
	public void setTransitionStyle(String transitionStyle) { mTransitionStyle = Enums.ETransitionStyle.convert(transitionStyle); }
	
	public boolean isStickyHeader()
	{
		return mIsStickyHeader;
	}
	
	public void setStickyHeader(String isStickyHeader)
	{
		mIsStickyHeader = getBoolean(isStickyHeader);
	}

	public Enums.EMenuCommand getOnClickBehavior() 
	{ 
		return mOnClickBehavior; 
	}
	
	public void setOnClickBehavior(String onClickBehavior) 
	{ 
		// The integer is parsed outside the try block; only the enum conversion is guarded.
		int iOnClickBehavior = getInt(onClickBehavior);
		Enums.EMenuCommand command = Enums.EMenuCommand.COMMAND_NONE;
		
		// An integer with no matching EMenuCommand makes convert throw IllegalArgumentException,
		// which is logged, and the field falls back to COMMAND_NONE instead of failing populate.
		try
		{
		command = Enums.EMenuCommand.convert(iOnClickBehavior);
		}catch(IllegalArgumentException e)
		{
			PyxisLog.e("Pyxis", "Error converting onClickBehavior:" +onClickBehavior
																 + " defaulting to none");
		}
		mOnClickBehavior = command;
	}
	
	public int getTargetScreenHostID() 
	{ 
		return mTargetScreenHostID; 
	}
	
	public void setTargetScreenHostID(String targetScreenHostID) { mTargetScreenHostID = getInt(targetScreenHostID); }

	public int getRolloverStyleID() 
	{ 
		return mRolloverStyleID; 
	}
	
	public void setRolloverStyleID(String rolloverStyleID) { mRolloverStyleID = getInt(rolloverStyleID); }
	
	public int getRolloverLabelStyleID() 
	{
		return mRolloverLabelStyleID; 
	}
	
	public void setRolloverLabelStyleID(String rolloverLabelStyleID) { mRolloverLabelStyleID = getInt(rolloverLabelStyleID); }

	public Enums.EBackGroundImageMode getBackGroundImageMode() 
	{
		return mBackGroundImageMode; 
	}
	
	public void setBackGroundImageMode(String backGroundImageMode) { mBackGroundImageMode = Enums.EBackGroundImageMode.convert(backGroundImageMode); }

	public int[] getFramePadding() 
	{
		return mFramePadding; 
	}
	
	public void setFramePadding(String string)
	{
		// The array is allocated before the empty check, so a null or empty input still leaves
		// four zeros rather than null, and later calls reuse the same array.
		if (mFramePadding == null)
			mFramePadding = new int[4];
		
		if (string == null || string.length() < 1)
			return;
		
		String[] split = string.split(",");
		// A wrong count is only logged; parsing still continues with whatever entries are present.
		if (split.length != 4)
			PyxisLog.e("Pyxis", "Error setting frame padding, input was: " + string);
		int added = 0;
		// Entries that Utilities.isInt rejects are skipped without taking a slot, and parsing
		// stops once four values are stored. For example "1,x,2,3,4" yields [1,2,3,4], while "5,6"
		// logs twice and leaves [5,6] followed by the two previous or zero values.
		for (int i = 0; i<split.length && added < 4; ++i)
		{
			String s = split[i];
			if (Utilities.isInt(s))
			{
				mFramePadding[added++] = Utilities.IntValue(s);
			}
		}
		if (added < 4) PyxisLog.e("Pyxis", "Error setting frame padding, only: " + added + " values added from " + Arrays.toString(split));
	}

	public Enums.EScaleType getScaleType() 
	{
		return mScaleType; 
	}
	
	public void setScaleType(String scaleType) { mScaleType = Enums.EScaleType.convert(scaleType); }
	
	public boolean isStatusTextControl()
	{
		// The match is exact and case-sensitive on the control name, and it applies only to
		// EDIT_FIELD controls.
		return (mType == Enums.EControlType.EDIT_FIELD && mControlName.equals("StatusText"));
	}
	
	public void setMpFormat(String value)
	{
		mpFormat = value;
	}
	
	public String getMpFormat()
	{
		return mpFormat;
	}

	public void setFindResultsScreenHost(String value) {
		findResultsScreenHost = getBoolean(value);
		
	}
	public void setControlOrder(int controlorder)
	{
		controlOrder = controlorder;
	}
	
	public int getControlOrder()
	{
		return controlOrder;
	}
	
	public boolean isFindResultsScreenHost()
	{
		return findResultsScreenHost;
	}
	
	public boolean getIsStickyHeaderValue()
	{
		return isStickyHeaderValue;
	}
	
	/**
	 * Only the exact value 1 means true; 0, 2 or any other integer all give false.
	 */
	private void setIsStickyHeaderValue(int columnIntValue)
	{
		if (columnIntValue == 1){
			isStickyHeaderValue = true;
		}
		else{
			isStickyHeaderValue = false;
		}
	}
	
	@Override
	public String toString()
	{
		// Uses getLabel, so a control without a label prints its control name instead.
		return String.format("Control #%d (%s)", getID(), getLabel());
	}

	public boolean isValidForUploadDefault() {
		// These layout and container types are excluded; every other control type, including a
		// null type, counts as valid.
		if(mType == Enums.EControlType.ASSOCIATION || 
				mType == Enums.EControlType.EMPTY_ROW ||
				mType == Enums.EControlType.SEPARATOR ||
				mType == Enums.EControlType.TITLE ||
				mType == Enums.EControlType.SCREEN_CONTAINER ||
				mType == Enums.EControlType.COLLAPSIBLE_FIELD ||
				mType == Enums.EControlType.QR_FIELD){
			return false;
		}
		
		return true;
	}

	@Override
	public void populate(Cursor configCursor) throws BadConfigException {
		// Columns are checked in stages, and each check throws BadConfigException before reading
		// the columns beyond it. A table with 40 columns therefore fails at the 43 check with the
		// first block of fields already populated on this object.
		final int maxIndex = configCursor.getColumnCount();
		if (maxIndex < 34) {
			String err = "Control with fewer than 34 columns; is this a pre-7.0 config?";
			PyxisLog.e("Pyxis", "Bad ControlConfig: " + err);
			throw new BadConfigException(err);
		}
		
		setViewID(Utilities.getColumnStringValue(configCursor, viewIDName));
		setSectionControlID(Utilities.getColumnStringValue(configCursor, sectionControlIDName));
		setLabel(Utilities.getColumnStringValue(configCursor, labelName));
		setType(Utilities.getColumnStringValue(configCursor, typeName));
		
		setInputMask(Utilities.getColumnStringValue(configCursor, inputMaskName));
		setEditable(Utilities.getColumnStringValue(configCursor, editableName));
		setMaxLength(Utilities.getColumnStringValue(configCursor, maxLengthName));
		setStyleID(Utilities.getColumnStringValue(configCursor, styleIDName));
		setFindField(Utilities.getColumnStringValue(configCursor, findFieldName));
		setWidth(Utilities.getColumnStringValue(configCursor, widthName));
		setDeviceCalendarMapping(Utilities.getColumnStringValue(configCursor, deviceCalendarMappingName));
		setCallActivityPrefill(Utilities.getColumnStringValue(configCursor, callActivityPrefillName));
		setEmailActivityPrefill(Utilities.getColumnStringValue(configCursor, emailActivityPrefillName));
		
		setPane(Utilities.getColumnStringValue(configCursor, paneName));
		setParentControlID(Utilities.getColumnStringValue(configCursor, parentControlIDName));
		setJustification(Utilities.getColumnStringValue(configCursor, justificationName));
		setSendOnUpload(Utilities.getColumnStringValue(configCursor, sendOnUploadName));
		setUploadDefault(Utilities.getColumnStringValue(configCursor, uploadDefaultName));
		setHideControlsWithNoValue(Utilities.getColumnStringValue(configCursor, hideControlsWithNoValueName));
		setLaunchScreenID(Utilities.getColumnStringValue(configCursor, launchScreenIDName));
		setLaunchViewID(Utilities.getColumnStringValue(configCursor, launchViewIDName));
		setShowLabel(Utilities.getColumnStringValue(configCursor, showLabelName));
		setDefaultImageID(Utilities.getColumnStringValue(configCursor, defaultImageIDName));
		// Visible is converted here because setVisible takes a boolean, not a string.
		setVisible(getBoolean(Utilities.getColumnStringValue(configCursor, visibleName)));
		setControlName(Utilities.getColumnStringValue(configCursor, controlNameName));
		setOnFocusScriptID(Utilities.getColumnStringValue(configCursor, onFocusScriptIDName));
			
		setOnUnFocusScriptID(Utilities.getColumnStringValue(configCursor, onUnFocusScriptIDName));
			
		setOnChangeScriptID(Utilities.getColumnStringValue(configCursor, onChangeScriptIDName));
		
		setFocusable(Utilities.getColumnStringValue(configCursor, focusableName));
		setMinValue(Utilities.getColumnStringValue(configCursor, minValueName));
		setMaxValue(Utilities.getColumnStringValue(configCursor, maxValueName));
		setRollOverImageID(Utilities.getColumnStringValue(configCursor, rollOverImageIDName)); 
		setHintText(Utilities.getColumnStringValue(configCursor, hintTextName));
		// Resetting to -1 discards limits cached from an earlier populate, so the ordinality
		// getters re-read them from the new input mask.
		mMinOrdinality = -1;
		mMaxOrdinality = -1;

		if (maxIndex < 43) {
			String err = "Control with fewer than 43 columns; is this a 7.0 config?";
			PyxisLog.e("Pyxis", "Bad ControlConfig: " + err);
			throw new BadConfigException(err);
		}
		
		setLabelStyleID(Utilities.getColumnStringValue(configCursor, labelStyleIDName));
		setTransitionStyle(Utilities.getColumnStringValue(configCursor, transitionStyleName));
		setStickyHeader(Utilities.getColumnStringValue(configCursor, stickyHeaderName));
			
		setOnClickBehavior(Utilities.getColumnStringValue(configCursor, onClickBehaviorName));
		setTargetScreenHostID(Utilities.getColumnStringValue(configCursor, targetScreenHostIDName));
		setRolloverStyleID(Utilities.getColumnStringValue(configCursor, rolloverStyleIDName));
		setRolloverLabelStyleID(Utilities.getColumnStringValue(configCursor, rolloverLabelStyleIDName));
		setBackGroundImageMode(Utilities.getColumnStringValue(configCursor, backGroundImageModeName));
		// An empty FramePadding column still leaves a zero-filled array here, so getFramePadding
		// returns non-null after populate passes this point.
		setFramePadding(Utilities.getColumnStringValue(configCursor, framePaddingName));

		if (maxIndex < 44) {
			String err = "Control with fewer than 44 columns; is this a 7.1 config?";
			PyxisLog.e("Pyxis", "Bad ControlConfig: " + err);
			throw new BadConfigException(err);
		}
		
		setScaleType(Utilities.getColumnStringValue(configCursor, scaleTypeName));
		setMpFormat(Utilities.getColumnStringValue(configCursor, mpFormatName));
		if (maxIndex < 45) {
			String err = "Control with fewer than 45 columns; is this a 7.2 config?";
			PyxisLog.e("Pyxis", "Bad ControlConfig: " + err);
			throw new BadConfigException(err);
		}
		// IsFindResultsScreenHost, like most columns, is read as text and converted with
		// getBoolean in its setter.
		setFindResultsScreenHost(Utilities.getColumnStringValue(configCursor, findResultsScreenHostName));
		// ControlOrder and IsStickyHeaderValue are read as integers through getColumnIntValue, not
		// as strings, and the sticky header value is true only for exactly 1.
		setControlOrder(Utilities.getColumnIntValue(configCursor, controlOrderName));
		setIsStickyHeaderValue(Utilities.getColumnIntValue(configCursor, isStickyHeaderValueName));
	}
}
