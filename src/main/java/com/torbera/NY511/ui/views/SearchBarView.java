/*
 * Builds a search bar in code from a left icon or dropdown selector, an auto-complete text field
 * and a search button, laid out in a RelativeLayout. In global-search mode the constructor reads
 * the search screen and its composite screens from DBConfig. It wraps each screen in a
 * GlobalSearchAction, offers them in a QuickAction dropdown and preselects the one matching the
 * current screen's entity. Selecting an action sets the icon, the hint and whether the field
 * auto-suggests. Text edits are forwarded to the ISearchBarParent unless set internally, and
 * running a search either calls the parent's quick find or navigates to the action's target screen
 * with the query. startSearch and stopSearch toggle mSearching, visibility in popup mode and the
 * soft keyboard.
 */
package com.torbera.NY511.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbera.NY511.common.NameValuePair;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.AppProperty;
import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.configobjects.Entity;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.controls.LookupControl;
import com.torbera.NY511.ui.quickaction.QuickAction;
import com.torbera.NY511.ui.quickaction.QuickActionItem;
import com.torbera.NY511.util.PyxisLog;

import java.util.ArrayList;
import java.util.Hashtable;

public class SearchBarView extends RelativeLayout implements TextWatcher {

	/**
	 * Each offset is added to the bar's own id to give its children ids that the layout rules
	 * refer to; for id 5 the selector gets 0x02000005, the text 0x04000005 and the button
	 * 0x08000005, and the three stay distinct while the id is below 0x02000000.
	 */
	protected static final int SELECTOR_ID_OFFSET = 0x02000000;
	protected static final int TEXT_ID_OFFSET = 0x04000000;
	protected static final int BUTTON_ID_OFFSET = 0x08000000;

	protected final int mSelectorId;
	protected final int mTextId;
	protected final int mButtonId;

	protected final BaseActivity mActivity;
	protected final ISearchBarParent mParentView;
	protected final boolean mGlobalSearch;
	protected boolean mPopup;
	protected boolean mAutoSuggest;
	protected boolean mAllowsEmptySearch;
	protected boolean mSearching;
	protected boolean mDisposed;
	/**
	 * Set by setSearchText when a change must not reach the parent; onTextChanged swallows one
	 * callback and clears it.
	 */
	protected boolean mInternalSetText;

	protected final ArrayList<Screen> mGlobalSearchScreens;
	protected final ArrayList<GlobalSearchAction> mGlobalSearchActions;
	protected GlobalSearchAction mSelectedAction;

	protected InputMethodManager imm;

	protected final Screen mGSRScreen;

	protected ImageView mIcon;
	protected ImageButton mSelector;
	protected NonFilteringTextView mText;
	protected ImageButton mButton;

	public SearchBarView(final BaseActivity activity,
			final ISearchBarParent parentView, final int id,
			final boolean globalSearch) {
		super(activity);

		setId(id);

		mSelectorId = SELECTOR_ID_OFFSET + id;
		mTextId = TEXT_ID_OFFSET + id;
		mButtonId = BUTTON_ID_OFFSET + id;

		mActivity = activity;
		mParentView = parentView;
		mGlobalSearch = globalSearch;
		mAutoSuggest = false;
		mAllowsEmptySearch = false;
		mSearching = false;
		mDisposed = false;

		mGlobalSearchScreens = new ArrayList<Screen>();
		mGlobalSearchActions = new ArrayList<GlobalSearchAction>();

		imm = (InputMethodManager) getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		final DBConfig dbconf = DBConfig.getInstance();

		Drawable icon = null;

		// Read in both modes because setSelectedAction compares each action's target against this
		// screen to pick the hint.
		mGSRScreen = dbconf.getSearchScreen();
		if (mGlobalSearch) {
			final Enums.EGlobalSearchOption gsOption = Enums.EGlobalSearchOption
					.convert(dbconf
							.getAppPropertyString(AppProperty.GLOBAL_SEARCH_OPTION));
			// SELECT_SCREEN keeps only the composite screens, ALL_SCREENS keeps only the search
			// screen itself, and any other option keeps the search screen followed by its
			// composites.
			if (mGSRScreen != null) {
				if (gsOption != Enums.EGlobalSearchOption.SELECT_SCREEN)
					mGlobalSearchScreens.add(mGSRScreen);
				if (gsOption != Enums.EGlobalSearchOption.ALL_SCREENS) {
					final ArrayList<Screen> composites = mGSRScreen
							.getCompositeScreens(null);
					mGlobalSearchScreens.addAll(composites);
				}
			} else
				PyxisLog.e("Pyxis", "Unable to find the Global Search screen!");

			for (int i = 0; i < mGlobalSearchScreens.size(); ++i) {
				final Screen screen = mGlobalSearchScreens.get(i);

				GlobalSearchAction action = new GlobalSearchAction(screen, this);
				if (screen == mGSRScreen) {
					action.setTitle(dbconf
							.getAppPropertyString(AppProperty.GLOBAL_SEARCH_TEXT));
				} else {
					action.setTitle(screen.getMenuAlias());
				}

				Bitmap image = screen.getScreenIconBitmap();
				if (image != null) {
					action.setIcon(new BitmapDrawable(AppController
							.getAppContext().getResources(), image));
				}

				mGlobalSearchActions.add(action);
			}

			// With exactly one action its icon, or the default, goes on a plain icon; with
			// several, a dropdown selector is built below instead, and with none the icon stays
			// null.
			if (mGlobalSearchActions.size() == 1) {
				icon = mGlobalSearchActions.get(0).getIcon();
				if (icon == null)
					icon = mActivity.getResources().getDrawable(
							R.drawable.default_search_icon);
			}
		} else {
			Entity ent = activity.getEntity();
			if (ent != null) {
				Bitmap image = ent.getClientImageBitmap();
				if (image != null) {
					// Outside global search the icon comes from the activity's entity image, if
					// there is one.
					icon = new BitmapDrawable(image);
				}
			}
		}

		View leftView;
		// The selector and the plain icon both take mSelectorId, so the text field's RIGHT_OF rule
		// works whichever one is built.
		if (mGlobalSearch && mGlobalSearchActions.size() > 1) {
			mSelector = new ImageButton(activity);
			leftView = mSelector;
			mSelector.setId(mSelectorId);
			mSelector.setBackgroundResource(R.drawable.btn_selector_dropdown);
			mSelector.setImageDrawable(mGlobalSearchActions.get(0).getIcon());
			mSelector.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// A fresh QuickAction listing every action is built on each click; picking an
					// item runs GlobalSearchAction.onClick, which calls setSelectedAction on this
					// bar.
					final QuickAction qa = new QuickAction(v, 0);
					
					for (int i = 0; i < mGlobalSearchActions.size(); ++i) {
						qa.addActionItem(mGlobalSearchActions.get(i));
					}
					qa.show();
				}
			});
		} else {
			mIcon = new ImageView(activity);
			leftView = mIcon;
			mIcon.setId(mSelectorId);
			mIcon.setAdjustViewBounds(true);
			// With no icon the view is hidden (GONE) rather than left empty.
			if (icon != null)
				mIcon.setImageDrawable(icon);
			else
				mIcon.setVisibility(View.GONE);
		}
		RelativeLayout.LayoutParams iParms = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		iParms.addRule(ALIGN_TOP, mTextId);
		iParms.addRule(ALIGN_BOTTOM, mTextId);
		iParms.addRule(ALIGN_PARENT_LEFT);
		addView(leftView, iParms);

		mText = new NonFilteringTextView(activity);
		mText.setId(mTextId);
		mText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		mText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		mText.setBackgroundResource(R.drawable.textfield_search);
		RelativeLayout.LayoutParams tParms = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		tParms.setMargins(activity.getScaledPixels(5), 0, 0, 0);
		// The field fills the space between the left view and the button; the LEFT_OF rule names
		// the button's id before the button is added, which RelativeLayout resolves by id when it
		// lays out.
		tParms.addRule(RIGHT_OF, mSelectorId);
		tParms.addRule(LEFT_OF, mButtonId);
		addView(mText, tParms);

		// This bar reports typing to the parent through onTextChanged, while suggestion clicks go
		// straight to the parent, which acts as the item click listener.
		mText.addTextChangedListener(this);
		mText.setOnItemClickListener(parentView);
		mText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Every editor action runs the search once whatever its action id (on key down for
				// hardware keys), and returning true consumes it.
				if (event != null && event.getAction() != KeyEvent.ACTION_DOWN)
					return true;
				onSearchExecuted();
				return true;
			}
		});

		mButton = new ImageButton(activity);
		mButton.setId(mButtonId);
		mButton.setBackgroundResource(R.drawable.btn_search_dialog);
		mButton.setImageResource(R.drawable.ic_btn_search);
		mButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onSearchExecuted();
			}
		});
		RelativeLayout.LayoutParams sParms = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		sParms.addRule(ALIGN_TOP, mTextId);
		sParms.addRule(ALIGN_BOTTOM, mTextId);
		sParms.addRule(ALIGN_PARENT_RIGHT);
		addView(mButton, sParms);

		// Applies the non-popup background and padding; visibility is left as is because
		// mSearching is still false.
		setPopup(false);

		if (mGlobalSearch && mGlobalSearchActions.size() > 0) {
			// Try to default selection to match the current screen's entity
			for (int i = 0; i < mGlobalSearchActions.size(); ++i) {
				GlobalSearchAction gsa = mGlobalSearchActions.get(i);
				// The first action whose target screen has the current screen's entity id wins.
				if (gsa.getTargetScreen().getEntityID() == activity
						.getScreenConfig().getEntityID()) {
					setSelectedAction(gsa);
					break;
				}
			}

			// If we didn't find a screen with the same entity ID, default to
			// the first one.
			if (mSelectedAction == null)
				setSelectedAction(mGlobalSearchActions.get(0));
		}
	}

	/**
	 * Drops the input manager, listeners and child references; methods such as setSearchText,
	 * setAutoSuggest, startSearch and stopSearch use mText, mButton or imm without checks, so they
	 * must not run after this.
	 */
	public synchronized void dispose() {
		mDisposed = true;

		imm = null;

		if (mIcon != null)
			mIcon.setImageDrawable(null);
		mIcon = null;

		if (mText != null)
			mText.setOnEditorActionListener(null);
		mText = null;

		if (mButton != null) {
			mButton.setImageDrawable(null);
			mButton.setOnClickListener(null);
		}
		mButton = null;
	}

	public synchronized boolean isDisposed() {
		return mDisposed;
	}

	public boolean isPopup() {
		return mPopup;
	}

	public void setPopup(boolean popup) {
		mPopup = popup;

		if (popup) {
			// In popup mode the bar shows only while a search is active, and the extra bottom
			// padding of 15 leaves room for the shadow background.
			setVisibility(!mSearching ? View.GONE : View.VISIBLE);
			setBackgroundResource(R.drawable.search_plate_global_shadow);
			setPadding(mActivity.getScaledPixels(7),
					mActivity.getScaledPixels(7),
					mActivity.getScaledPixels(12),
					mActivity.getScaledPixels(15));
		} else {
			// Outside popup mode the bar is made visible while searching but is never hidden here.
			if (mSearching)
				setVisibility(View.VISIBLE);
			setBackgroundDrawable(null);
			setPadding(mActivity.getScaledPixels(7),
					mActivity.getScaledPixels(7),
					mActivity.getScaledPixels(12),
					mActivity.getScaledPixels(6));
		}
	}

	public boolean allowsEmptySearch() {
		return mAllowsEmptySearch;
	}

	public void setAllowsEmptySearch(boolean allowsEmptySearch) {
		mAllowsEmptySearch = allowsEmptySearch;
	}

	public void setHintText(final String hintText) {
		mText.setHint(hintText);
	}

	public void setSearchText(final String searchText) {
		setSearchText(searchText, true);
	}

	public void setSearchText(final String searchText,
			boolean fireTextChangedEvent) {
		// The flag is set before setText so that the onTextChanged callback fired by that call
		// sees it.
		mInternalSetText = !fireTextChangedEvent;
		mText.setText(searchText);
	}

	public boolean isAutoSuggest() {
		return mAutoSuggest;
	}

	public void setAutoSuggest(boolean autoSuggest) {
		mAutoSuggest = autoSuggest;
		// Auto-suggest mode hides the search button and uses the plain edit-text background, so a
		// search then comes from the editor action or from picking a suggestion.
		mButton.setVisibility(autoSuggest ? View.GONE : View.VISIBLE);
		mText.setBackgroundResource(autoSuggest ? android.R.drawable.edit_text
				: R.drawable.textfield_search);
	}

	public <T extends ListAdapter & Filterable> void setAutoSuggestAdapter(
			T adapter) {
		mText.setAdapter(adapter);
	}

	public GlobalSearchAction getSelectedAction() {
		return mSelectedAction;
	}

	/**
	 * The argument must not be null: its icon, target screen and search field are read directly.
	 */
	public void setSelectedAction(GlobalSearchAction selectedAction) {
		mSelectedAction = selectedAction;

		Drawable anchorIcon = selectedAction.getIcon();
		if (anchorIcon == null)
			anchorIcon = mActivity.getResources().getDrawable(R.drawable.default_search_icon);
		if (mSelector != null) {
			mSelector.setImageDrawable(anchorIcon);
		} else if (mIcon != null) {
			mIcon.setImageDrawable(anchorIcon);
		}

		String hint = null;
		final Screen target = selectedAction.getTargetScreen();
		// The search screen's hint comes from an app property; any other screen uses its search
		// field's label, and the hint is null when there is no field.
		if (target == mGSRScreen) {
			hint = DBConfig.getInstance().getAppPropertyString(AppProperty.GLOBAL_SEARCH_HINT);
		} else {
			final Control findField = target.getGlobalSearchField();
			if (findField != null) {
				hint = findField.getLabel();
			}
		}
		setHintText(hint);

		final Control findField = target.getGlobalSearchField();
		if (findField != null) {
			// The field auto-suggests only when the target's search field is a lookup control;
			// without a field the mode is left unchanged and an error is logged.
			setAutoSuggest(LookupControl.isLookupControl(findField));
		} else {
			PyxisLog.e("Pyxis",
					"Could not locate any global search fields for " + target);
		}
	}

	public void startSearch() {
		PyxisLog.d("Pyxis", "Starting the search bar.");

		mSearching = true;
		if (mPopup)
			setVisibility(View.VISIBLE);
		mText.requestFocus();
		// Selecting all existing text lets the first keystroke replace the previous query.
		mText.setSelection(0, mText.length());
		imm.showSoftInput(mText, InputMethodManager.SHOW_FORCED);
	}

	public boolean isSearching() {
		return mSearching;
	}

	public void stopSearch() {
		PyxisLog.d("Pyxis", "Stopping the search bar.");

		mSearching = false;
		if (mPopup)
			setVisibility(View.GONE);
		// The keyboard is hidden through this bar's window token.
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
	}

	/**
	 * Forwards the full current text, not the changed range, to the parent on every edit except
	 * the one internal change flagged by setSearchText.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (mInternalSetText) {
			mInternalSetText = false;
		} else {
			final String text = s.toString();
			mParentView.onTextChanged(text);
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public void afterTextChanged(Editable s) {
	}

	/**
	 * With a selected action the search targets that action's screen; without one, as outside
	 * global search, the parent's quick find runs directly.
	 */
	protected void onSearchExecuted() {
		if (mSelectedAction != null)
			performSearch(mSelectedAction.getTargetScreen());
		else
			performSearch();
	}

	protected void performSearch() {
		final String searchText = mText.getText().toString();
		// An empty query is ignored unless empty searches are allowed, so with the flag off an
		// empty field leaves the bar open and nothing happens.
		if (mAllowsEmptySearch || searchText.length() >= 1) {
			stopSearch();
			mParentView.performQuickFind(searchText, true);
		}
	}

	protected void performSearch(Screen resultScreen) {
		final String searchText = mText.getText().toString();
		if (mAllowsEmptySearch || searchText.length() >= 1) {
			// The null check runs only after the text check, so an empty query with the flag off
			// returns without it.
			if (resultScreen == null)
				throw new NullPointerException(
						"Search result screen must not be null");

			stopSearch();

			Screen currentScreen = mActivity.getScreenConfig();
			// Searching from the target screen itself runs the local quick find; otherwise it
			// navigates to the target's search result view, passing the query and a request to
			// hide quick find as extras.
			if (currentScreen == resultScreen) {
				performSearch();
			} else {
				Hashtable<String, String> extras = new Hashtable<String, String>();
				extras.put("QuickFindQuery", searchText);
				extras.put("hideQuickFind", "true");
				final int searchResultViewID = resultScreen
						.getSearchResultViewID();
				ScreenFlowManager.getInstance().navigateToNextScreen(
						resultScreen.getID(), searchResultViewID, extras, null,
						true, null);
			}
		}
	}

	/**
	 * Auto-complete field whose dropdown is refreshed on every change, even with no characters,
	 * because enoughToFilter always returns true. The adapter's filter is called with null instead
	 * of the typed text, so the adapter alone decides the results. A chosen NameValuePair puts its
	 * value into the field.
	 */
	public static class NonFilteringTextView extends AutoCompleteTextView {

		public NonFilteringTextView(Context context) {
			super(context);
		}

		@Override
		public boolean enoughToFilter() {
			return true;
		}

		@Override
		protected void performFiltering(CharSequence text, int keyCode) {
			getFilter().filter(null, this);
		}

		@Override
		protected CharSequence convertSelectionToString(Object selectedItem) {
			return selectedItem instanceof NameValuePair ? ((NameValuePair) selectedItem)
					.getValue() : super
					.convertSelectionToString(selectedItem);
		}
	}

	/**
	 * Dropdown item for one target screen; it registers itself as its own click listener so that
	 * picking it selects it on the owning search bar.
	 */
	public static class GlobalSearchAction extends QuickActionItem implements
			View.OnClickListener {

		private final Screen target;
		private final SearchBarView searchBar;

		public GlobalSearchAction(Screen target, SearchBarView searchBar) {
			super();

			this.target = target;
			this.searchBar = searchBar;

			this.setOnClickListener(this);
		}

		public Screen getTargetScreen() {
			return target;
		}

		public void onClick(View v) {
			searchBar.setSelectedAction(this);
		}
	}
}
