/*
 * Lets the user pick several entries from a configured choice list through a multi-choice dialog,
 * and keeps the picks as one comma-joined string of choice values. The constructor loads the list
 * named by the control's input mask, pairs each choice value with its shown name, and gives the
 * dialog a boolean array for its ticks. setValue ticks entries from a string, and onDismiss reads
 * the ticks after the user closes the dialog. Both end in updateButtonAndData, which rebuilds the
 * stored value and the shown text and runs the change script only when the value differs. Tapping
 * the field opens the dialog only while it is editable and outside a header.
 */
package com.torbera.NY511.ui.controls;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.torbera.NY511.configobjects.Choice;
import com.torbera.NY511.configobjects.ChoiceList;
import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.views.ListExplodingRowView;
import com.torbera.NY511.ui.views.RelativeDataView;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.StringTokenizer;

public class MultiSelectControl extends FormControlContainer 
    implements IListControl, DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnDismissListener {

    /**
     * Comma-joined choice values of the ticked entries, in choice-list order and with no spaces;
     * null until the first rebuild.
     */
    private String myValue;
    private ChoiceList choiceList;
    /**
     * One row per choice: index 0 holds the value stored in myValue, index 1 the name shown in the
     * dialog and the text view.
     */
    private String[][] choices;
    /**
     * Tick state per choice, indexed like choices; the dialog is built on this same array.
     */
    private boolean[] booleans;
    private final AlertDialog view;
    private StyledTextView mTextView;

	public MultiSelectControl(BaseActivity activity, Control controlObject, RelativeDataView parentRelativeDataView) {
		super(activity, controlObject, parentRelativeDataView);
		int[] iDim = new int[2];
		int choiceListID = controlObject.getInputMask();
		choiceList = new ChoiceList(choiceListID);
		Iterator<Choice> iter = choiceList.iterator();
		iDim[0] = choiceList.size();
		iDim[1] = 2;
		// Creates an n-by-2 array, where n is the number of choices.
		choices = (String[][])Array.newInstance(String.class, iDim);
		String[] displayList = new String[choiceList.size()];
		booleans = new boolean[choiceList.size()];
		int i = 0;
		
		while(iter.hasNext()) {
			Choice c = iter.next();
			String choiceValue;
			// A choice with no display name is shown by its value.
			if (c.getDisplayName() == null) {
				choiceValue = c.getChoiceValue();
			} else {
				choiceValue = c.getDisplayName();
			}
			choices[i][0] = c.getChoiceValue();
			choices[i][1] = choiceValue;
			displayList[i] = choiceValue;
			i++;
		}
	
		view = new AlertDialog.Builder(activity)
		.setMultiChoiceItems(displayList, booleans, this)
		.setPositiveButton(R.string.alert_dialog_ok, null)
		.create();

		view.setOnDismissListener(this);
		setLabel(labelString);
	}
	
	@Override
	public void setLabel(String text) {
		super.setLabel(text);
		if(null != text && !"".equals(text)) {
			view.setTitle(text);
		}
	}

	@Override
	public synchronized void dispose() {
		isDisposed = true;
		if (mDecorator instanceof ImageView) {
			((ImageView)mDecorator).setImageDrawable(null);
		}
		choices = null;
		choiceList = null;
		booleans = null;
		myValue = null;
		mTextView = null;
		super.dispose();
	}

	@Override
	protected View createInnerField() {
		mTextView = new StyledTextView(activity, styleConfig, rolloverStyleConfig);
		
		
		return mTextView;
	}

	@Override
	protected View createRightImage() {
		ImageButton multiImage = new ImageButton(activity);
		multiImage.setBackgroundDrawable(null);
		multiImage.setImageResource(R.drawable.btn_multiselect);
		multiImage.setPadding(0, 0, 0, 0);
		
		return multiImage;
	}
	
	@Override
	public void onCreationFinished() {
		super.onCreationFinished();
		mTextView.setText(activity.getString(R.string.multiselect_noneselected_prompt));
	}

	public String getValue() {
		return myValue;
	}
	
	public String getDisplayValue() {
		return mTextView.getText().toString();
	}
	
	@Override
	public void setEditable(boolean iseditable) {
		super.setEditable(iseditable);
	}
	
	private void falseOutBooleans() {
		for(int i = booleans.length - 1; i >= 0; i--) {
			booleans[i] = false;
		}
	}
	
	public void setValue(String data) { // assume it's a list
		setValue(data, false);
	}
	
	public void setValue(String data, boolean isName) {

		// Clears every tick first, so the new data replaces the selection instead of adding to it;
		// null data leaves nothing ticked.
		falseOutBooleans();
		if(null != data) {
			// Example: "a, b,c" becomes "a,b,c", giving the tokens a, b and c; a token that
			// matches no choice is ignored.
			data = data.replaceAll(", ", ","); // accept comma lists with or without spaces
			StringTokenizer toke = new StringTokenizer(data, ",", false);
			String id;
			while(toke.hasMoreTokens()) {
				id = toke.nextToken();
				if(null != id) {
					for(int i = 0; i < choices.length; i++) {
						String checkValue;
						// With isName set, tokens are matched against the shown names instead of
						// the stored values.
						if(isName)
							checkValue = choices[i][1];
						else
							checkValue = choices[i][0];
						if(id.equals(checkValue)) {
							booleans[i] = true;
							break;
						}
					}
				}
			}
		}
		// The dialog's ticks follow the booleans, null included, so it shows what the value holds.
		ListView items = view.getListView();
		for(int index = 0; index < choiceList.size(); index++) {
			items.setItemChecked(index, booleans[index]);
		}
		updateButtonAndData();
	}
	
	/**
	 * Example: with the first and third of the values 1, 2, 3 (names A, B, C) ticked, myValue
	 * becomes "1,3" and the text reads "A, C"; with nothing ticked, the value is "" and the text
	 * shows the none-selected prompt.
	 */
	private void updateButtonAndData() {
		String buttonText = "";
		String oldMyValue = myValue;
		myValue = "";
		
		int added = 0;
		for(int i = 0; i < booleans.length; i++) {
			if(booleans[i]) {
				if(added > 0) {
					buttonText += ", ";
					myValue += ",";
				}
				buttonText += choices[i][1];
				myValue += choices[i][0];	
				added++;
			}
		}
		if(buttonText.equals(""))
			buttonText = activity.getString(R.string.multiselect_noneselected_prompt);
		mTextView.setText(buttonText);
		
		// Comparing with the previous value means an unchanged selection neither marks the control
		// dirty nor reruns the change script.
		if(!myValue.equals(oldMyValue)) {
			setDirty();
			runOnChangeScript();
		}
	}

	public void setChangeListener() {
	}

	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		//selection changes are picked up in onDismiss
	}
	
	@Override
	protected void onClickAction() {
		// In a header the tap does nothing; a read-only field outside a header falls back to the
		// superclass action.
		boolean isInHeader = isInHeader();
		if(isEditable() && !isInHeader)
			view.show();
		else if(!isInHeader)
			super.onClickAction();
	}
	
	public void onDismiss(DialogInterface dialog) {
		allowOnChangeOnce();
		updateButtonAndData();
		// An exploding-row parent is told to copy the new value into its adapter, unless
		// stopUpdateAdapter is set.
		if(parentDataView != null && parentDataView instanceof ListExplodingRowView && stopUpdateAdapter == false)
			((ListExplodingRowView) parentDataView).updateAdapterValues();
	}
}
