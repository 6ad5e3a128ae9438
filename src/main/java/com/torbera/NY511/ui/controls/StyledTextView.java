package com.torbera.NY511.ui.controls;

import android.content.Context;
import android.text.Layout;
import android.text.TextPaint;
import android.widget.TextView;

import com.torbera.NY511.configobjects.StyleConfig;
import com.torbera.NY511.ui.FormFactory;
import com.torbera.NY511.ui.StyleFactory;

/**
 * This class implements a {@link TextView} view and <i>will not</i> behave as an interactive edit text
 * instead, it sets the correct font style to match pyxis style requirements so they can be customized <br>
 * This still does not stand alone, the text is not set <br>
 * {@link StyledTextView#setText(CharSequence, android.widget.TextView.BufferType) compliments this} but is necessary for clients to set that in code <br>
 * Font scaling is done in the  {@link StyleFactory#setBaseLineFontSize(TextView)} and otherwise it is forced to 160dpi
 *
 */
public class StyledTextView extends TextView {
	
	private StyleConfig styleConfig;
	private StyleConfig rolloverStyleConfig;

	/**
	 * creates the styled textview; the text itself is set afterwards
	 * @param context
	 * @param styleConfig
	 * @param rolloverStyleConfig
	 */
	public StyledTextView(Context context, StyleConfig styleConfig, StyleConfig rolloverStyleConfig) {
		super(context);
		this.styleConfig = styleConfig;
		this.rolloverStyleConfig = rolloverStyleConfig;
		StyleFactory.setBaseLineFontSize(this);
	}
	
	/**
	 * used to specify the others are null, this will still set the correct font for text properties
	 * @param context
	 * <br><b>See also:</b><br>
	 * {@link TextView#TextView(android.content.Context)}
	 * {@link StyleFactory#setBaseLineFontSize(TextView)}
	 */
	public StyledTextView(Context context) {
		super(context);
		StyleFactory.setBaseLineFontSize(this);
	}
	
	/**
	 * Applies the text style with no additional font offset
	 * @param rolledover
	 */
	public void setStyle(boolean rolledover) {
		setStyle(0, rolledover);
	}
	
	/**
	 * Applies the style config (and rollover config, if any) with the given font size offset;
	 * without any config only the current text color is reapplied
	 */
	public void setStyle(int deltaFontSize, boolean rolledover) {
		if (rolloverStyleConfig != null) {
			// A rollover config is used even when the base styleConfig is null.
			FormFactory.setTextStyle(this, styleConfig, rolloverStyleConfig, deltaFontSize);
		} else if (styleConfig != null) {
			// The base style doubles as the rollover style, so the text looks the same when rolled
			// over.
			FormFactory.setTextStyle(this, styleConfig, styleConfig, deltaFontSize);
		} else {
			// With no config, the current text color is reapplied for both normal and rolled-over
			// states.
			StyleFactory.setFontColor(this, getCurrentTextColor(), getCurrentTextColor());
		}

	}

	/**
	 * Figures the number of lines the text will wrap to if there is a fixed with<br>
	 * this will NOT wrap text containing a words larger then the specified fixed width
	 *
	 * @param text the text to compute<br>
	 * @param textPaint text paint (dynamic, size, font, style, etc)
	 * @param fixedWidth the width to fill
	 * @return number of lines to fill
	 * @see Layout#getDesiredWidth(CharSequence, int, int, TextPaint)
	 * @see android.text.DynamicLayout
	 * @see android.text.BoringLayout
	 */
	public static int getLineCountOfWrappingTextWithFixedWidth(CharSequence text, TextPaint textPaint, int fixedWidth) {

		// the number of lines required, always at least 1
		int lines = 1;
		
		// the tracks how many words we have processed
		int words = 0;
		
		// the position of the first character of the current line
		int matchStart = 0;
		
		// the position of the last processed word end
		int matchLast = 0;
		
		// A word ends at each space and at the last character. When the text from the line start
		// to that point is wider than fixedWidth, a new line starts after the previous boundary.
		// With 40-pixel words, 10-pixel spaces and width 100, "aa bb cc dd" gives 2 lines. Empty
		// text gives 1.
		for (int i = 0; i < text.length(); i++) {
			if ((text.charAt(i) == ' ') || (i + 1 == text.length())) {
				// because the fixedWidth is not a fraction we round the result
				int measure = Math.round(0.5f + Layout.getDesiredWidth(text, matchStart, i, textPaint));
				// A single over-wide word at the very end of the text, with no other word on its
				// line, does not add a line.
				if ((measure > fixedWidth) && ((words > 0) || (i + 1 < text.length()))) {
					// this word is too big <i>and</i> either we already processed at least one word on the current line or we have
					// been asked to calculate the lines of a single word that is greater than the fixedWidth.<br>
					// in which case follow on words cannot be squeezed into this line.
					lines++;		// increment the line counter for this concat
					words = 0;		// reset word counter as we move this word to a new line
					// The new line starts just past the last space that still fit.
					matchStart = matchLast + 1;
				}
				words++;
				matchLast = i;
			}
		}
		
		return lines;
	}


}
