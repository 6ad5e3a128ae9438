/*
 * Form control that keeps two text views, an editable StyledEditText and a read-only
 * StyledTextView, both built from the control config in createInnerField, and shows whichever
 * matches the current editable state through getTextView. setEditable swaps the shown view and
 * carries its text across, while setValue, getValue and focus calls always act on the current
 * view. Read-only values can be auto-linked for web URLs, emails, map addresses and phone numbers,
 * with phone matches filtered by digit count. Once setChangeListener registers it, typing in the
 * editable view marks the form dirty and runs the OnChange script through the TextWatcher
 * callbacks.
 */
package com.torbera.NY511.ui.controls;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.configobjects.StyleConfig;
import com.torbera.NY511.ui.FormFactory;
import com.torbera.NY511.ui.StyleFactory;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.views.RelativeDataView;
import com.torbera.NY511.util.Utilities;

import java.util.regex.Pattern;

/**A text control which can be edited or not.*/
public class TextControl extends FormControlContainer implements TextWatcher{
	/** Minimum number of digits to qualify as a phone number when auto-linking numbers. */
    private static final int PHONE_NUMBER_MINIMUM_DIGITS = 7;
    /** Line delimiter for Windows. */
    private static final CharSequence WINDOWS_NEWLINE = "\r\n";
    /** Line delimiter for current system. */
    private static final CharSequence LOCAL_NEWLINE = System.getProperty("line.separator");
    
	/**
	 * Threshold on the configured max length: default-text editors allowing more than 50
	 * characters get the long-message, multi-line input type.
	 */
	public static final int LONG_MESSAGE = 50;
	/**
     * The EditText version of this control for editable displays
     */
    private StyledEditText editableTextView;
    /**
     * The TextView version of this control for read-only
     */
    private StyledTextView nonEditableTextView;
    
	/** Pattern used for auto-linking phone numbers in read-only text controls. */
    public static final Pattern PHONE_PATTERN = Pattern.compile(
                      // sdd = space, dot, or dash
                      // xxx-xxxx
                      // (xxx) xxx-xxxx
                      // +x xxx-xxx-xxxx
                      // +x xxx xxx xxxx
            "(\\+[0-9]+[\\- \\.]*)?"
            + "(\\([0-9]+\\)[\\- \\.]*)?"
            // second number must begin with digit
            + "([0-9][0-9\\- \\.][0-9\\- \\.]+[0-9])"); //$NON-NLS-1$

    /** Filter used for auto-linking phone numbers in read-only text controls.
     * Checks the number of digits that occurs before starting the Linkify.*/
    public static final Linkify.MatchFilter phoneNumberMatchFilter =
			new Linkify.MatchFilter() {
    			/**Checks the number of digits contained in a RegEx match. */
    			public final boolean acceptMatch(CharSequence s, int start, int end) {
    				// Rejected unless the match starts the text or follows whitespace, so digits
    				// glued to a preceding word are never linked.
    				boolean result = false;
    				// Example: in "call 555-1234" the match follows a space and reaches seven
    				// digits at the final 4, so it is accepted; "555-12" ends with five digits and
    				// is rejected.
    				if (start == 0 || Character.isWhitespace(s.charAt(start - 1))) {
    					int digitCount = 0;
    					for (int i = start; i < end; i++) {
    						if (Character.isDigit(s.charAt(i))) {
    							digitCount++;
    							// Stops scanning as soon as seven digits are seen; the rest of the
    							// match does not change the result.
    							if (digitCount >= PHONE_NUMBER_MINIMUM_DIGITS) {
    								result = true;
    								break;
    							}
    						}
    					}
    				}
    				return result;
    			}
    };
    
    /**Indicates if links in a text value should be linkified for Phone numbers and URLs.*/
    private boolean isLinkifyEnabled;
	
	public TextControl(BaseActivity activity, Control controlConfig, RelativeDataView  parentDataView){
		super(activity, controlConfig, parentDataView);
	}
	public TextControl(BaseActivity activity){
		super(activity);
	}
	@Override
	public synchronized void dispose() {
		// Listeners and both view references are dropped before the parent disposes, so no click
		// or focus callback reaches a disposed control.
		isDisposed = true;
		if (mInnerLayout != null){
			mInnerLayout.setOnFocusChangeListener(null);
			mInnerLayout.setOnClickListener(null);
		}
		editableTextView = null;
		nonEditableTextView = null;
		super.dispose();
	}
	
	/**
	 * Label-mask controls are never made editable: the parent always receives false for them
	 * whatever is passed.
	 */
	public void setEditable(boolean iseditable){
		TextView oldView = getTextView();
		super.setEditable(iseditable && !isLabelInputMaskTextField());
		TextView newView = getTextView();
		// Only when the mode really changed is the old view removed, the new one installed as
		// value with the old text, and onCreationFinished rerun so focus, click and linkify
		// settings match the new mode.
		if(oldView != newView){
			mInnerLayout.removeView(oldView);
			this.value = newView;
			newView.setText(oldView.getText());
			addValueView();
			onCreationFinished();
			mInnerLayout.requestLayout();
		}
	}
	
	@Override
	protected View createInnerField(){
		// Both views are built once up front, so later mode swaps only exchange them instead of
		// recreating either; the one for the current mode is returned.
		editableTextView = setupTextEdit();
		nonEditableTextView = setupTextView();
		return getTextView();
	}
	
	/**
	 * Creates the text EditText, and defaults to plain text editor.
	 * @return The text EditText control.
	 */
	private StyledEditText setupTextEdit() {
		int inputType;
		boolean passwordFlag = false;

		StyledEditText textEdit = new StyledEditText(activity, styleConfig, rolloverStyleConfig);
		// Plain web-edit text is the input type kept when there is no control config.
		inputType = InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT;
		if (controlConfig != null) {
			if(controlConfig.getHintText() != null){
				textEdit.setHint(controlConfig.getHintText());
			}
			int length = controlConfig.getMaxLength();
			if (length > 0){
				setMaxLengthFilter(length, textEdit);
			}
			// Masks without their own input type use the general text settings below
			boolean useTextDefault = false;
			int inputMask = controlConfig.getInputMask();
			// Each input mask selects a keyboard type; masks without their own case, plus the
			// active mask, fall to the general text settings below.
			switch(inputMask){
				case Control.EDIT_ACTIVE_MASK:
					// The active mask also asks for focus at creation, then uses the default text
					// handling.
					textEdit.requestFocus();
					useTextDefault = true;
					break;
				case Control.EDIT_INTEGER_MASK:
				case Control.EDIT_ENCRYPTED_INTEGER_MASK:
					inputType = InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_FLAG_SIGNED;
					break;
				case Control.EDIT_NUMERIC_MASK:
					inputType = InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_FLAG_SIGNED
							| InputType.TYPE_NUMBER_FLAG_DECIMAL;
					break;
				case Control.EDIT_EMAIL_MASK:
					inputType = InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
					break;
				case Control.EDIT_PHONE_MASK:
					inputType = InputType.TYPE_CLASS_PHONE;
					break;
				case Control.EDIT_URL_MASK:
					inputType = InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_URI;
					break;
				case Control.EDIT_PIN_MASK:
					inputType = InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
					break;
				case Control.EDIT_MONEY_MASK:
					inputType = InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_FLAG_SIGNED
							| InputType.TYPE_NUMBER_FLAG_DECIMAL;
					break;
				case Control.EDIT_PASSWORD_MASK:
					// Password masks set their input type and a PasswordTransformationMethod
					// directly and raise passwordFlag, so the shared setInputType at the end skips
					// them and cannot replace this type.
					textEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					textEdit.setTransformationMethod(new PasswordTransformationMethod());
					passwordFlag = true;
					break;
				case Control.EDIT_NUMERIC_PASSWORD_MASK:
					textEdit.setInputType(InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_FLAG_SIGNED
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					textEdit.setTransformationMethod(new PasswordTransformationMethod());
					passwordFlag = true;
					break;
				default:
					useTextDefault = true;
					break;
			}
			if (useTextDefault) {
				//long text gets a multi-line input type
				textEdit.setSingleLine(false);
				// Example: a max length of 80 gives the long-message multi-line type; 50 or an
				// unset 0 gives web-edit text.
				if(controlConfig.getMaxLength() > LONG_MESSAGE){
					inputType = InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE
								| InputType.TYPE_TEXT_FLAG_MULTI_LINE;
				}else{
					inputType = InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT;
				}
			}
		}
		if(!passwordFlag){
			textEdit.setInputType(inputType);
		}	
		// No ellipsizing on the editor, so the full entered text stays visible.
		textEdit.setEllipsize(null);
		return textEdit;
	}

	/**
	 * Creates the read-only TextView
	 * @return the read-only TextView.
	 */
	private StyledTextView setupTextView() {
		StyledTextView textView;
		textView = new StyledTextView(activity, styleConfig, rolloverStyleConfig);
		// Label-mask text shows on one line, cut with an ellipsis at the end; all other read-only
		// text wraps over as many lines as needed.
		if(isLabelInputMaskTextField()){
			textView.setEllipsize(TextUtils.TruncateAt.END);
			textView.setSingleLine();
		}else{
			textView.setEllipsize(null);
			textView.setSingleLine(false);
		}
		return textView;
	}
	
	/**Sets whether to apply auto-linking for URLs and phone numbers. */
	public void setIsLinkifyEnabled(boolean enabled){
		isLinkifyEnabled = enabled;
	}

	/**
	 * Sets the max length filter on the text view
	 * @param int length
	 */
	private void setMaxLengthFilter(int length, TextView textView) {
		if (textView != null) {
			// Replaces any filters already on the view with this single length filter.
			textView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(length) });
		}
	}

	/**
	 * sets the max length filter on both text views
	 * @param int length
	 */
	public void setMaxLengthFilter(int length) {
		// Before createInnerField both views are null; the private overload skips a null view, so
		// this call is then a no-op.
		setMaxLengthFilter(length, editableTextView);
		setMaxLengthFilter(length, nonEditableTextView);
	}
	
	protected RelativeLayout.LayoutParams createInnerControlParams(){
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Any configured height other than wrap-content makes the inner view fill the container
		// vertically; the same rule applies to width below.
		if(getConfigHeight(activity, baseConfigHeight, ViewGroup.LayoutParams.WRAP_CONTENT) != ViewGroup.LayoutParams.WRAP_CONTENT){
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		if(FormFactory.getConfigWidth(activity, baseConfigWidth, controlConfig, ViewGroup.LayoutParams.WRAP_CONTENT) != ViewGroup.LayoutParams.WRAP_CONTENT){
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		} else if (isLabelInputMaskTextField()){
			// With no configured width, a label-mask field keeps its own text width instead of
			// filling the row.
			params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		return params;
	}
	
	private boolean isLabelInputMaskTextField(){
		return controlConfig != null && controlConfig.getInputMask() == Control.EDIT_LABEL_MASK;
	}
	
	@Override
	protected void setWidthAndHeightParams(ViewGroup.LayoutParams params) {
		if(controlConfig != null){
			// Outer size: height from config defaulting to wrap-content, width from config
			// defaulting to match-parent, or wrap-content for label masks.
			params.height = getConfigHeight(activity, baseConfigHeight, ViewGroup.LayoutParams.WRAP_CONTENT);
			int defaultWidth = ViewGroup.LayoutParams.MATCH_PARENT;
			if(controlConfig.getInputMask() == Control.EDIT_LABEL_MASK){
				defaultWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			params.width = FormFactory.getConfigWidth(activity, baseConfigWidth, controlConfig, defaultWidth);
		}
	}
	/**
	 * Gets the editable or non-editable TextView based on if the form is editable or not.
	 * @return tv - the new TextView
	 */
	public TextView getTextView(){
		// Returns null until createInnerField has built the views.
		return (isEditable())?editableTextView:(nonEditableTextView);	
	}
	
	@Override
	protected void applyValueStyle() {
		if (styleConfig != null) {
			// Both views are styled so a later mode swap shows the same look.
			applyStyleToView(styleConfig, rolloverStyleConfig, nonEditableTextView, normalImage, rollOverImage);		
			applyStyleToView(styleConfig, rolloverStyleConfig, editableTextView, normalImage, rollOverImage);
		}
	}
	
	@Override
	protected void applyStyleToView(StyleConfig styleConfig, StyleConfig rolloverConfig, View view, Drawable value, Drawable rolloverValue) {
		super.applyStyleToView(styleConfig, rolloverConfig, view, value, rolloverValue);
		// Only an EditText with a label whose two background colours both equal this value is
		// adjusted.
		if(styleConfig != null && label != null && view instanceof EditText && 
				styleConfig.getBackgroundColor() == 16711935 && styleConfig.getBackgroundColor2() == 16711935){
			//Shift the text down by one pixel for this background style
			int offset = Utilities.getScaledPixels(1.0F);
			// Top padding grows and bottom padding shrinks by one scaled pixel, moving the text
			// down without changing the view's total height.
			StyleFactory.setPadding(view, view.getPaddingLeft(), view.getPaddingTop() + offset, view.getPaddingRight(), view.getPaddingBottom() - offset);
		}
	}
	
	@Override
	public String getValue() {
		String returnValue = null;
		// Null only when no view exists; otherwise the current text, which may be an empty string.
		if(getTextView() != null){
			if(getTextView().getText() != null){
				returnValue = getTextView().getText().toString();
			}
		}
		return returnValue;
	}
	public void setFocus(){
		this.getTextView().requestFocus();
	}
	public boolean isFocused(){
		return this.getTextView().isFocused();
	}
	public boolean isEncryptedControl(){
		boolean isEncrypted = false;
		// With no control config the control never counts as encrypted; only the two password
		// masks and the two encrypted masks do.
		if(controlConfig != null){
			int inputMask = controlConfig.getInputMask();
			if(inputMask == Control.EDIT_PASSWORD_MASK 
				|| inputMask == Control.EDIT_NUMERIC_PASSWORD_MASK
				|| inputMask == Control.EDIT_ENCRYPTED_INTEGER_MASK
				|| inputMask == Control.EDIT_ENCRYPTED_TEXT_MASK){
				isEncrypted = true;
			}
		}
		return isEncrypted;
	}
	/**
	 * Sets the transformation method onto the edit and non edit text fields.
	 * @param TransformationMethod transformationMethod
	 */
	public void setTransformationMethod(final TransformationMethod transformationMethod) {
		// Both views are set, so the same transformation holds after a mode swap; both must
		// already exist.
		nonEditableTextView.setTransformationMethod(transformationMethod);
		editableTextView.setTransformationMethod(transformationMethod);			
	}
	/**
	 * Sets the input type onto the edit and non edit text fields.
	 * @param final InputType inputType
	 */
    public void setInputType(final int inputType) {
    	nonEditableTextView.setInputType(inputType);
    	editableTextView.setInputType(inputType);	
	}
	@Override
	public void setValue(String data) {
		// Read-only text without linkify has Windows line breaks replaced by the system separator,
		// e.g. "a\r\nb" becomes two lines with one break.
		if (data != null && !isLinkifyEnabled && !isEditable()) {
			data = data.replace(WINDOWS_NEWLINE, LOCAL_NEWLINE);
			getTextView().setText(data);
		} else {
			// Editable text, linkify text and null all land here; null text and links are handed
			// to the view unchanged.
			getTextView().setText(data, TextView.BufferType.NORMAL);
			if (isLinkifyEnabled) {
				addLinkifyLinks(getTextView());
			}
		}
	}
	/**
	 * Add links such as URL and Phone numbers to read only text field.
	 * @param textView
	 */
	private void addLinkifyLinks(TextView textView) {
		Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
		// Phone numbers use the class pattern and match filter, and each link is given the "tel:"
		// scheme.
		Linkify.addLinks(textView, PHONE_PATTERN, "tel:", phoneNumberMatchFilter, null);
	}
	@Override
	public void setChangeListener() {
		// Only the editable view is watched; text set on the read-only view never triggers the
		// callbacks.
		editableTextView.addTextChangedListener(this);		
	}

	@Override
	public void afterTextChanged(Editable s) {}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The form is marked dirty on every change, including values set by the form itself.
		setDirty();
		// Only the user's typing, in the focused field, runs the OnChange script, not the values the form sets.
		if (editableTextView.isFocused()) allowOnChangeOnce();
		runOnChangeScript();
	}
	public void setGravity(int justification){
		editableTextView.setGravity(justification);
		nonEditableTextView.setGravity(justification);
	}
	@Override
	protected View createRightImage() {
		return null;
	}
	public void onCreationFinished(){
		super.onCreationFinished();
		// Recomputed on every call, so any earlier setIsLinkifyEnabled value is replaced: links
		// are on only for read-only controls with no config or the active mask.
		isLinkifyEnabled = !isEditable() && (controlConfig == null || controlConfig.getInputMask() == Control.EDIT_ACTIVE_MASK);
		// The container itself takes no focus or clicks, so touches and focus go straight to the
		// editor, and the read-only view never takes focus.
		mInnerLayout.setFocusable(false);
		mInnerLayout.setClickable(false);
		mInnerLayout.stopSharing();
		mInnerLayout.setOnFocusChangeListener(null);
		this.nonEditableTextView.setFocusable(false);
		this.nonEditableTextView.setFocusableInTouchMode(false);
		this.nonEditableTextView.setClickable(false);
		
		this.editableTextView.setFocusable(true);
		this.editableTextView.setFocusableInTouchMode(true);
		this.editableTextView.setClickable(true);
		// A read-only control with an executor makes the whole container clickable and routes
		// clicks to mOnClickListener.
		if(!isEditable() && executor != null){
			mInnerLayout.setClickable(true);
			mInnerLayout.setFocusable(true);
			mInnerLayout.setOnClickListener(mOnClickListener);
		}
	}
	
	@Override
	public void setPyxisFocused(boolean focused) {
		super.setPyxisFocused(focused);
		if(focused){
			// Gaining focus moves real view focus to whichever text view is showing.
			this.getTextView().requestFocus();
		}
	}
}
