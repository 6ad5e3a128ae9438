/*
 * Lets the user pick one row, by key, from data loaded for a configured launch screen and view.
 * The display is chosen from that screen's config: a spinner filled by prefetching every row, a
 * read-only text line that opens a full-screen list when tapped, or a search box whose text is
 * sent as a find parameter. When the input mask marks a location field and GPS is available, a
 * mixed display lets the user switch between "current location" and typed search. requestData,
 * sometimes after an asynchronous GPS fix, asks the data server for rows, and
 * onDataResponseSuccess or onDataResponseError store the result on the UI thread before calling
 * updateDisplay. mUIState records which view sits in the inner layout, and each display method
 * swaps the value view and right decorator before updating that state.
 */
package com.torbera.NY511.ui.controls;

import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.torbera.NY511.adapter.ChoiceFieldAdapter;
import com.torbera.NY511.common.Device;
import com.torbera.NY511.common.GPS.DeltaLocation;
import com.torbera.NY511.common.GPS.InstantGPSListener;
import com.torbera.NY511.common.NameValuePair;
import com.torbera.NY511.common.User;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.ArrayConfigCollection;
import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ScreenAndView;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.data.DataServer;
import com.torbera.NY511.data.DataServerResponse;
import com.torbera.NY511.data.MessageEnvelope;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.ui.FormFactory;
import com.torbera.NY511.ui.StyleFactory;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.menus.NavigationMenuItem;
import com.torbera.NY511.ui.views.BaseView;
import com.torbera.NY511.ui.views.ListExplodingRowView;
import com.torbera.NY511.ui.views.RelativeDataView;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Registers itself as the spinner's selection listener in buildSpinnerUI, so spinner picks arrive
 * in onItemSelected.
 */
public class LookupControl extends DataControl implements AdapterView.OnItemSelectedListener  {
	/**
	 * Returns true only for an edit field with no on-click command, launch screen and view IDs
	 * both at least 10, and a launch screen config that exists and contains that view. For
	 * example, a launch view ID of 9 gives false without any config lookup.
	 */
	public static boolean isLookupControl(Control controlToTest) {
		boolean result = false;
		
		// EDIT field, no specified onclick behavior
		if (controlToTest != null &&
			controlToTest.getType() == Enums.EControlType.EDIT_FIELD &&  
			controlToTest.getOnClickBehavior() == Enums.EMenuCommand.COMMAND_NONE && 
			controlToTest.getLaunchScreenID() >= 10 &&
			controlToTest.getLaunchViewID() >= 10 ) {
			
			// Look up screen config
			Screen screenConfig = DBConfig.getInstance().getScreenConfig(controlToTest.getLaunchScreenID());
			// A missing screen or view leaves the result false rather than throwing.
			if (screenConfig != null) {
				ViewConfig viewConfig = screenConfig.getViews().getItem(controlToTest.getLaunchViewID());
				if (viewConfig != null)
					result = true;
			}
		}
		
		return result;
	}
		
	/**
	 * Re-reads config on every call and checks for no nulls, so the launch screen and, when quick
	 * find is on, its view must exist. If quick find is off the mode is PREFETCH_ONLY; if it is
	 * on, a query-first view gives SEARCH_ONLY and any other view gives PREFETCH_AND_SEARCH.
	 */
	public Enums.ELookupMode getLookupMode() {
		Enums.ELookupMode result = Enums.ELookupMode.PREFETCH_ONLY;

		Screen screenConfig = DBConfig.getInstance().getScreenConfig(controlConfig.getLaunchScreenID());
		if (screenConfig.isDisplayQuickFind()) {
			ViewConfig viewConfig = screenConfig.getViews().getItem(controlConfig.getLaunchViewID());
			if (viewConfig.isQueryFirst()) {
				result = Enums.ELookupMode.SEARCH_ONLY;
			} else {
				result = Enums.ELookupMode.PREFETCH_AND_SEARCH;
			}
		}

		return result;
	}

	/**
	 * True in SEARCH_ONLY until a table with at least one row is held. Once results arrive it
	 * turns false, so callers that branch on it move from the search box to the results display.
	 */
	private boolean isFirstSearchOnlyMode() {
		return (getLookupMode() == Enums.ELookupMode.SEARCH_ONLY && 
				(mDataTable == null || mDataTable.getRowCount() < 1));
	}

	/**
	 * Auto-suggest is on for every local search mode except OFF.
	 */
	public boolean isAutoSuggest() {
		Screen screenConfig = DBConfig.getInstance().getScreenConfig(controlConfig.getLaunchScreenID());
		return (screenConfig.getLocalSearchMode() != Enums.ELocalSearchMode.OFF);
	}

	//*************************************************************************
	// Member variables
	//*************************************************************************
	// The value that is set as the text on the control
	private String mControlValue;
	/**
	 * Snapshot taken by clearValues just before switching to the current-location display.
	 * displayCurrentLocationDisabledResultsUI restores it, and the location button's click handler
	 * checks it.
	 */
	private String savedControlValue;
	private DataTable savedDataTable;
	// The value that is searched for
	private String mSearchValue;		
	// Mode 1: Spinner
	// String choices for spinner [Value, Name]
	private String[][] mSpinnerChoices;
	// Flag indicated whether choice adapter needs updating
	private boolean mSpinnerChoicesSet;
	
	// Mixed mode used to enable location
	private boolean locationEnabledInit;
	/**
	 * Cached result of isLocationEnabled; it has a value only once locationEnabledInit is true.
	 */
	private boolean locationEnabled;
	/**
	 * True while the "current location" layout is shown. setStyleSearchOnlyEdit and setValue
	 * choose their branch on it.
	 */
	private boolean currentLocationSelected;
	/**
	 * Fixed in createInnerField: true for PREFETCH_AND_SEARCH, and for SEARCH_ONLY when rows were
	 * already held at creation. The location click handler and text updates use it.
	 */
	private boolean basicLookup;
	/**
	 * Last GPS fix delivered to gotLocation and passed with each data request; it stays null when
	 * no fix arrived.
	 */
	private DeltaLocation location;
	/**
	 * Decides whether updateDisplay shows the GPS waiting message, the GPS error message or the
	 * normal waiting text.
	 */
	private BaseView.GPSState gpsState;
	// Mode 2: Single line of non-editable spec text
	//		   Routes user to full-screen to make selection
	private boolean mWaitingForData;
	/**
	 * EDITTEXT covers the plain search box and all the location layouts. LOOKUP is the read-only
	 * results text, and SPINNER is the prefetch choice list.
	 */
	private enum ELookupUIState {NONE, SPINNER, LOOKUP, EDITTEXT};
	private ELookupUIState mUIState;
	// Mode 1 UI

	private Spinner mSpinner;
	/**
	 * Wrapper around mSpinner so background and padding styling apply to a container rather than
	 * to the spinner itself.
	 */
	private LinearLayout mSpinnerLayout;

	// Mode 2 UI
	private StyledTextView mLookupTextView;			// Readonly text view with styles
	private ImageButton mLookupRightImage;			// Right icon (to look like a plain old spinner)
	// Mode 3 UI
	private LinearLayout mSearchOnlyLayout;			// One edit box and one button in a layout
	private StyledEditText mSearchOnlyEditText;		// Edit field to accept text
	private ImageButton mSearchOnlyButton;			// Button to trigger "Search" operation
	// Mixed mode UI
	private StyledTextView mSearchOnlyText;
	/**
	 * Each location layout is built once and kept. mSearchOnlyLayout is pointed at whichever one
	 * is currently shown.
	 */
	private LinearLayout mLocationEnabledLayout;
	private LinearLayout mLocationDisabledEditLayout;
	private LinearLayout mLocationDisabledResultsLayout;
	
	
	
	// Mode 3 operational variables
	private boolean mNavigate;
	
	/*****  CONSTRUCTOR  *****/
	public LookupControl(BaseActivity activity, Control controlConfig, RelativeDataView parentDataView) {
		super(activity, controlConfig, parentDataView);
	}
	
	/*****  DISPOSE  *****/
	public synchronized void dispose() {
		// The disposed flag is set before the teardown, so handleSearchOnlySearch ignores
		// focus-loss or Enter events that arrive afterwards. The method then detaches every
		// listener and empties each layout before the superclass disposes.
		isDisposed = true;
		
		mSearchValue = null;
		mControlValue = null;
		mSpinnerChoices = null;
		
		if (mSpinner != null)
			mSpinner.setOnItemSelectedListener(null);
		mSpinner = null;
		if (mSpinnerLayout != null)
			mSpinnerLayout.removeAllViews();
		mSpinnerLayout = null;		
		
		mLookupTextView = null;
		if (mLookupRightImage != null) {
			mLookupRightImage.setImageDrawable(null);
			mLookupRightImage.setOnClickListener(null);
		}
		mLookupRightImage = null;
		
		if (mSearchOnlyLayout != null)
			mSearchOnlyLayout.removeAllViews();
		mSearchOnlyLayout = null;
		if (mSearchOnlyEditText != null) {
			mSearchOnlyEditText.setOnFocusChangeListener(null);
			mSearchOnlyEditText.setOnKeyListener(null);
		}
		mSearchOnlyEditText = null;
		if (mSearchOnlyText != null) {
			mSearchOnlyText.setOnClickListener(null);
		}
		mSearchOnlyText = null;
		
		if (mSearchOnlyButton != null) {
			mSearchOnlyButton.setImageDrawable(null);
			mSearchOnlyButton.setOnClickListener(null);
		}
		mSearchOnlyButton = null;
		if (mLocationEnabledLayout != null)
			mLocationEnabledLayout.removeAllViews();
		mLocationEnabledLayout = null;
		if (mLocationDisabledEditLayout != null)
			mLocationDisabledEditLayout.removeAllViews();
		mLocationDisabledEditLayout = null;
		if (mLocationDisabledResultsLayout != null)
			mLocationDisabledResultsLayout.removeAllViews();
		mLocationDisabledResultsLayout = null;
		super.dispose();		
	}
	
	/**
	 * Resets all per-build state and returns the view to place in the inner layout. PREFETCH_ONLY
	 * returns the spinner layout; a location field returns the current-location layout;
	 * SEARCH_ONLY with no rows returns the search box; anything else returns the read-only text
	 * view.
	 */
	protected View createInnerField() {
		super.initalizeMemberVariables();
		
		mControlValue = null;
		mSearchValue = null;
		mSpinnerChoices = null;
		mSpinnerChoicesSet = false;
		mWaitingForData = false;
		mUIState = ELookupUIState.NONE;
		
		mSpinner = null;
		mSpinnerLayout = null;
		
		mLookupTextView = null;
		mLookupRightImage = null;
		
		mSearchOnlyLayout = null;			
		mSearchOnlyEditText = null;		
		mSearchOnlyButton = null;			
		
		mNavigate = true;
		
		location = null;
		gpsState = BaseView.GPSState.NO_LOCATION;
		
		View retValue = null;
		
		Enums.ELookupMode lookupMode = getLookupMode();
		// Computed before any results exist, so for SEARCH_ONLY it is normally false and for
		// PREFETCH_AND_SEARCH it is true.
		basicLookup = lookupMode != Enums.ELookupMode.PREFETCH_ONLY && !isFirstSearchOnlyMode();
		
		// Always built, even when not returned, because read-only display, updateDisplay and
		// showMessage write to mLookupTextView in every mode.
		buildLookupUI();
		
		if (lookupMode == Enums.ELookupMode.PREFETCH_ONLY) {
			mUIState = ELookupUIState.SPINNER;
			buildSpinnerUI();
			retValue = mSpinnerLayout;
		} else {
			// In the location branch below, the state can be LOOKUP even though the
			// current-location layout is what gets shown.
			mUIState = isFirstSearchOnlyMode() ? ELookupUIState.EDITTEXT : ELookupUIState.LOOKUP;
			// Location is checked before first-search mode, so a location field starts on "current
			// location" whether or not rows are held.
			if (isLocationEnabled()) {
				currentLocationSelected = true;
				buildCurrentLocationEnabledUI();
				retValue = mSearchOnlyLayout;
			} else if (isFirstSearchOnlyMode()) {
				buildSearchOnlyEditUI();
				retValue = mSearchOnlyLayout;
			} else {
				retValue = mLookupTextView;
			}
		}
						
		return retValue;
	}
	
	private View currentControlView() {
		return currentControlView(isEditable());
	}
	
	/**
	 * When editable the shown view depends on mUIState and the location flag; when read-only it is
	 * always mLookupTextView. The result must match what is actually in mInnerLayout, because
	 * callers remove it by reference.
	 */
	private View currentControlView(boolean iseditable) {
		return iseditable ?
			(mUIState == ELookupUIState.SPINNER ? mSpinnerLayout  : (mUIState == ELookupUIState.EDITTEXT ? mSearchOnlyLayout : (isLocationEnabled() ? mSearchOnlyLayout : mLookupTextView)))
		:   // read-only -> always styled text view
			mLookupTextView;

	}
	
	/**
	 * Does nothing beyond the superclass when the editable flag does not change. Only the two
	 * transitions swap the value view.
	 */
	public void setEditable(boolean iseditable) {
		boolean waseditable = isEditable();

		// Captured before super.setEditable changes isEditable, because currentControlView depends
		// on that flag.
		View oldView = currentControlView(waseditable);	// Focus dissapates on remove
				
		super.setEditable(iseditable);
				
		if (!waseditable && iseditable) {
			// The view for the new editable state is looked up again after the removal, so it
			// reflects the current UI state and data.
			mInnerLayout.removeView(oldView);
			
			// Rebuild based on existing UI mode, data
			value = currentControlView();
			addValueView();
			
			// Add right image
			if (mDecorator != null && mDecorator.getParent() == null) {
				addRightImage();
			}
						
			mInnerLayout.requestLayout();
		}
		else if (waseditable && !iseditable) {
			// Read-only display always shows the styled text view, with no right image.
			mInnerLayout.removeView(oldView);
			if (mDecorator != null)
				mInnerLayout.removeView(mDecorator);
			
			value = mLookupTextView;
			addValueView();
			
			mInnerLayout.requestLayout();
		}
	}

	//*************************************************************************
	// Right Image View
	//*************************************************************************
	protected View createRightImage() {
		// Right image depends on lookup mode and UI state
		View retValue = null;
		
		// The lookup button appears only in the read-only results display: not in spinner mode,
		// not before the first search results, and not for location fields. Every other case
		// returns null and gets no right image.
		Enums.ELookupMode lookupMode = getLookupMode();
		if (lookupMode != Enums.ELookupMode.PREFETCH_ONLY &&
			!isFirstSearchOnlyMode() &&
			!isLocationEnabled())
			// Return lookup image
			retValue = buildLookupRightImageUI();
			
		return retValue;  // No right image for current mode
	}
	
	private ImageButton buildLookupRightImageUI() {
		// Built lazily and reused, so displayLookupUI can re-add the same button after swapping
		// views.
		if (mLookupRightImage == null) {
			mLookupRightImage = new ImageButton(activity);
			mLookupRightImage.setFocusable(true);
			mLookupRightImage.setClickable(true);
			mLookupRightImage.setBackgroundDrawable(null);
			mLookupRightImage.setImageResource(R.drawable.btn_lookup);
			mLookupRightImage.setPadding(0, 0, 0, 0);
			// Uses the inherited click listener, which leads to onClickAction and then
			// handleOnClick.
			mLookupRightImage.setOnClickListener(mOnClickListener);
		}
		
		return mLookupRightImage;
	}
	
	//*************************************************************************
	// Value View
	//*************************************************************************
	/**
	 * @return StyledTextView
	 */
	private StyledTextView buildLookupUI() {
		// Created once; the hint falls back to "SELECT" when the config hint is null or empty.
		if (mLookupTextView == null) {
			mLookupTextView = new StyledTextView(activity, styleConfig, rolloverStyleConfig);
			mLookupTextView.setFocusable(false);
			mLookupTextView.setClickable(false);	
			
			String hintText = controlConfig.getHintText();
			if (hintText == null || hintText.length() < 1)
				hintText = "SELECT";
			mLookupTextView.setHint(hintText);
		}
		
		return mLookupTextView;
	}
	
	/**
	 * @return layout containing the spinner
	 */
	private LinearLayout buildSpinnerUI() {
		// Built once, with an adapter that starts with no choices. setSpinnerFromValue loads the
		// choices later, once mSpinnerChoices exists.
		if (mSpinnerLayout == null) {
			// Create gruntwork spinner
			mSpinner = new Spinner(activity);
			mSpinner.setFocusable(true);
			mSpinner.setClickable(true);
			
			ChoiceFieldAdapter choiceAdapter = new ChoiceFieldAdapter(this.activity, (String[][])null, this.styleConfig, this.rolloverStyleConfig);
			mSpinner.setAdapter(choiceAdapter);
			
			String displayText = controlConfig.getHintText();
			// Prompt fallback order is the config hint, then the label, then "SELECT".
			if (displayText == null || displayText.length() < 1)
				displayText = getLabel();
			if (displayText == null || displayText.length() < 1)
				displayText = "SELECT";
				
			mSpinner.setPrompt(displayText);
			mSpinner.setOnItemSelectedListener(this);
			
			// Ideally (and frequently), use the spinner alone but we need containment for dotted lines for text on multiple lines 
			mSpinnerLayout = new LinearLayout(this.activity) {
				public void setEnabled(boolean enabled) {
					super.setEnabled(enabled);
					mSpinner.setEnabled(enabled);
				}
			};
			mSpinnerLayout.setFocusable(false);
			mSpinnerLayout.setClickable(false);
			// Lets the wrapper show the spinner's pressed and focused states in its own
			// background.
			mSpinnerLayout.setAddStatesFromChildren(true);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
			params.gravity = Gravity.CENTER;
			mSpinnerLayout.addView(mSpinner, params);
		}
			
		// Runs on every call, including reuse, so the selection matches the current mControlValue;
		// it returns early while there are no choices.
		setSpinnerFromValue();	
		
		return mSpinnerLayout;
	}
	
	/**
	 * @param label
	 */
	@Override
	public void setLabel(String label) {
		// The spinner prompt follows the label only when there is no config hint, because the hint
		// takes precedence in buildSpinnerUI. It uses getLabelTextFromConfig rather than the label
		// argument.
		super.setLabel(label);
		
		String hintText = controlConfig.getHintText();
		if (mSpinner != null && (hintText == null || hintText.length() == 0) && label != null && label.length() > 0) {			
			mSpinner.setPrompt(this.getLabelTextFromConfig());
		}
	}
	
	//*************************************************************************
	// Search Only Mode UI
	//*************************************************************************
	/**
	 * @return LinearLayout
	 */
	private LinearLayout buildSearchOnlyEditUI() {
		// Builds the plain search box and its button once. Typing enables or disables the button,
		// losing focus searches without navigating, and Enter or the button searches and
		// navigates.
		if (mSearchOnlyLayout == null) {
			mSearchOnlyEditText = new StyledEditText(activity, styleConfig, rolloverStyleConfig) {
				protected void onTextChanged(CharSequence text, int start, int before, int after) {
					super.onTextChanged(text, start, before, after);
					// Every text change, including setText from code, runs this hook, which is how
					// clearValues and setLastSearchValue update the button.
					handleSearchOnlyTextChanged(text.toString());
				}
			};
  			mSearchOnlyEditText.setFocusable(true);
			mSearchOnlyEditText.setClickable(true);
			mSearchOnlyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
				public void onFocusChange(View v, boolean hasFocus) { 
					// When the control loses focus, do SearchOnly Search without navigating
			        if (!hasFocus) { 
			        	handleSearchOnlySearch(false);
			        }
				}
			});
			String hintText = controlConfig.getHintText();
			if (hintText == null || hintText.length() < 1)
				hintText = "SELECT";
			mSearchOnlyEditText.setHint(hintText);
			mSearchOnlyEditText.setOnKeyListener(new View.OnKeyListener() { 
				public boolean onKey(View v, int keyCode, KeyEvent event) { 
					boolean retValue = false;
			        // If the event is a key-down event on the "enter" button 
			        if ((event.getAction() == KeyEvent.ACTION_DOWN) && 
			            (keyCode == KeyEvent.KEYCODE_ENTER)) { 
			          	// Do SearchOnly Search and Navigate
			        	handleSearchOnlySearch(true);
			          	// Returning true consumes Enter so it does not also move focus or insert a
			          	// newline.
			          	retValue = true; 
			        } 
			        return retValue; 
				}
			});
			
			// Ideally (and frequently), use the text alone but we need containment for dotted lines for layouts 
			mSearchOnlyLayout = new LinearLayout(this.activity) {
				public void setEnabled(boolean enabled) {
					super.setEnabled(enabled);
					mSearchOnlyEditText.setEnabled(enabled);
				}
			};
			mSearchOnlyLayout.setFocusable(false);
			mSearchOnlyLayout.setClickable(false);
			mSearchOnlyLayout.setAddStatesFromChildren(true);
			// Gives the edit box weight 2 and the button weight 1 in the shared row.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2.f);
			params.gravity = Gravity.CENTER_VERTICAL;
			mSearchOnlyLayout.addView(mSearchOnlyEditText, params);

			// Create button to trigger search
			mSearchOnlyButton = new ImageButton(activity);
			mSearchOnlyButton.setFocusable(true);
			mSearchOnlyButton.setClickable(true);
			mSearchOnlyButton.setImageResource(R.drawable.ic_btn_search);
			// Adds 6 pixels to the button's existing left and right padding, keeping its top and
			// bottom padding.
			mSearchOnlyButton.setPadding(6+mSearchOnlyButton.getPaddingLeft(), mSearchOnlyButton.getPaddingTop(), 6+mSearchOnlyButton.getPaddingRight(), mSearchOnlyButton.getPaddingBottom());
			mSearchOnlyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Clicks are ignored while the control is read-only, even when the button is
					// enabled.
					if (isEditable())
						handleSearchOnlySearch(true);
				}
			});
			// Starts disabled because the box starts empty; handleSearchOnlyTextChanged turns it
			// on once text is typed.
			mSearchOnlyButton.setEnabled(false);
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.f);
			params.gravity = Gravity.CENTER_VERTICAL;
			mSearchOnlyLayout.addView(mSearchOnlyButton,params);
		}
			
		return mSearchOnlyLayout;
	}
		
	/**
	 * Builds the "current location" row: a fixed label plus a toggled location button that
	 * switches to typed search. The shared mSearchOnlyButton field ends up pointing at whichever
	 * location layout's button was built last.
	 */
	private View buildCurrentLocationEnabledUI() {	
		if (mLocationEnabledLayout == null) {
			mSearchOnlyText = new StyledTextView(activity, styleConfig, rolloverStyleConfig);
			mSearchOnlyText.setFocusable(false);
			mSearchOnlyText.setClickable(false);	
			String currentLocationText = activity.getString(R.string.current_location);
			mSearchOnlyText.setText(currentLocationText);
			
			// Ideally (and frequently), use the text alone but we need containment for dotted lines for text on multiple lines 
			mLocationEnabledLayout = new LinearLayout(this.activity);
			mLocationEnabledLayout.setFocusable(false);
			mLocationEnabledLayout.setClickable(false);
			mLocationEnabledLayout.setAddStatesFromChildren(true);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2.f);
			params.gravity = Gravity.CENTER_VERTICAL;
			mLocationEnabledLayout.addView(mSearchOnlyText, params);
			
			// Create button to trigger navigate
			mSearchOnlyButton = new ImageButton(activity);
			mSearchOnlyButton.setFocusable(true);
			mSearchOnlyButton.setClickable(true);
			mSearchOnlyButton.setBackgroundDrawable(null);
			mSearchOnlyButton.setImageResource(R.drawable.btn_location_toggled);
			int padding = Utilities.getScaledPixels(8.0F);
			mSearchOnlyButton.setPadding(padding + mSearchOnlyButton.getPaddingLeft(), mSearchOnlyButton.getPaddingTop(), padding + mSearchOnlyButton.getPaddingRight(), mSearchOnlyButton.getPaddingBottom());
			mSearchOnlyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Parsed as (search text non-empty AND (saved table has more than 1 row OR a
					// saved value exists)) OR basicLookup. For example, search "Main" with a saved
					// 3-row table shows the results display, while empty search text with
					// basicLookup false shows only the edit box.
					if (mSearchValue != null && mSearchValue.length() > 0 && 
						((savedDataTable != null && savedDataTable.getRowCount() > 1) || savedControlValue != null) || basicLookup) {
						// Display results or prior selected location
						displayCurrentLocationDisabledResultsUI();	
					}
					else {
						// Only display edit box
						displayCurrentLocationDisabledEditUI();
					}
				}
			});
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.f);
			params.gravity = Gravity.CENTER_VERTICAL;
			mLocationEnabledLayout.addView(mSearchOnlyButton,params);			
		}
		
		// Aliasing mSearchOnlyLayout lets currentControlView and setStyleSearchOnlyEdit treat this
		// row like the plain search layout.
		mSearchOnlyLayout = mLocationEnabledLayout;
		
		return mSearchOnlyLayout;
	}
	
	/**
	 * Same search behaviour as the plain box, but its edit text has no text-change hook, and its
	 * button returns to current location instead of searching.
	 */
	private View buildCurrentLocationDisabledEditUI() {	
		if (mLocationDisabledEditLayout == null) {
			mSearchOnlyEditText = new StyledEditText(activity, styleConfig, rolloverStyleConfig);
  			mSearchOnlyEditText.setFocusable(true);
			mSearchOnlyEditText.setClickable(true);
			mSearchOnlyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
				public void onFocusChange(View v, boolean hasFocus) { 
					// When the control loses focus, do SearchOnly Search without navigating
			        if (!hasFocus) { 
			        	handleSearchOnlySearch(false);
			        }
				}
			});
			String hintText = controlConfig.getHintText();
			if (hintText == null || hintText.length() < 1)
				hintText = "SELECT";
			mSearchOnlyEditText.setHint(hintText);
			mSearchOnlyEditText.setOnKeyListener(new View.OnKeyListener() { 
				public boolean onKey(View v, int keyCode, KeyEvent event) { 
					boolean retValue = false;
			        // If the event is a key-down event on the "enter" button 
			        if ((event.getAction() == KeyEvent.ACTION_DOWN) && 
			            (keyCode == KeyEvent.KEYCODE_ENTER)) { 
			          	// Do SearchOnly Search and Navigate
			        	handleSearchOnlySearch(true);
			          	retValue = true; 
			        } 
			        return retValue; 
				}
			});
			
			// Ideally (and frequently), use the text alone but we need containment for dotted lines for text on multiple lines 
			mLocationDisabledEditLayout = new LinearLayout(this.activity);
			mLocationDisabledEditLayout.setFocusable(false);
			mLocationDisabledEditLayout.setClickable(false);
			mLocationDisabledEditLayout.setAddStatesFromChildren(true);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2.f);
			params.gravity = Gravity.CENTER_VERTICAL;
			mLocationDisabledEditLayout.addView(mSearchOnlyEditText, params);
			
			// Create button to trigger navigate
			mSearchOnlyButton = new ImageButton(activity);
			mSearchOnlyButton.setFocusable(true);
			mSearchOnlyButton.setClickable(true);
			mSearchOnlyButton.setBackgroundDrawable(null);
			mSearchOnlyButton.setImageResource(R.drawable.btn_location);
			int padding = Utilities.getScaledPixels(8.0F);
			mSearchOnlyButton.setPadding(padding + mSearchOnlyButton.getPaddingLeft(), mSearchOnlyButton.getPaddingTop(), padding + mSearchOnlyButton.getPaddingRight(), mSearchOnlyButton.getPaddingBottom());
			mSearchOnlyButton.setOnClickListener(new View.OnClickListener() {
				// Leaving typed search for current location runs clearValues, which saves and then
				// drops the current value.
				public void onClick(View v) {
					// Current location enabled
					displayCurrentLocationEnabledUI();		
				}
			});
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.f);
			params.gravity = Gravity.CENTER_VERTICAL;
			mLocationDisabledEditLayout.addView(mSearchOnlyButton,params);			
		}		

		mSearchOnlyLayout = mLocationDisabledEditLayout;
		
		return mSearchOnlyLayout;
	}
	
	/**
	 * Puts a new mLookupTextView inside this row, so later updateDisplay writes go to this view
	 * rather than to the one from buildLookupUI. No hint is set here; updateDisplay provides it.
	 */
	private View buildCurrentLocationDisabledResultsUI() {	
		if (mLocationDisabledResultsLayout == null) {
			mLookupTextView = new StyledTextView(activity, styleConfig, rolloverStyleConfig);
			mLookupTextView.setFocusable(false);
			mLookupTextView.setClickable(false);	
			
			// Ideally (and frequently), use the text alone but we need containment for dotted lines for text on multiple lines 
			mLocationDisabledResultsLayout = new LinearLayout(this.activity);
			mLocationDisabledResultsLayout.setFocusable(false);
			mLocationDisabledResultsLayout.setClickable(false);
			mLocationDisabledResultsLayout.setAddStatesFromChildren(true);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2.f);
			params.gravity = Gravity.CENTER_VERTICAL;
			mLocationDisabledResultsLayout.addView(mLookupTextView, params);
			
			// Create button to trigger navigate
			mSearchOnlyButton = new ImageButton(activity);
			mSearchOnlyButton.setFocusable(true);
			mSearchOnlyButton.setClickable(true);
			mSearchOnlyButton.setBackgroundDrawable(null);
			mSearchOnlyButton.setImageResource(R.drawable.btn_location);
			int padding = Utilities.getScaledPixels(8.0F);
			mSearchOnlyButton.setPadding(padding + mSearchOnlyButton.getPaddingLeft(), mSearchOnlyButton.getPaddingTop(), padding + mSearchOnlyButton.getPaddingRight(), mSearchOnlyButton.getPaddingBottom());
			mSearchOnlyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Current location enabled
					displayCurrentLocationEnabledUI();		
				}
			});
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.f);
			params.gravity = Gravity.CENTER_VERTICAL;
			mLocationDisabledResultsLayout.addView(mSearchOnlyButton,params);			
		}
		
		mSearchOnlyLayout = mLocationDisabledResultsLayout;
		
		return mSearchOnlyLayout;
	}
	
	/**
	 * Saves the value and table before clearing them, so a later switch back to results can
	 * restore them. The table is kept in SPINNER state because the spinner choices are read from
	 * it.
	 */
	private void clearValues() {
		savedControlValue = mControlValue;
		savedDataTable = mDataTable;
		mControlValue = null;
		
		if (mUIState != ELookupUIState.SPINNER)
			mDataTable = null;
		
		// Wipe search terms from text control
		if (mSearchOnlyEditText != null)
				mSearchOnlyEditText.setText("");
	}
	
	//*************************************************************************
	// State handlers
	//*************************************************************************

	private void setStyleLookup() {
		// Read-only text styling is left entirely to the superclass.
		super.applyStyle();
		
	}

	private void setStyleSpinner() {
		if (mSpinnerLayout != null) {	
    		// Padding is adjusted only when the style sets some positive padding.
    		FormFactory.setBackgroundStyle(mSpinnerLayout, styleConfig, rolloverStyleConfig, null, null, isInListExplodingRow());	
			
			// Override padding on this control for spinner to be centered correctly
    		if (styleConfig.getPaddingLeft() > 0 || styleConfig.getPaddingBottom() > 0 || styleConfig.getPaddingRight() > 0 || styleConfig.getPaddingTop() > 0) {
    			// Top and bottom use the larger of the style value and the average of the current
    			// top and bottom. For example, current padding 10 and 4 averages to 7, so a style
    			// top and bottom of 3 become 7 each.
    			int aveTopBottom = (mSpinnerLayout.getPaddingTop() + mSpinnerLayout.getPaddingBottom()) / 2;
    			StyleFactory.setPadding(mSpinnerLayout, Math.max(styleConfig.getPaddingLeft(), mSpinnerLayout.getPaddingLeft()),
    					Math.max(styleConfig.getPaddingTop(), aveTopBottom),
    					Math.max(styleConfig.getPaddingRight(), mSpinnerLayout.getPaddingRight()),
    					Math.max(styleConfig.getPaddingBottom(), aveTopBottom) );
    		}
		}
	}
	
	private void setStyleSearchOnlyEdit() {
		if (mSearchOnlyLayout != null) {	
    		FormFactory.setBackgroundStyle(mSearchOnlyLayout, styleConfig, rolloverStyleConfig, null, null, isInListExplodingRow());	
			
			// Override padding on this control for spinner to be centered correctly
    		if (styleConfig.getPaddingLeft() > 0 || styleConfig.getPaddingBottom() > 0 || styleConfig.getPaddingRight() > 0 || styleConfig.getPaddingTop() > 0) {
    			// Same centering arithmetic as the spinner layout, applied to whichever search
    			// layout mSearchOnlyLayout points at.
    			int aveTopBottom = (mSearchOnlyLayout.getPaddingTop() + mSearchOnlyLayout.getPaddingBottom()) / 2;
    			StyleFactory.setPadding(mSearchOnlyLayout, Math.max(styleConfig.getPaddingLeft(), mSearchOnlyLayout.getPaddingLeft()),
    					Math.max(styleConfig.getPaddingTop(), aveTopBottom),
    					Math.max(styleConfig.getPaddingRight(), mSearchOnlyLayout.getPaddingRight()),
    					Math.max(styleConfig.getPaddingBottom(), aveTopBottom) );
    		}
    		// The current-location label is restyled and drawn in blue; otherwise the edit text is
    		// styled. mSearchOnlyText must already exist whenever currentLocationSelected is true.
    		if (currentLocationSelected) {
    			mSearchOnlyText.setStyle(false);
    			mSearchOnlyText.setTextColor(Color.BLUE);
    		}
    		else
    			mSearchOnlyEditText.setStyle();
		}		
	}
	
	/**
	 * Does nothing if the state is already LOOKUP. Otherwise it swaps in the read-only text view,
	 * adds the lookup button only when editable, sets LOOKUP and asks the UI thread to refresh the
	 * text.
	 */
	private void displayLookupUI() {
		if (mUIState != ELookupUIState.LOOKUP) {
			mInnerLayout.removeView(value);
			if (mDecorator != null)
				mInnerLayout.removeView(mDecorator);
			
			// Recreate right image and change text to readonly
			if (isEditable()) {
				mDecorator = buildLookupRightImageUI();
				
				addRightImage();
			}
			value = buildLookupUI();
			setStyleLookup();
			
			addValueView();
			mUIState = ELookupUIState.LOOKUP;	// Set state to lookup
			
			activity.runOnUiThread(new Runnable() {
				public void run() {
					updateDisplay();
				}
			});
		}
	}
	
	private void displaySearchOnlyEditUI() {
		// Skipped while a request is pending, so the results display is not replaced mid-load.
		if (mUIState != ELookupUIState.EDITTEXT && !mWaitingForData) {
			mInnerLayout.removeView(value);
			if (mDecorator != null)
				mInnerLayout.removeView(mDecorator);
			
			// Clears the decorator reference so later swaps do not try to remove or re-add the
			// lookup button.
			mDecorator = null; // No right image in search only mode
			value = buildSearchOnlyEditUI();
			setStyleSearchOnlyEdit();
			
			addValueView();
			mUIState = ELookupUIState.EDITTEXT;	// Set state to edit text
			
			activity.runOnUiThread(new Runnable() {
				public void run() {
					updateDisplay();
				}
			});			
		}
	}
	
	/**
	 * Unlike displaySearchOnlyEditUI, this does not check the current state, so it swaps views on
	 * every call unless a request is pending. It also posts no display refresh.
	 */
	private void displayCurrentLocationDisabledEditUI() {
		if (!mWaitingForData) {
			mInnerLayout.removeView(value);
			if (mDecorator != null)
				mInnerLayout.removeView(mDecorator);
			
			mDecorator = null; // No right image in search only mode
			value = buildCurrentLocationDisabledEditUI();
			currentLocationSelected = false;
			setStyleSearchOnlyEdit();
			
			addValueView();
			mUIState = ELookupUIState.EDITTEXT;	// Set state to edit text				
		}
	}
	
	/**
	 * clearValues runs first, so the selected key, and the table outside spinner mode, are saved
	 * and then dropped; the current-location choice holds no selected row.
	 */
	private void displayCurrentLocationEnabledUI() {
		if (!mWaitingForData) {
			clearValues();
			mInnerLayout.removeView(value);
			if (mDecorator != null)
				mInnerLayout.removeView(mDecorator);
			
			mDecorator = null; // No right image in current location mode
			value = buildCurrentLocationEnabledUI();
			currentLocationSelected = true;
			setStyleSearchOnlyEdit();
			
			addValueView();
			// EDITTEXT is used here although no edit box is shown; onControlTouched and
			// currentControlView rely on this state.
			mUIState = ELookupUIState.EDITTEXT;	// Set state to edit text (mixed wrt real edit, set we are actually showing it)
		}
	}
	
	/**
	 * Restores the saved value and table only when a saved table exists. It swaps views even while
	 * a request is pending, and sets LOOKUP so updateDisplay writes the hit-count hint.
	 */
	private void displayCurrentLocationDisabledResultsUI() {
		if (savedDataTable != null) {
			mControlValue = savedControlValue;
			mDataTable = savedDataTable;
		}
		mInnerLayout.removeView(value);
		if (mDecorator != null)
			mInnerLayout.removeView(mDecorator);
		
		value = buildCurrentLocationDisabledResultsUI();
		currentLocationSelected = false;

		setStyleLookup();
		
		addValueView();
		mUIState = ELookupUIState.LOOKUP;	// Set state to search results				
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				updateDisplay();
			}
		});								
	}
	
	
	/**
	 * Computed once and cached, so later config or device GPS changes are not seen. The location
	 * display requires the location input mask plus GPS that is either global or allowed by the
	 * launch view, meaning any accuracy except DISABLE_GPS. For example, with global GPS off and
	 * the view set to DISABLE_GPS, the result is false even with the location mask.
	 */
	private boolean isLocationEnabled() {
		if (!locationEnabledInit) {
			// GPS is enabled globally or by the launch view's accuracy setting
			boolean gloablGPS = Device.getInstance().isUsingGlobalGPS();
			boolean viewGPSEnabled = false;
			if (!gloablGPS) {
				Screen screenConfig = DBConfig.getInstance().getScreenConfig(controlConfig.getLaunchScreenID());
				if (screenConfig != null) {
					ViewConfig viewConfig = screenConfig.getViews().getItem(controlConfig.getLaunchViewID());
					
					if (viewConfig != null) {
						Enums.EGpsAccuracy viewGPSAcc = viewConfig.getGpsAccuracy();
						if (viewGPSAcc == Enums.EGpsAccuracy.DISABLE_GPS)
							viewGPSEnabled = false;
						else
							viewGPSEnabled = true;
					}
				}
			}
			
			// Location needs the matching input mask and GPS available
			if (controlConfig.getInputMask() == Control.EDIT_LOCATION_MASK &&
				(gloablGPS || viewGPSEnabled)) {
				locationEnabled = true;
			} else
				locationEnabled = false;
				
			locationEnabledInit = true;
		}
		
		return locationEnabled;
	}
	
	//*************************************************************************
	// Style Configuration
	//*************************************************************************

	public void applyStyle() {
		// Calls all three style setters; each one skips layouts that were never built.
		if (styleConfig != null) {
			setStyleSpinner();
			setStyleLookup();
			setStyleSearchOnlyEdit();
		}
	}
	
	protected void setWidthAndHeightParams(ViewGroup.LayoutParams params)
	{
		// Height and width come from the configured base size, falling back to the incoming
		// values.
		params.height = getConfigHeight(activity, baseConfigHeight, params.height);		
		params.width = FormFactory.getConfigWidth(activity, baseConfigWidth, controlConfig, params.width);
	}
	
	protected RelativeLayout.LayoutParams createInnerControlParams()
	{
		// In each dimension with an explicit configured size, the wrapper fills its parent so its
		// child can size itself against it; otherwise it wraps content.
		RelativeLayout.LayoutParams valueParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		// See if we need parent to be fill parent to have non-WRAP_CONTENT fill childrnen
		int configHeight = getConfigHeight(activity, baseConfigHeight, RelativeLayout.LayoutParams.WRAP_CONTENT);	
		if (configHeight != RelativeLayout.LayoutParams.WRAP_CONTENT)
			valueParams.height = RelativeLayout.LayoutParams.FILL_PARENT;
		
		int configWidth = FormFactory.getConfigWidth(activity, baseConfigWidth, controlConfig, RelativeLayout.LayoutParams.WRAP_CONTENT);	
		if (configWidth != RelativeLayout.LayoutParams.WRAP_CONTENT)
			valueParams.width = RelativeLayout.LayoutParams.FILL_PARENT;
		
		return valueParams;
	}	

	//*************************************************************************
	// Data Provider API, Initialization
	//*************************************************************************

	public String getValue() {		
		// Return null if spinner mode with null choice
		return (mSpinner != null && (mSpinner == null || mControlValue == null || mControlValue.equals("NULL_CHOICE_VALUE")) ?
				    null : mControlValue);	
	}
	
	/**
	 * A null value first snapshots and clears the current value and table through clearValues,
	 * then takes the external path.
	 */
	public void setValue(String data) {
		if (data == null)
			clearValues();
		setValue(data, true);
	}

	/**
	 * Stores the value; external calls additionally re-drive the UI, but only in SEARCH_ONLY mode.
	 * Internal calls, such as from setValueInternalWithEvent, only refresh the display.
	 */
	private void setValue(String data, boolean external) {
		mControlValue = data;
		
		if (external) {
			Enums.ELookupMode lookupMode = getLookupMode();
			if (lookupMode == Enums.ELookupMode.SEARCH_ONLY) {
				if (data != null && data.length() > 0) {
					// See if new value is same as its display value
					String displayName = getDisplayValue();
					
					// A value equal to its own display name means no table row supplied a name, so
					// it is reused as search text. For example, key 42 with a row 42 named Main St
					// differs and shows results, while 42 with no table returns 42 and is searched
					// instead.
					if (!data.equals(displayName)) {
						// Different new value returned, show results list
						if (isLocationEnabled() && currentLocationSelected) {
							displayCurrentLocationDisabledResultsUI();
						}
					}
					else /* same return value selected */ {
						// Search again with the value as search text
						if (isLocationEnabled() && currentLocationSelected) {
							displayCurrentLocationDisabledEditUI();
						}
						if (mSearchOnlyEditText != null) {
							mSearchOnlyEditText.setText(data);
						}
						else
							mSearchValue = data;
						// Searches without requesting navigation, so a single match is applied
						// directly. Several matches open the list only if mNavigate was still
						// true.
						handleSearchOnlySearch(false);
					}
				}
				else if (!locationEnabled)
					buildSearchOnlyEditUI();
				else {
					// Set current location but no results
					displayCurrentLocationDisabledEditUI();
				}
					
			}
		}
				
		// Always refreshes, whatever the mode or whether the call was external.
		updateDisplay();	
	}
	
	/**
	 * Marks the control dirty when the value changes, including changes to or from null; setting
	 * the same value leaves the dirty flag as it was. When runScript is true, the change script is
	 * allowed and run once.
	 */
	public void setValueInternalWithEvent(String data, boolean runScript) {
		String originalValue = mControlValue;

		setValue(data, false);
						
		if ((mControlValue != null && !mControlValue.equals(originalValue)) ||
			(mControlValue == null && originalValue != null)) {
			dirty = true;
			}
		
		if (runScript) {
			allowOnChangeOnce();
			runOnChangeScript();
		}
	}
	
	//**************************
	// Spinner UI Mode
	//**************************
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Only prefetch mode reacts to the selection. It reads the spinner's current position
		// rather than the position argument and mirrors the chosen name into mLookupTextView for
		// read-only display.
		Enums.ELookupMode lookupMode = getLookupMode();
		if (lookupMode == Enums.ELookupMode.PREFETCH_ONLY) {
			NameValuePair selection = ((ChoiceFieldAdapter) mSpinner.getAdapter()).getItem(mSpinner.getSelectedItemPosition());
			String controlValue = selection.getValue();
			
			// A changed selection counts as a user edit only once a table has loaded, so
			// placeholder selections while waiting never mark the control dirty or run the change
			// script.
			if ( ((mControlValue != null && !mControlValue.equals(controlValue)) || (mControlValue == null && controlValue != null))
					&& (mDataTable != null)) {
				mControlValue = controlValue;
				setDirty();
				mLookupTextView.setText(selection.getName());

				// Allow on change to fire in EXTERNAL mode (simulate user is entering data (and tabbing off)
				allowOnChangeOnce();
				runOnChangeScript();
			}
			else
				mLookupTextView.setText(selection.getName());
		}
		
		// Inside a list exploding row, the row's adapter is refreshed after each selection unless
		// stopUpdateAdapter is set.
		if ((this.parentDataView instanceof ListExplodingRowView) && !stopUpdateAdapter)
			((ListExplodingRowView) this.parentDataView).updateAdapterValues();
	}
	
	public void onNothingSelected(AdapterView<?> parent) {
		// Do nothing.		
	}

	/**
	 * Builds [value, name] pairs from the key and name columns. With no rows and no request
	 * pending, the spinner still gets choices: the raw value as both name and value, or an empty
	 * list when there is no value. While a request is pending and no rows are held, the choices
	 * are left untouched.
	 */
	private void setChoicesFromResponse() {
		// Find choice column
		if (mDataTable != null && mDataTable.getRowCount() > 0) {
			// Set array of choices
			mSpinnerChoices = new String[mDataTable.getRowCount()] [2];
			
			int rowCount = mDataTable.getRowCount();
			for (int row=0; row<rowCount; row++) {
				String choiceName = mDataTable.getColumnValue(mEntityNameColumnName, row);
				String choiceValue = mDataTable.getColumnValue(mEntityPKColumnName, row);

				mSpinnerChoices[row][0] =  choiceValue;
				mSpinnerChoices[row][1] =  choiceName;
			}
				
			// If one, set as value
			if (rowCount == 1)
				mControlValue = mSpinnerChoices[0][0];
		}
		else if (!mWaitingForData) {
			// Still need some spinner choices even for blank response
			//   If control has value, set single choice of value
			if (mControlValue != null) {
				mSpinnerChoices = new String[1] [2];
				mSpinnerChoices[0][0] = mControlValue;
				mSpinnerChoices[0][1] = mControlValue;
			}
			else {
				mSpinnerChoices = new String[0] [2];
			}
		}
		// Forces setSpinnerFromValue to push the new array into the adapter on its next call.
		mSpinnerChoicesSet = false;
	}
	
	/**
	 * Searches from the last choice to the first, so duplicate keys select the highest index. A
	 * null value matches a null choice, such as the waiting placeholder. With choices A, B, C,
	 * value B selects index 1, and an unknown value Z falls back to index 0.
	 */
	private void setSpinnerFromValue() {
		if (mSpinner == null || mSpinnerChoices == null)
			return;
		
		if (!mSpinnerChoicesSet) {
			ChoiceFieldAdapter choiceAdapter = ((ChoiceFieldAdapter) mSpinner.getAdapter());
			choiceAdapter.setChoices(mSpinnerChoices);
			mSpinnerChoicesSet = true;					
		}
		
		int selPos = -1;
		
		// Select choice here
		ChoiceFieldAdapter choiceAdapter = ((ChoiceFieldAdapter) mSpinner.getAdapter());
		for (int i = choiceAdapter.getCount()-1; i > -1; i--) {
			NameValuePair nvp = choiceAdapter.getItem(i);
			
			PyxisLog.d("PyxisGPS", "Set Choice Value - '" +  
					(nvp.getValue() == null ? "null" : nvp.getValue()) + "' '" + 
					(mControlValue == null ? "null" : mControlValue) + "'");
			
			if ( (nvp.getValue() != null && nvp.getValue().equals(mControlValue)) ||
			  	 (nvp.getValue() == null && mControlValue == null) ) {
				selPos = i;
				break;
			}
		}
		
		// Default to the first item if no match
		if (selPos < 0)
			selPos = 0;
		
		// Changing the selection can lead Android to call onItemSelected, which then applies the
		// prefetch-mode change rules.
		mSpinner.setSelection(selPos, true);		
	}

	//**************************
	// Networking
	//**************************
	
	/**
	 * @param parentCtrl
	 */
	protected void requestData (DataControl parentCtrl) {
		// Exceptions are logged and not rethrown, so callers never see request failures.
		try {
			mSpinnerChoices = null;
			
			// Fill Choices
			PyxisLog.d("Pyxis", String.format("Lookup requesting data. Control #%d, \"%s\"", getID(), getControlName()));
			// Set before either path, so updateDisplay shows waiting text and the display methods
			// refuse view swaps until a response handler clears it.
			mWaitingForData = true;
			HashMap<String, String> lookupParams = getRequestParams();
			Screen screenConfig = DBConfig.getInstance().getScreenConfig(controlConfig.getLaunchScreenID());
			ViewConfig viewConfig = screenConfig.getView(controlConfig.getLaunchViewID());
			if (viewConfig.isGPSEnabled()) {
				// With GPS, the request is sent from the location callback once a fix arrives or
				// fails.
				getCurrentLocation(parentCtrl, lookupParams);
			}
			else {
				// Without GPS, the waiting text is shown before the request is sent.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						updateDisplay();
					}
				});			
				innerRequestData(parentCtrl, screenConfig, lookupParams);
			}
		}
		catch (Exception ex) {
        	PyxisLog.e("Pyxis", String.format("Error requesting lookup results. Control #%d, \"%s\"", getID(), getControlName()), ex);		
		}
		
	}
	
	private void innerRequestData (DataControl parentCtrl, Screen screenConfig, HashMap<String, String> lookupParams)
	{
		HashMap<String, String> findParams = new HashMap<String, String>();
		// Find parameters are added only while no rows are held in SEARCH_ONLY mode; otherwise the
		// request carries only the lookup parameters.
		if (isFirstSearchOnlyMode()) {
			addCurrentValueParam(findParams, mSearchValue);
		}
		
		// The location may be null when GPS is off or no fix arrived, and the parent control and
		// force-refresh flag are passed through.
		DataServer.Instance().requestData(-1,
										  screenConfig, 
									      screenConfig.getView(controlConfig.getLaunchViewID()), 
									      parentDataView.getViewConfig().getCacheType(),
									      mNextRequestForceRefresh, 
									      lookupParams, 
									      findParams,
									      parentCtrl, location);
	}
	
	/**
	 * Parameters are built by the parent base view for the launch screen, so they reflect the
	 * state of the surrounding form.
	 */
	public HashMap<String, String> getRequestParams() throws Exception {
		Screen launchScreen = DBConfig.getInstance().getScreenConfig(controlConfig.getLaunchScreenID());
		return parentDataView.getParentBaseView().getRequestParams(launchScreen);
	}
	
	
	/**
	 * Location message support
	 * @param parentCtrl
	 * @param lookupParams
	 */
	protected void getCurrentLocation(final DataControl parentCtrl, final HashMap<String, String> lookupParams) {
		// Asks the device for a fix and sends the request from the callback. A null fix with an
		// error message configured goes to the error path and sends no request. Every other
		// outcome sends the request, and without an error message the state becomes
		// LOCATION_REQUEST_FAILED whether or not a fix arrived.
		Screen screenConfig = DBConfig.getInstance().getScreenConfig(controlConfig.getLaunchScreenID());
		boolean isGpsRequired = false;		
		final ViewConfig viewConfig = screenConfig.getView(controlConfig.getLaunchViewID());
		isGpsRequired = viewConfig.isGPSEnabled();
		if (isGpsRequired) {
			InstantGPSListener.LocationResult locationResult = new InstantGPSListener.LocationResult() {
				@Override
				public synchronized void gotLocation(DeltaLocation recordedLocation) {
					// The fix is stored before the branches, so innerRequestData and updateDisplay
					// see it, or see null.
					LookupControl.this.location = recordedLocation;
					String gpsErrorMessage = viewConfig.getGpsErrorMessage();
					boolean hasErrorMessage = gpsErrorMessage != null && gpsErrorMessage.length() > 0;

					if (recordedLocation == null && hasErrorMessage) {
						LookupControl.this.gpsState = BaseView.GPSState.LOCATION_REQUEST_FAILED;
						// Passing a null envelope reuses the error handler, which clears the
						// waiting flag and refreshes the display.
						LookupControl.this.onDataResponseError(null);

					} else {

						if (hasErrorMessage) {
							LookupControl.this.gpsState = BaseView.GPSState.LOCATION_RECEIVED;
							
					    	// Log date/time
					    	Calendar fixTime = Calendar.getInstance();
					    	// This branch has a non-null fix, because a null fix with an error
					    	// message was handled above.
					    	fixTime.setTimeInMillis(recordedLocation.getTime());
					        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");  // US standard date format
					        String fixTimeString = format.format(fixTime.getTime());
					        
							String msg = "Got a new location: Now at [" + recordedLocation.getLatitude() + "] by [" + recordedLocation.getLongitude() + "] at " + fixTimeString;
							
							PyxisLog.d("PyxisGPS", msg);
						} else {
							LookupControl.this.gpsState = BaseView.GPSState.LOCATION_REQUEST_FAILED;
						}
						
						LookupControl.this.activity.runOnUiThread(new Runnable() {
							public void run() {
								updateDisplay();
							}
						});
												
						// Add params and send request
						innerRequestData(parentCtrl, screenConfig, lookupParams);
					}
				}
			};
		
			// Set before the device call, so the UI-thread refresh shows the GPS waiting message.
			gpsState = BaseView.GPSState.MAKE_REQUEST_AFTER_RECV_LOCATION;
			// Location is required only if an error message is defined
			String gpsErrorMessage = viewConfig.getGpsErrorMessage();
			boolean hasErrorMessage = gpsErrorMessage != null && gpsErrorMessage.length() > 0;
			
			// Make sure message displays on control
			activity.runOnUiThread(new Runnable() {
				public void run() {
					updateDisplay();
				}
			});
						
			// Initiate GPS location lookup, async
			boolean isProviderEnabled = Device.getInstance().getLocation(locationResult, viewConfig.getGpsAccuracy(), viewConfig.getGpsWaitTime(), viewConfig.getGpsStaleTime(), hasErrorMessage);
			if (!isProviderEnabled)
			{
				locationResult.gotLocation(null);
			}
		}
	}
	
	
	/**
	 * @param lookupParams
	 * @param value
	 */
	private void addCurrentValueParam(HashMap<String, String> lookupParams, String value)
	{
		// Uses only the first find field of the launch screen's find view, and adds the find view
		// ID and the user's cross-territory flag. A value equal to the current-location string is
		// sent as empty. A null or empty value adds no field key, and with no find view the map is
		// left unchanged.
		Screen screenConfig = DBConfig.getInstance().getScreenConfig(controlConfig.getLaunchScreenID());		
		ViewConfig findView = null;
    	
		ScreenAndView screenAndView = screenConfig.getFindScreenAndView();			
		if (screenAndView != null) {
			findView = screenAndView.getView();
		}
    	
		// Pass screen, view ID to facilitate server determining if screen cross territories
		if (findView != null) {
			ArrayConfigCollection<Control> controls = findView.getControls();
			for (Control ctrl : controls) {
				if (ctrl.isFindField()) {
	    			lookupParams.put("FindView", String.valueOf(findView.getID()));
	    			lookupParams.put("AddTerrFilter", String.valueOf(User.Current().isFindsCrossTerritory()));
					
	    			// If text matches the current location text, send an empty value
		        	if (value != null && value.length() > 0) {
		        		String currentLocationText = activity.getString(R.string.current_location);

		        		String realValue = value.equals(currentLocationText) ? "" : value;
		        		lookupParams.put(String.valueOf(ctrl.getID()), realValue); 
		        	}
					
					break;
				}
			}
					
		}
	}
	
	/**
	 * All handling runs on the UI thread. The table is stored and column names resolved; prefetch
	 * mode builds spinner choices; SEARCH_ONLY applies a single match directly, or opens the list
	 * for zero or several rows when navigation is allowed. PREFETCH_AND_SEARCH only stores the
	 * table.
	 */
	public void onDataResponseSuccess(MessageEnvelope envelope)
	{
		PyxisLog.d("Pyxis", String.format("Lookup received successful response. Control #%d, \"%s\"", getID(), getControlName()));
				
		final MessageEnvelope runnableEnvelope = envelope;
		activity.runOnUiThread(new Runnable() {
			public void run() {						
				// Save DataTable
				DataServerResponse response = runnableEnvelope.getDataServerResponse();
				mDataTable = response.getParsedResponse();
				mWaitingForData = false;
				
				// Determine column names for ID, name
				determineColumnNames(mDataTable);

				// Read from results, set choices
				Enums.ELookupMode lookupMode = getLookupMode();
				if (lookupMode == Enums.ELookupMode.PREFETCH_ONLY)
					setChoicesFromResponse();
				else if (lookupMode == Enums.ELookupMode.SEARCH_ONLY) {
					// Quick find mode, if one result set value.
					//   If 0 or >1, show new search mode for list, results to user to choose from
					if (mDataTable.getRowCount() == 1) {
						// Save as value, trigger onChange flow
						String itemValue = mDataTable.getColumnValue(mEntityPKColumnName, 0);
						// Runs with runScript false, so a single quick-find match marks the
						// control dirty without running the change script.
						setValueInternalWithEvent(itemValue, false);
					}
					else {
						// Popup window to show results
						if (mNavigate) 
							displayLookupSearch();
					}
				}
				
				updateDisplay();	
				
				// Reset after every response, so a non-navigating search suppresses the list only
				// for its own reply.
				mNavigate = true;
			}});
	}
	
	/**
	 * Clears the waiting flag; in spinner state it rebuilds choices from whatever table and value
	 * remain.
	 */
	public void onDataResponseError(MessageEnvelope envelope)
	{
		PyxisLog.e("Pyxis", String.format("Lookup received error response. Control #%d, \"%s\"", getID(), getControlName()));
				
		activity.runOnUiThread(new Runnable() {
			public void run() {
				mWaitingForData = false;
				
				// Other states keep their current view and only refresh the text.
				if (mUIState == ELookupUIState.SPINNER)
					setChoicesFromResponse();
				updateDisplay();
				
				mNavigate = true;
			}});
	}
	
	//**************************
	// Update display
	//**************************
	private void updateDisplay() {
		// If mode is lookup and we have any results, we will show. (mDataTable set)
		//   If mode is spinner and we have optional results, we will show (mSpinnerChoices set)
		String hintText = controlConfig.getHintText();
		// updateDisplay applies the first matching case: a pending request shows waiting text,
		// then a GPS failure message, then empty displays for a missing or empty table, then the
		// selected row's name per state.
		if (hintText == null || hintText.length() < 1)
			hintText = "SELECT";
		
		// Check for location or no display, these voice over all modes
		Screen screenConfig = DBConfig.getInstance().getScreenConfig(controlConfig.getLaunchScreenID());
		ViewConfig viewConfig = screenConfig.getViewOrDefault(controlConfig.getLaunchViewID());
		String gpsErrorMessage = viewConfig.getGpsErrorMessage();
		boolean hasErrorMessage = gpsErrorMessage != null && gpsErrorMessage.length() > 0;
		String waitingText = null;
		// The GPS waiting message is used only while a fix is awaited; otherwise the view's
		// waiting text or the app default is used.
		if (viewConfig.isGPSEnabled() && gpsState == BaseView.GPSState.MAKE_REQUEST_AFTER_RECV_LOCATION) {
			waitingText = viewConfig.getGpsWaitingMessage();
		} else {
			waitingText = viewConfig.getWaitingText();
			if (waitingText == null || waitingText.length() < 1)  // Nothing set in View config, use default 
				waitingText = activity.getString(R.string.default_waiting_text);
		}
		if (mWaitingForData) {
			showMessage(waitingText);
		} else if (viewConfig.isGPSEnabled() && hasErrorMessage && this.location == null &&
				gpsState != BaseView.GPSState.MAKE_REQUEST_AFTER_RECV_LOCATION &&
				gpsState != BaseView.GPSState.NO_LOCATION) {
			
			// Shown only with GPS enabled, an error message configured, no fix, and the state past
			// both the initial and the awaiting-fix states.
			showMessage(gpsErrorMessage);
			
		} else if (mDataTable == null) {
			if (mLookupTextView != null) {
				mLookupTextView.setText(null, TextView.BufferType.SPANNABLE);
				mLookupTextView.setHint(hintText);
			}
			// A missing table still reloads the spinner, so fallback choices from
			// setChoicesFromResponse appear.
			if (mUIState == ELookupUIState.SPINNER)
				setSpinnerFromValue();
		} 
		else if (mDataTable.getRowCount() < 1) {	
			if (mLookupTextView != null) {
				mLookupTextView.setText(null, TextView.BufferType.SPANNABLE);
				mLookupTextView.setHint(hintText);
			}
			if (mUIState == ELookupUIState.SPINNER) {
				setSpinnerFromValue();
				// Re-enables the spinner to match its wrapper, undoing the disable from
				// showMessage.
				mSpinner.setEnabled(mSpinnerLayout.isEnabled());
			}
			else if (mUIState == ELookupUIState.LOOKUP) {
				// Nothing to update
			}
		}
		else {		
			// Fix display per mode
			String nameValue = getDisplayValue();
			
			// This assumes mLookupTextView exists, which createInnerField ensures by always
			// building it.
			mLookupTextView.setText(nameValue, TextView.BufferType.SPANNABLE);
			if (mUIState == ELookupUIState.SPINNER) {
				setSpinnerFromValue();
				// No spinner could be because there is no value yet
				if (mSpinner != null && mSpinnerLayout != null)
					mSpinner.setEnabled(mSpinnerLayout.isEnabled());
				// With no value, the text shows the name of the spinner's defaulted first choice.
				if (nameValue == null) {
					NameValuePair selection = ((ChoiceFieldAdapter) mSpinner.getAdapter()).getItem(mSpinner.getSelectedItemPosition());
					mLookupTextView.setText(selection.getName());
				}
			}
			else if (mUIState == ELookupUIState.LOOKUP && mLookupTextView != null) {
				// Hint text in lookup mode
				Enums.ELookupMode lookupMode = getLookupMode();
				if (lookupMode == Enums.ELookupMode.SEARCH_ONLY) {
					// For example, 5 rows after searching Main gives a hint of the form "[5
					// <localised matches word>: Main]".
					hintText = String.format("[%d %s: %s]", mDataTable.getRowCount(), activity.getString(R.string.lookup_matches), mSearchValue);
				}
				mLookupTextView.setHint(hintText);
			}
			else if (isLocationEnabled() && !basicLookup) {
				// Location fields outside basic lookup show the selected name in the
				// current-location label.
				mSearchOnlyText.setText(nameValue, TextView.BufferType.SPANNABLE);
			}
		}
	}
	
	/**
	 * Wraps the message in square brackets as the text view's hint. In spinner state, it replaces
	 * the choices with one null-valued placeholder carrying the same text and disables the spinner
	 * until updateDisplay re-enables it.
	 */
	private void showMessage(String waitingText) {
		if (mLookupTextView != null) {
			mLookupTextView.setText(null, TextView.BufferType.SPANNABLE);
			mLookupTextView.setHint(String.format("[%s]", waitingText));
		}
		if (mUIState == ELookupUIState.SPINNER) {

			mSpinnerChoices = new String[1] [2];
			mSpinnerChoices[0][0] = null;
			mSpinnerChoices[0][1] = String.format("[%s]", waitingText);
			mSpinnerChoicesSet = false;
			setSpinnerFromValue();
			if (mSpinner != null) {
				mSpinner.setEnabled(false);
			}
		}
	}
	
	
	//**************************
	// Overrides of ButtonControl
	//**************************
	public void onCreationFinished() {
		// SEARCH_ONLY loads nothing at creation; its first request comes from
		// handleSearchOnlySearch.
		super.onCreationFinished();
		// If not search only, kicks off gruntwork waiting for spinner options
		// If search only, does nothing until name value pairs received
		if (getLookupMode() != Enums.ELookupMode.SEARCH_ONLY)
			loadData();
	}
	
	/**
	 * @param forceRefresh
	 */
	public void refreshData(boolean forceRefresh) {
		// Ignored in SEARCH_ONLY, so the refresh that getDisplayValue triggers for a missing table
		// fetches nothing in that mode.
		if (getLookupMode() != Enums.ELookupMode.SEARCH_ONLY)
			super.refreshData(forceRefresh);
	}

	/**
	 * Spinner state opens the spinner list. Before the first search results it switches to the
	 * typed-search box, or its location variant. Otherwise it opens the full-screen list.
	 */
	private void handleOnClick() {
		if (mUIState == ELookupUIState.SPINNER)
		{
			 mSpinner.performClick();
		}
		else {
			if (isFirstSearchOnlyMode()) 
				if (isLocationEnabled())
					displayCurrentLocationDisabledEditUI();
				else	
					displaySearchOnlyEditUI();
			else
				displayLookupSearch();		
		}
	}
	
	/**
	 * Runs when navigation is requested, or when the previous search did not turn navigation off.
	 * Empty search text does nothing. The results display is swapped in before loading, so the
	 * waiting text appears there, and mNavigate tells the response handler whether to open the
	 * list.
	 */
	private void handleSearchOnlySearch(boolean navigate) {
		// Ignore once the control is disposed
		if (!isDisposed() && (navigate || mNavigate)) {
			
			if (mSearchOnlyEditText != null) {
				// Get value from edit text
				mSearchValue = mSearchOnlyEditText.getText().toString();
			}
		
			if (mSearchValue != null && mSearchValue.length() >= 1) {
				if (isLocationEnabled()) {	
					displayCurrentLocationDisabledResultsUI();	
				}
				else
					displayLookupUI();
					
				mNavigate = navigate;
				loadData();
			}
		}
	}
	
	/**
	 * @param newtext
	 */
	private void handleSearchOnlyTextChanged(String newtext) {
		// Changes the button only on transitions: empty text disables it, and non-empty text
		// enables it only when the layout itself is enabled.
		if (mSearchOnlyButton != null) {
			if (mSearchOnlyButton.isEnabled() && (newtext == null || newtext.length() < 1))
				mSearchOnlyButton.setEnabled(false);
			else if (!mSearchOnlyButton.isEnabled() && (newtext != null && newtext.length() > 0) && mSearchOnlyLayout.isEnabled())
				mSearchOnlyButton.setEnabled(true);
		}
	}

	//**************************
	// Implementation of DataProvider 
	//**************************
	public void displayLookupSearch() {
		// Does nothing when read-only or while a request is pending. Otherwise it registers this
		// control with the activity so the list screen can send the chosen row back, and marks the
		// launch as a lookup for this control's config ID.
		if (isEditable() && !mWaitingForData) {
			// Show lookup view with title (hint text)
			String hintText = controlConfig.getHintText();
			if (hintText == null || hintText.length() < 1)
				hintText = "SELECT";
			NavigationMenuItem lookupMenu = activity.menuController.getNavigationItem(null, hintText, controlConfig.getLaunchScreenID(), controlConfig.getLaunchViewID()); 	
			Hashtable<String,String> extras = new Hashtable<String,String>(2);
			extras.put("lookup", "true");
			extras.put("ParentControlID", String.valueOf(controlConfig.getID()));

			// Send back to this lookup control
			activity.setLookupControl(this);
			lookupMenu.setExtras(extras);
			
			lookupMenu.run();
		}
	}
	
	/**
	 * Falls back to the raw key until a row with a matching key supplies its name. For example,
	 * key 7 with a row 7 named Exit 7 returns Exit 7, and with no matching row it returns 7. A
	 * missing table with a non-empty key triggers a forced refresh, which SEARCH_ONLY ignores.
	 */
	public String getDisplayValue() {
		String valueDisplayName = mControlValue; // SHOW RAW KEY VALUE UNTIL WE CAN GET THE CORRESPONDING DESCRIPTION
		
		// FETCH DESCRIPTION FOR A KEY WHEN DISPLAY VALUE REQUESTED IF WE DO NOT ALREADY HAVE IT
		if (mDataTable == null && mControlValue != null && mControlValue.length() > 0) {
			refreshData(true);
		}
		
		if (mDataTable != null) {
			int rowCount = mDataTable.getRowCount();
			if (mControlValue != null) {
				
				// Look through to find value
				for (int row=0; row<rowCount; row++) {
					String searchValue = mDataTable.getColumnValue(mEntityPKColumnName, row);
					if ( (searchValue != null && searchValue.equals(mControlValue)) ||
					  	 (searchValue == null && mControlValue == null) ) {
						valueDisplayName = mDataTable.getColumnValue(mEntityNameColumnName, row);
						break;
					}
				}
			}
		}
		
		return valueDisplayName;
	}
	
	public boolean isMultiselect() {
		return false;
	}
	
	/**
	 * Same fallback order as the spinner prompt: hint, label, then "SELECT".
	 */
	public String getTitle() {
		String title = controlConfig.getHintText();
		if (title == null || title.length() < 1)
			title = getLabel();
		if (title == null || title.length() < 1)
			title = "SELECT";
		
		return title;
	}

	public String getHintText() {
		return controlConfig.getHintText();
	}	
	
	public String getLastSearchValue() {
		return mSearchValue;
	}
	
	/**
	 * Setting the plain search box runs its text-change hook, which updates the button's enabled
	 * state.
	 */
	public void setLastSearchValue(String newtext) {
		mSearchValue = newtext;
		
		// Set on edit/text view, onchange will be called if different
		if (mSearchOnlyEditText != null) {
			mSearchOnlyEditText.setText(mSearchValue, TextView.BufferType.SPANNABLE);	
		}
		else if (isLocationEnabled() && !basicLookup && mSearchOnlyText != null) {
			mSearchOnlyText.setText(mSearchValue, TextView.BufferType.SPANNABLE);
		}
	}
	
	/**
	 * If the new table has no rows in SEARCH_ONLY mode, the control returns to the typed-search
	 * box.
	 */
	public void setDataTable(DataTable newResult) {
		super.setDataTable(newResult);
		if (isFirstSearchOnlyMode())
			displaySearchOnlyEditUI();
	}

	/**
	 * This interface function is called when control is tapped
	 */
	public void onControlTouched(int newControlID) {
		// If control touched other than this, perform search if edit mode
		if (newControlID != getID() && mUIState == ELookupUIState.EDITTEXT)
			handleSearchOnlySearch(false);	
	}
	
	/**
	 * Lets callers avoid actions while a request is still pending.
	 */
	public boolean isWaitingForData() {
		return mWaitingForData;
	}
	
	/**
	 * Called when spinner or spec level is clicked.
	 */
	protected void onClickAction() {
		// Controls in a header do nothing on click. Read-only controls fall back to the superclass
		// click behaviour.
		boolean isInHeader = isInHeader();
		if (isEditable() && !isInHeader)
			handleOnClick();
		else if (!isInHeader)
			super.onClickAction();
	}

	/**
	 * Reports the cached location check from isLocationEnabled.
	 */
	public boolean isUsingLocation() {
		return isLocationEnabled();
	}
	
}
