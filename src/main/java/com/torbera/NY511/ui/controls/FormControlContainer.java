package com.torbera.NY511.ui.controls;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.torbera.NY511.common.Device;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.AppProperty;
import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.constant.Constants;
import com.torbera.NY511.constant.Enums.EControlType;
import com.torbera.NY511.constant.Enums.EShowLabelMode;
import com.torbera.NY511.scripting.LuaScriptEngine;
import com.torbera.NY511.ui.FormFactory;
import com.torbera.NY511.ui.StyleFactory;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.views.RelativeDataView;
import com.torbera.NY511.ui.views.SelectionSharingView;

public abstract class FormControlContainer extends FormControl {

	// The following ids and flags may be changed by subclasses,
	// unless you want to use the default values
	protected int innerLayoutId = 2;    /// The ID for the ControlContainer's top level container
	protected int labelId = 3;			/// The ID for the ControlContainer's label ( if created )
	protected int decoratorId = 4;     /// The ID for the right image to indicate popups
	protected boolean VALUE_FOCUSABLE = false;    /// By Default, the ControlContainer Field is not focusable.  The user must explicitly enable this
	protected boolean LABEL_FOCUSABLE = false;    /// By Default, the ControlContainer Label is not focusable
	protected boolean DECORATOR_FOCUSABLE = false;   /// By Default, the ControlContainer Right Image is not focusable
	protected boolean LAYOUT_FOCUSABLE = true;  /// By Default, the inner layout is focusable so all the various attributes set on it are inherited.

	protected static final int FORM_LABEL_FONT_OFFSET = 1;
	/**
	 * Fixed pixel width for side labels built by createFields.
	 */
	protected static final int LABEL_WIDTH_NO_CONFIG = 150;

	protected SelectionSharingView mInnerLayout;
	protected View  mDecorator;

	protected View.OnClickListener mOnClickListener;

	public FormControlContainer(BaseActivity pContext) {
		super(pContext);
	}
	
	public FormControlContainer(BaseActivity pContext, Control pControlConfig, RelativeDataView pParentDataView) {
		super(pContext, pControlConfig, pParentDataView);
	}

	@Override
	public synchronized void dispose() {
		// Marked disposed before the listeners are detached. super.dispose runs last, after this
		// class's views are released.
		isDisposed = true;
		
		if (value != null) {
			// A SpinnerControl's value keeps its click listener; only its touch listener is
			// cleared.
			if (!(this instanceof SpinnerControl)) {
				value.setOnClickListener(null);
			}
			value.setOnTouchListener(null);
		}
		if (label != null) {
			label.setOnClickListener(null);
		}
		
		if (mInnerLayout != null) {
			mInnerLayout.setOnClickListener(null);
			mInnerLayout.setOnTouchListener(null);
			mInnerLayout.dispose();
		}
		mInnerLayout = null;
		
		if (mDecorator != null) {
			mDecorator.setOnClickListener(null);
			mDecorator.setOnFocusChangeListener(null);
		}
		mDecorator = null;
		
		mOnClickListener = null;
		
		super.dispose();
	}
	
	private void initializeOnClickListener() {
		mOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickAction();
			};
		};
	}

	/*
	 *  new methods for adding events originating within controls
	 */
	// Dispatches follow-up event
	protected void onClickAction() {
		// Header controls never run their configured action.
		if (isActionable() && !isInHeader()) {       	// We don't want users to do anything in a header
			invokeConfiguredAction();
		}
	}
	/*
	 *  Functions to determine properties from the control structure from the database
	 * 
	 */

	/*
	 * 
	 * Creates a new container ControlContainer for the control based on the configuration stored in the database
	 * This function uses the following abstract functions to create the exact control to be used
	 * 1) createInnerField();
	 * 2) createRightImage();
	 * 
	 */
	@Override
	protected void createFieldsFromConfig()
	{
		boolean isTopLabel = (controlConfig!=null && controlConfig.getShowLabel()==EShowLabelMode.SHOWVERTICAL);

		//
		// layout containing the label and control
		//
		// For non-button controls create a top level inner layout view
		mInnerLayout = new SelectionSharingView ( activity, this);
		//  Set the layout Focusable flag to configure this view to handle focus or not
		mInnerLayout.setFocusable( LAYOUT_FOCUSABLE);
		mInnerLayout.setClickable( LAYOUT_FOCUSABLE);
		mInnerLayout.setId(innerLayoutId);

		//
		// 
		// Now add a right image if this is a browse control
		mDecorator = createRightImage();

		// the right image is only shown for editable controls
		if (this.isEditable())
		{
			addRightImage();
		}

		//
		// Label
		//
		// Create the label if it is not supposed to be hidden
		label = null;
		// From here on controlConfig must be non-null.
		if(controlConfig.getShowLabel()!=EShowLabelMode.HIDE){
			label = new StyledTextView( this.activity, labelStyleConfig, labelRolloverStyleConfig) {
				/**
				 *  Always merge the enabled state into the drawable state
				 *  so the label is drawn as enabled
				 */
				@Override
				protected int[] onCreateDrawableState( int extraSpace) {
					// One extra slot is requested so ENABLED_STATE_SET can be merged in. The label
					// keeps drawing as enabled even when the duplicated parent state is disabled.
					int[] state = super.onCreateDrawableState( extraSpace + 1);
					View.mergeDrawableStates(state, ENABLED_STATE_SET);
					return state;
				}
			};
			label.setId(labelId);
			label.setDuplicateParentStateEnabled(true);
			label.setFocusable( LABEL_FOCUSABLE);
			label.setClickable( LABEL_FOCUSABLE);

			// Get the label text from the database and concatenate the prefixes and suffixes
			String labeltext = this.getLabelTextFromConfig();
			label.setText(labeltext);
			label.setStyle((isTopLabel?Typeface.BOLD:Typeface.NORMAL),false);
			switch(controlConfig.getJustification()){
			case CENTER:
				label.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
				break;
			case RIGHT:
				label.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
				break;
			default:
				label.setGravity(Gravity.CENTER_VERTICAL);
				break;
			}

			// configure the width
			float percentLabelWidth = parentDataView.getViewConfig().getLabelWidth();
			int width;
			// is it a percentage of screen?
			if(percentLabelWidth==0.0){
				// determine width based on the length of the label,
				// with an extra character so the label isn't too short for some fonts
				TextPaint tp = label.getPaint();
				width = Math.round(tp.measureText(labeltext+"w"));
			}else{
				int screenWidth = activity.getWidth();
				// Percentage of the activity width minus the label's horizontal padding. For
				// example, 30% of 800 is 240, and with 5 + 5 padding the label gets 230.
				width = Math.round((percentLabelWidth/100.0f)*screenWidth);
				// account for padding
				width -= labelStyleConfig.getPaddingLeft() + labelStyleConfig.getPaddingRight();
			}

			RelativeLayout.LayoutParams labelLayoutParams = new RelativeLayout.LayoutParams (width, RelativeLayout.LayoutParams.WRAP_CONTENT);
			labelLayoutParams.addRule( RelativeLayout.ALIGN_PARENT_LEFT);
			// adjust alignment for label if div style.
			if(!isTopLabel){
				labelLayoutParams.addRule( RelativeLayout.CENTER_VERTICAL);
			}else{
				labelLayoutParams.addRule( RelativeLayout.ALIGN_PARENT_TOP);
				if(mDecorator!=null){labelLayoutParams.addRule( RelativeLayout.LEFT_OF, decoratorId);}
			}

			mInnerLayout.addView( label, labelLayoutParams);

		}


		//
		// Inner field
		//
		// Create the sub-class specific inner control
		this.value = createInnerField(); // Textbox, etc
		// createInnerField must return a view in this path, since it is used without a null check.
		this.value.setDuplicateParentStateEnabled(true); // we can not have focus, but our single content site can
		this.value.setFocusable( this.VALUE_FOCUSABLE);
		this.value.setClickable( this.VALUE_FOCUSABLE);
		
		this.addValueView();

		if ((labelStyleConfig != null) && (this.controlConfig.getType() != EControlType.BUTTON))
		{
			boolean isInRow = this.isInListExplodingRow();

			FormFactory.setStyle(mInnerLayout, labelStyleConfig, labelRolloverStyleConfig, normalImage, rollOverImage, isInRow);
		}

		// Justification is applied to the container only when there is no label. Otherwise the
		// label's gravity carries it.
		if (label==null){
			// set gravity for inner layout should the label be null
			switch(controlConfig.getJustification()){
			case CENTER:
				this.setGravity(Gravity.CENTER_HORIZONTAL);
				mInnerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
				break;
			case RIGHT:
				this.setGravity(Gravity.RIGHT);
				mInnerLayout.setGravity(Gravity.RIGHT);
				break;
			default:
				break;
			}
		}

		if (!isVisible())
		{
			mInnerLayout.setVisibility(View.GONE);
		}

		mInnerLayout.addStepChild(value);
		mInnerLayout.addStepChild(label);
		mInnerLayout.addStepChild(mDecorator);
		// The inner layout takes the params that addValueView set on the value.
		mInnerLayout.setLayoutParams(this.value.getLayoutParams());
	}

	@Override
	protected void generateIdsFromConfig(){

		int baseID = this.controlConfig.getID();
		this.innerLayoutId = baseID;
		// Each id kind gets its own high offset so the four views never collide inside the inner
		// layout while baseID stays below 0x02000000. For baseID 17: inner layout 17, label
		// 0x02000011, value 0x04000011, decorator 0x08000011.
		this.labelId = Constants.BASE_LABEL_ID + baseID;
		this.controlId = Constants.BASE_CONTROL_ID + baseID;
		this.decoratorId = Constants.BASE_DECORATOR_ID + baseID;
	}


	/*
	 * 
	 * Creates a new container ControlContainer for the control
	 * An available control command object is required to create an inner control
	 * This method uses the following abstract functions to create exact inner control
	 * 1) createInnerField()
	 * 2) createRightImage()
	 * 
	 */
	@Override
	protected void createFields()
	{

		//
		// layout containing the label and control
		//
		mInnerLayout = new SelectionSharingView ( activity, this);
		mInnerLayout.setId(innerLayoutId);
		mInnerLayout.setFocusable( false);
		mInnerLayout.setClickable( false);

		//
		// Now add a right image if this is a browse control
		//
		mDecorator = createRightImage();
		addRightImage();

		//
		// Label
		//
		// Create the label if it is not supposed to be hidden
		if ( !isLabelHidden())
		{
			label = new StyledTextView ( this.activity);
			label.setFocusable( false);
			label.setClickable( false);
			label.setId(labelId);
			label.setStyle((isTopLabel()?Typeface.BOLD:Typeface.NORMAL),false);
			label.setText(labelString);

			RelativeLayout.LayoutParams labelLayoutParams = null;

			if ( isTopLabel())
			{
				labelLayoutParams = new RelativeLayout.LayoutParams ( RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

				labelLayoutParams.addRule( RelativeLayout.ALIGN_PARENT_LEFT);  // Put the label to the left at the top

				labelLayoutParams.addRule( RelativeLayout.ALIGN_PARENT_TOP);

				if (mDecorator!=null) {
					labelLayoutParams.addRule( RelativeLayout.LEFT_OF, decoratorId);
				}
			}

			else
			{
				labelLayoutParams = new RelativeLayout.LayoutParams (LABEL_WIDTH_NO_CONFIG, RelativeLayout.LayoutParams.WRAP_CONTENT);
				labelLayoutParams.addRule( RelativeLayout.ALIGN_PARENT_LEFT);
				labelLayoutParams.addRule( RelativeLayout.CENTER_VERTICAL);
			}

			mInnerLayout.addView( label, labelLayoutParams);
		}

		//
		// Inner field
		//

		this.value = createInnerField();
		if (this.value!=null)
		{
			value.setId(controlId);
			RelativeLayout.LayoutParams layoutParams = createInnerControlParams();
			applyInnerLayoutRules( layoutParams, isTopLabel());
			mInnerLayout.addView( value, layoutParams);
		}

		mInnerLayout.addStepChild( value);
		mInnerLayout.addStepChild( label);
		mInnerLayout.addStepChild(mDecorator);
		mInnerLayout.setLayoutParams(value.getLayoutParams());
	}

	protected void addRightImage() {
		if (mDecorator!=null)
		{
			mDecorator.setId( decoratorId);
			mDecorator.setFocusable( this.DECORATOR_FOCUSABLE);
			mDecorator.setClickable( this.DECORATOR_FOCUSABLE);
			RelativeLayout.LayoutParams rightImageParams = new RelativeLayout.LayoutParams ( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			rightImageParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT);

			rightImageParams.addRule( RelativeLayout.ALIGN_PARENT_TOP);

			if ( this.DECORATOR_FOCUSABLE)
			{
				mDecorator.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        setPyxisFocused(hasFocus);
                    }
                });
			}
			mInnerLayout.addView( mDecorator, rightImageParams);
		}
	}

	@Override
	protected void applyLabelStyle() {
		if (this.label!=null){
			// Padding lives on the inner layout, which receives the label style, so it is not
			// doubled on the label.
			label.setPadding(0, 0, 0, 0);	// don't include padding here, instead, the padding is on the ControlContainer
		}
		applyStyleToView( labelStyleConfig, labelRolloverStyleConfig, this.mInnerLayout, null, null);
	}


	protected void addValueView() {
		// Inner field
		if(this.value!=null){
			boolean vertical = (controlConfig!=null && controlConfig.getShowLabel()==EShowLabelMode.SHOWVERTICAL);
			
			value.setId(controlId);
			RelativeLayout.LayoutParams layoutParams = createInnerControlParams();
			applyInnerLayoutRules( layoutParams, vertical);
			value.setLayoutParams(layoutParams);
			mInnerLayout.addView( this.value, layoutParams);
		}
	}
	
	private void applyInnerLayoutRules( RelativeLayout.LayoutParams layoutParams, boolean vertical) 
	{
		// In vertical mode the value goes below the label. In horizontal mode it goes to the
		// label's right, centred. With no label it goes to the top left.
		if ( vertical)
		{
			layoutParams.addRule( RelativeLayout.ALIGN_PARENT_LEFT);

			if (label!=null) {
				layoutParams.addRule( RelativeLayout.BELOW, labelId);
			} else {
				layoutParams.addRule( RelativeLayout.ALIGN_PARENT_TOP);
			}
		}
		else if (label!=null)
		{
			layoutParams.addRule( RelativeLayout.RIGHT_OF, labelId);
			layoutParams.addRule( RelativeLayout.CENTER_VERTICAL);
		}
		else
		{
			layoutParams.addRule( RelativeLayout.ALIGN_PARENT_TOP);
			layoutParams.addRule( RelativeLayout.ALIGN_PARENT_LEFT);
		}

		// if needed, set the field to stop short of the decorator
		if (mDecorator != null) {
			layoutParams.addRule( RelativeLayout.LEFT_OF, decoratorId);
		}		
	}
	/*
	 * Each class that extends this class implements this method by
	 * creating the right image (decorator) placed at the right of the control,
	 * or returning null for no right image
	 */
	protected abstract View createRightImage();

	/**
	 * used by getLabelTextFromConfig() to create the label suffix if required or editable. 
	 * @return string to append to the end of the label
	 */
	protected String labelSuffix() {
		String suffix = "";
		
		// append required symbol to the end
		if(isRequired()){
			// required separator property
			String reqSeperator = DBConfig.getInstance().getAppPropertyString( AppProperty.REQUIRED_FIELD_SEPARATOR);
			suffix = suffix + reqSeperator;
		}
		boolean vertical = (controlConfig!=null && controlConfig.getShowLabel()==EShowLabelMode.SHOWVERTICAL);
		if(this.isEditable() && !vertical){
			// edit separator property
			String editSeperator = DBConfig.getInstance().getAppPropertyString( AppProperty.EDITABLE_FIELD_SEPARATOR);
			suffix = suffix + editSeperator;
		}

		// append the default separator to the end
		if ( !this.isRequired() && !this.isEditable()) {
			String defaultSeperator = DBConfig.getInstance().getAppPropertyString( AppProperty.DEFAULT_FIELD_SEPARATOR);
			suffix = suffix + defaultSeperator;
		}
		
		return suffix;
	}
	/*
	 * Returns a readable label based on 
	 * 1) the database label
	 * 2) editable or not
	 * 3) required or not fields
	 */
	protected String getLabelTextFromConfig() {
		String labeltext = this.getLabel();
		labeltext = labeltext+this.labelSuffix();
		return labeltext;
	}
	/*
	 * Set the label text to the given string
	 */
	@Override
	public void setLabel( String labelText) 
	{
		labelString = labelText;
		if ( label != null) {
			label.setText( this.getLabelTextFromConfig());
		}
	}
	
	/** 
	 * Simple implementation of a single action on the onchange script
	 * Used for cases in which methods need to act as a onChange event without actually changing any data. 
	 * Allows the change of focus events to check onChange script before running onFocus
	 * Ensures if the onchange script is run from changes to the control the onchange script is not run twice.
	 */
	private boolean preventOnChangeScript = true;
	
	/**
	 * sets the control to run the onChange script once.
	 */
	protected void allowOnChangeOnce(){
		this.preventOnChangeScript = false;
	}
	
	protected void runOnChangeScript(){
		if(this.controlConfig!=null && this.controlConfig.getOnChangeScript()!=null && 
				activity.getScreenConfig().isFormScreen()){
			if(!preventOnChangeScript){
				LuaScriptEngine.getInstance().runScript(this.controlConfig.getOnChangeScript(), this.parentDataView.getBaseView(), this, null);
			}
			// The flag is re-armed whenever the config allows a script, whether it ran or not. So
			// allowOnChangeOnce permits at most one run. If the conditions fail, the flag stays
			// open until the next call where they hold.
			this.preventOnChangeScript = true;
		}
	}

	/*
	 * Sets up the click and focus listeners, border padding and editable properties
	 */
	@Override
	public void onCreationFinished() 
	{
		// Must run before changeEditableProperties. Otherwise setOnClickListener installs a null
		// listener and marks the views as not clickable.
		this.initializeOnClickListener();

		super.onCreationFinished();

		if ( !(this instanceof ButtonControl))
		{
			// Add padding so the content will appear in the middle of the box
			// 
			// only do this for controls with a border, 
			// grab the borderSize from the StyleFactory
			if(this.styleConfig!=null && this.styleConfig.hasBorder()){					
				int borderSize = StyleFactory.getBorderSize();
				int leftPadding = mInnerLayout.getPaddingLeft();
				// only add border padding on the left when there is no label
				if( label == null ) leftPadding += borderSize;
				int topPadding = mInnerLayout.getPaddingTop() + borderSize;
				int rightPadding = mInnerLayout.getPaddingRight() + borderSize;  
				int bottomPadding = mInnerLayout.getPaddingBottom() + borderSize;
				mInnerLayout.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
			}			
		}

		mInnerLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                setPyxisFocused(hasFocus);
                runFocusScript(hasFocus);
            }
        });

		this.changeEditableProperties();
	}

	// This function modifies a number of ControlContainer properties and flags all at once
	protected void changeEditableProperties(){

		if(!this.isEditable()){
			if( value != null)
			{
				value.setOnClickListener(null);
				value.setClickable(false);
				value.setFocusable(false);
			}
			if( mInnerLayout != null)
			{
				mInnerLayout.setOnClickListener(null);
				mInnerLayout.setClickable(false);
				mInnerLayout.setFocusable(false);
			}
			if( mDecorator != null)
			{
				mDecorator.setOnClickListener(null);
				mDecorator.setClickable(false);
				mDecorator.setFocusable(false);
			}
			if( label != null)
			{
				label.setOnClickListener(null);
				label.setClickable(false);
				label.setFocusable(false);
			}

			// even if the control is not editable, if the config says it is actionable
			// it should register click events and be focusable for those events
			if (this.isActionable()) {
				this.setOnClickListener();
			}
		} else {
			if( value != null)
			{
				value.setOnTouchListener(null);
			}
			if( mInnerLayout != null)
			{
				mInnerLayout.setOnTouchListener(new View.OnTouchListener(){
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int controlID = getID();				
						if (parentDataView != null) {
							parentDataView.onControlTouched(controlID);
						}
						return false;
					}
				});	
			}		
			this.setOnClickListener();
		}
	}
	
	private void setOnClickListener() {
		boolean isFocusable = true;
		boolean isClickable = (mOnClickListener != null);
		
		// In an exploding row, plain controls neither take focus nor receive clicks.
		if(this.isInListExplodingRow() && !this.isActionable() && !this.isListBuilder()) 
		{
			// in an exploding row that is neither actionable nor a list builder, don't allow selection to take place
			isFocusable = false;
			isClickable = false;
		}
	
		// now it has been determined whether the views should be focusable or not
		// apply to the appropriate attributes
		if ( LAYOUT_FOCUSABLE && mInnerLayout != null) {
			mInnerLayout.setOnClickListener(mOnClickListener);
			mInnerLayout.setFocusable(isFocusable);
			mInnerLayout.setClickable(isClickable);
		}
		if(VALUE_FOCUSABLE && value!= null) {
			value.setOnClickListener(mOnClickListener);
			value.setFocusable(isFocusable);
			value.setClickable(isClickable);
		}
		if(LABEL_FOCUSABLE && label!= null) {
			label.setOnClickListener(mOnClickListener);
			label.setFocusable(isFocusable);
			label.setClickable(isClickable);
		}
		if(DECORATOR_FOCUSABLE && mDecorator!= null) {
			mDecorator.setOnClickListener(mOnClickListener);
			mDecorator.setFocusable(isFocusable);
			mDecorator.setClickable(isClickable);
		}
	}
		
	
	/*
	 * This method is called whenever the screen is resized and the layouts are redone
	 * for control containers, this only resizes the label based on the label width percentage
	 */
	@Override
	public void onSizeChanged() 
	{
		if(label==null){
			return;
		}

		float percentLabelWidth = parentDataView.getViewConfig().getLabelWidth();
		if(percentLabelWidth!=0){
			int width;
			int screenWidth = Device.getInstance().getScreenWidth();
			// Only applies when a percentage is configured. For example, 25% of 480 gives 120.
			// Widths measured from the text are left as they are.
			width = Math.round((percentLabelWidth/100.0f)*screenWidth);
			this.label.getLayoutParams().width = width;
		}

	}

	@Override
	public void setPadding( int left, int top, int right, int bottom) 
	{
		StyleFactory.setPadding(mInnerLayout, left, top, right, bottom);
	}

	@Override
	public void setEditable( boolean iseditable) {
		// Read before super.setEditable so only a real transition adds or removes the decorator.
		// Adding it again while it is still a child of mInnerLayout would fail in Android.
		boolean waseditable = this.isEditable();
		super.setEditable(iseditable);

		if ( mInnerLayout != null) {
			mInnerLayout.setEnabled(iseditable);
		}

		// A control that is not editable is never left required. super.setRequired is used instead
		// of this.setRequired, which would call setEditable(true) and undo this change.
		if((this.isRequired() && !iseditable)){
			super.setRequired(false);
		}

		if(label != null){
			label.setText( this.getLabelTextFromConfig());
		}

		if (mDecorator != null)
		{

			if (iseditable && !waseditable)
			{
				addRightImage();			
			}
			else if (waseditable && !iseditable)
			{
				mInnerLayout.removeView(mDecorator);			
			}

		}
		this.changeEditableProperties();
	}

	@Override
	public void setRequired( boolean isrequired){
		super.setRequired(isrequired);
		// A required control must be editable. setEditable refreshes the label itself.
		if (!this.isEditable() && isrequired) {
			this.setEditable(true); // this will also update the label
		} else if(label!=null){
			label.setText( this.getLabelTextFromConfig());
		}
	}
	
	@Override
	public void setDisabled()
	{
		if (this.mDecorator != null) {
			this.mDecorator.setEnabled(false);
		}
		if (this.value != null) {
			this.value.setEnabled(false);
		}
		if (this.mInnerLayout != null) {
			this.mInnerLayout.setEnabled(false);
		}
	}

	@Override
	public void setEnabled()
	{
		if (this.mDecorator != null) {
			this.mDecorator.setEnabled(true);
		}
		if (this.value != null) {
			this.value.setEnabled(true);
		}
		if (this.mInnerLayout != null) {
			this.mInnerLayout.setEnabled(true);
		}
	}
	
	/*
	 * Requests focus on the inner layout
	 */
	@Override
	public void setFocus() 
	{
		mInnerLayout.requestFocus();
	}
	@Override
	public boolean isFocused() 
	{
		return this.mInnerLayout.isFocused();
	}
	@Override
	public View getInnerLayout() 
	{
		return mInnerLayout;
	}
	@Override
	public void setVisibility(final int visibility) 
	{
		int oldVisibility = this.getVisibility();

		if ( visibility != oldVisibility)
		{
			mInnerLayout.setVisibility( visibility);
			if(value != null) value.setVisibility( visibility);

			if(label != null) label.setVisibility( visibility);

			// relayout once the parent has finished adding its controls
			if (this.parentDataView != null && this.parentDataView.isFinishedAddingControls()) {
				parentDataView.relayout();
			}
		}
	}
	@Override
	public int getVisibility() 
	{
		// When the inner layout is GONE that is reported. Otherwise the value's visibility is
		// reported, so value must be non-null.
		return mInnerLayout.getVisibility() == View.GONE ? mInnerLayout.getVisibility() : value.getVisibility();
	}	
	@Override
	public boolean isInListExplodingRow() 
	{
		return( parentDataView != null && parentDataView.isExtendedDataRow());
	}
	
	public boolean isListBuilder(){
		return(parentDataView != null && parentDataView.isListBuilder());
	}

	@Override
	public boolean isEditable(){
		return super.isEditable() ;
	}

	@Override
	public void setPyxisFocused(boolean selected) {
		// Selection is set on the inner layout. Children with duplicated parent state follow it.
		mInnerLayout.setSelected(selected);
		super.setPyxisFocused(selected);
	}

	/**
	 * @param innerLayoutId the innerLayoutId to set
	 */
	public void setInnerLayoutId(int innerLayoutId) {
		this.innerLayoutId = innerLayoutId;
	}

	/**
	 * @param labelId the labelId to set
	 */
	public void setLabelId(int labelId) {
		this.labelId = labelId;
	}

	/**
	 * @param decoratorId the decoratorId to set
	 */
	public void setDecoratorId(int decoratorId) {
		this.decoratorId = decoratorId;
	}

}
