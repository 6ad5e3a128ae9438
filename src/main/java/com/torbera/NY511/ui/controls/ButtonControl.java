/*
 * Builds a form button and wires it to an ActionItem executor that runs the button's command when
 * it is clicked. createInnerField uses a HybridButton when the config has a default image bitmap,
 * and otherwise a StyledButton that also serves as the caption TextView. applyValueStyle sizes the
 * button and moves base-style padding from the button to the side of the caption that faces the
 * image. onCreationFinished refreshes the button, then attaches the click listener and sets
 * clickability. refresh points the executor at the configured target control, hides the button
 * when the executor is not valid, and rewrites the caption from the base label.
 */
package com.torbera.NY511.ui.controls;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbera.NY511.configobjects.Control;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.ui.FormFactory;
import com.torbera.NY511.ui.PyxisDrawableObject;
import com.torbera.NY511.ui.StyleFactory;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.menus.ActionItem;
import com.torbera.NY511.ui.views.RelativeDataView;
import com.torbera.NY511.util.Utilities;

/**
 * Displays a button in the form. A ButtonControl runs a command (through an
 * EMenuCommand) when the user clicks it.
 */
public class ButtonControl extends FormControlContainer {

    /**
     * Caption location codes, compared against captionLocation, which createInnerField reads from
     * the input mask. The switch in applyValueStyle handles CAPTION_LEFT through its default
     * branch, so CAPTION_LEFT is only referenced by isVerticalAlignment.
     */
    public static final int CAPTION_NONE = 0;
    public static final int CAPTION_LEFT = 1;
    public static final int CAPTION_TOP = 2;
    public static final int CAPTION_RIGHT = 3;
    public static final int CAPTION_BOTTOM = 4;

    /**
     * Minimum padding that applyStyle enforces on non-hybrid buttons: each side gets the larger of
     * the constant and the view's current padding. The locals of the same names in applyValueStyle
     * shadow these.
     */
    public static final int padTop = 5;
    public static final int padLeft = 5;
    public static final int padBottom = 5;
    public static final int padRight = 5;

    /**
     * Raw label text before macros are replaced. getLabel overwrites it from super.getLabel() on
     * each call, so a value from setBaseLabel lasts only until the next getLabel.
     */
    private String baseLabel;
    /**
     * Stays -1 until getLabel copies the executor's column index.
     */
    private int columnIndex = -1;
    private int captionLocation;
    private Enums.EMenuCommand command;
    private int paddingBetweenCaptionAndImage;
    private TextView textView;
    private ImageView imageView;
    private View button;

    /**
     * this method will take a command only for those screens wanting to use this without being bound to the configuration system
     * @param activity
     * @param command
     */
    public ButtonControl(BaseActivity activity, Enums.EMenuCommand command)
    {
        // With no controlConfig, createInnerField keeps this command, builds the executor from the
        // command alone and always picks a StyledButton, because isHybridButton needs a config.
        super(activity);
        this.command = command;
    }

    /**
     * Class constructor.
     * 
     * @param activity
     *            The BaseActivity that this control will appear on.
     * @param controlConfig
     *            The control configuration. Its input mask sets the caption
     *            location:
     *            <ol>
     *            <li>0: none
     *            <li>2: top
     *            <li>3: right
     *            <li>4: bottom
     *            <li>any other value: left
     *            </ol>
     * @param parentDataView
     *            Used to find the target control of this button.
     */
    public ButtonControl(BaseActivity activity, Control controlConfig,
            RelativeDataView parentDataView) {
        // command and captionLocation are not set here; createInnerField reads both from the
        // config.
        super(activity, controlConfig, parentDataView);
    }

    @Override
    public synchronized void dispose() {
        // Removes the click listener and background drawable from the views before super.dispose
        // releases the rest.
        isDisposed = true;
        
        if (value != null){
            value.setOnClickListener(null);
        }
        
        if (button != null){
        	button.setBackgroundDrawable(null);
        }
        
        button = null;
        baseLabel = null;
        
        super.dispose();
    }

    @Override
    protected View createInnerField() {
        if (controlConfig != null) {
            // A config's click behaviour and input mask take precedence over any command given to
            // the command-only constructor.
            command = controlConfig.getOnClickBehavior();
            captionLocation = controlConfig.getInputMask();
        }
        if (this.isHybridButton()) {
            button = new HybridButton(activity, controlConfig, styleConfig,
                    rolloverStyleConfig, this);
        } else {
            StyledButton styledButton = new StyledButton(activity, this);
            button = styledButton;
            // textView is assigned only on the styled path; the StyledButton is the button and its
            // caption at once.
            textView = styledButton;
        }

        AbstractFormElement targetControl = null;
        
        if (parentDataView != null)
        {
        	// Looks up the control named by the configured target screen host ID so the executor
        	// can act on it.
        	targetControl = parentDataView.getFormControlById(controlConfig.getTargetScreenHostID());
        }

        if (controlConfig != null) {
            executor = new ActionItem(controlConfig, mContextValues, targetControl, activity, this);
        } else {
            // Without a config, the executor is built from the command alone, with zero values and
            // no target control.
            executor = new ActionItem(command, 0, 0, null, mContextValues, activity);
        }

        return button;
    }

    @Override
    protected void applyValueStyle() {
        this.applyStyleToView(styleConfig, rolloverStyleConfig, button, null,
                null);

        if (textView != null) {
            FormFactory.setTextStyle(textView, styleConfig,
                    rolloverStyleConfig);
        }

        if (styleConfig != null) {
            // The rollover drawable supplies the image's largest height and width, which become a
            // floor for the button size.
            PyxisDrawableObject boObject = StyleFactory
                    .createImageRolloverDrawable(controlConfig);
            /* Load the Image Size */
            int h1 = boObject.getMaxHeight();
            int w1 = boObject.getMaxWidth();

            int h2 = getConfigHeight(activity, baseConfigHeight, 0);
            int w2 = FormFactory.getConfigWidth(activity, baseConfigWidth,
                    controlConfig, 0);

            // Takes the larger of the configured size and the image size. For example, a
            // configured height of 40 and an image height of 64 give a minimum height of 64.
            button.setMinimumHeight(Math.max(h2, h1));
            button.setMinimumWidth(Math.max(w2, w1));

            /* Load the Padding from the Base Style */
            int baseLeft = styleConfig.getPaddingLeft();
            int baseRight = styleConfig.getPaddingRight();
            int baseTop = styleConfig.getPaddingTop();
            int baseBottom = styleConfig.getPaddingBottom();

            /* Initialize the Rollover to be 0 Padding */
            int rollLeft = 0;
            int rollRight = 0;
            int rollBottom = 0;
            int rollTop = 0;

            /* If a rollover style is active, then get the padding from it */
            if (rolloverStyleConfig != null) {
                rollLeft = rolloverStyleConfig.getPaddingLeft();
                rollRight = rolloverStyleConfig.getPaddingRight();
                rollTop = rolloverStyleConfig.getPaddingTop();
                rollBottom = rolloverStyleConfig.getPaddingBottom();
            }

            /* Apply the Padding */
            int padLeft = baseLeft + rollLeft, padRight = baseRight + rollRight;
            int padTop = baseTop + rollTop, padBottom = baseBottom + rollBottom;

            if (imageView != null) {
                Drawable backgroundDrawable = boObject.getMyDrawable();
                imageView.setImageDrawable(backgroundDrawable);
            }

            // Moves the base padding from the side that faces the image onto the caption, and
            // records it as the gap between them. For example, with CAPTION_TOP, baseTop 6 and
            // rollTop 2, the caption's bottom padding grows by 6, the button's top padding drops
            // to 2, and the gap is 6. Input mask values other than 0, 2, 3 and 4 take the left
            // branch.
            switch (captionLocation) {
            case CAPTION_NONE:
                break;
            case CAPTION_TOP: {
                // move padding from button to text view
                textView.setPadding(textView.getPaddingLeft(),
                        textView.getPaddingTop(), textView.getPaddingRight(),
                        textView.getPaddingBottom() + baseTop);
                paddingBetweenCaptionAndImage = baseTop;
                padTop -= baseTop;
            }
                break;
            case CAPTION_RIGHT: {
                // move padding from button to text view
                textView.setPadding(textView.getPaddingLeft() + baseRight,
                        textView.getPaddingTop(), textView.getPaddingRight(),
                        textView.getPaddingBottom());
                paddingBetweenCaptionAndImage = baseRight;
                padRight -= baseRight;
            }
                break;
            case CAPTION_BOTTOM: {
                // move padding from button to text view
                textView.setPadding(textView.getPaddingLeft(),
                        textView.getPaddingTop() + baseBottom,
                        textView.getPaddingRight(),
                        textView.getPaddingBottom());
                paddingBetweenCaptionAndImage = baseBottom;
                padBottom -= baseBottom;
            }
                break;
            default: {
                // caption on the left: move padding from button to text view
                textView.setPadding(textView.getPaddingLeft(),
                        textView.getPaddingTop(), textView.getPaddingRight()
                                + baseLeft, textView.getPaddingBottom());
                paddingBetweenCaptionAndImage = baseLeft;
                padLeft -= baseLeft;
            }
                break;
            }
            button.setPadding(padLeft, padTop, padRight, padBottom);
        }
    }

    @Override
    public void onCreationFinished() {
        super.onCreationFinished();
        // refresh runs first so the executor and label are current before the listener is attached
        // and clickability is computed.
        this.refresh();

        value.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                invokeConfiguredAction();
            }
        });

        // The button is clickable only when it is editable and has either a command other than
        // COMMAND_NONE or a configured on-change script.
        boolean clickable = isEditable()
                && (command != Enums.EMenuCommand.COMMAND_NONE || (controlConfig != null && controlConfig.getOnChangeScript() != null));

        value.setClickable(clickable);

        value.setFocusable(clickable);
        value.setFocusableInTouchMode(clickable);

        // The inner layout must not take touches or focus itself. addStatesFromChildren makes it
        // show the pressed and focused states of the button view instead.
        mInnerLayout.setClickable(false);
        mInnerLayout.setFocusable(false);
        value.setDuplicateParentStateEnabled(false);

        mInnerLayout.addStatesFromChildren();

        mInnerLayout.stopSharing();

    }

    /*
     * override me to have an image on the right !
     */
    @Override
    protected View createRightImage() {
        return null;
    }

    @Override
    public void setEditable( boolean iseditable )
    {
        super.setEditable(iseditable);
        
        if (value != null)
        {
            // Unlike onCreationFinished, this sets clickability from the editable flag alone,
            // without checking the command or script.
            value.setClickable(iseditable);
        }
    }
    
    @Override
    public void setRequired( boolean isrequired )
    {
        // Button controls dont have required state, so drop calls to it
    }

    @Override
    public boolean isWidthFillParent() {
        return false;
    }

    @Override
    protected void setWidthAndHeightParams( ViewGroup.LayoutParams params )
    {
        // Uses the configured height and width, falling back to WRAP_CONTENT.
        params.height = getConfigHeight(activity, baseConfigHeight, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.width = FormFactory.getConfigWidth(activity, baseConfigWidth, controlConfig, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    
    @Override
    protected RelativeLayout.LayoutParams createInnerControlParams() {
        return new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    }

    
    
    @Override
    public void setFocus() {
        value.requestFocus();
    }

    @Override
    public boolean isFocused() {
        return value.isFocused();
    }

    @Override
    public String getLabel() {
        // An image-only button (hybrid with no caption) has no label. When there is no base label
        // the result is "" rather than null.
        if (isImageButton()) {
            return null;
        } else {
            baseLabel = super.getLabel();
            if (baseLabel != null) {
                String data = null;
                if (executor != null){
                	data = executor.getBackingData();
                	columnIndex = executor.getColumnIndex();
                }
                // Replaces macros in the base label using the context values and the executor's
                // backing data and column index.
                return Utilities.replaceMacros(baseLabel, mContextValues, columnIndex, data);
            } else {
                return "";
            }
        }
    }

    @Override
    public void setLabel( String labelText )
    {
        super.setLabel(labelText);
        // The raw text is kept as the base label, but the views show getLabel's macro-replaced
        // result.
        this.setBaseLabel(labelText);
        /* Handle case where button has image and a textview */
        if (textView != null)
        {
            textView.setText(getLabel());
        }
        /* Handle case where the button is simple text */
        else if (button instanceof TextView)
        {
            ((TextView) button).setText(getLabel());
        }
    }
    
    @Override
    public void applyStyle() {
        super.applyStyle();

        if (!isHybridButton()) {
            int paddingLeft = Math.max(padLeft, value.getPaddingLeft());
            int paddingTop = Math.max(padTop, value.getPaddingTop());
            int paddingRight = Math.max(padRight, value.getPaddingRight());
            int paddingBottom = Math.max(padBottom, value.getPaddingBottom());

            value.setPadding(paddingLeft, paddingTop, paddingRight,
                    paddingBottom);
        }
    }

    private boolean isImageButton() {
        // True only for a hybrid button whose caption location is CAPTION_NONE.
        return isHybridButton() && captionLocation == CAPTION_NONE;
    }

    private boolean isHybridButton() {
        return controlConfig != null && controlConfig.getDefaultImageBitmap() != null;
    }

    private boolean isVerticalAlignment() {
        // True for every location other than left and right, including CAPTION_NONE and
        // unrecognised values.
        return captionLocation != CAPTION_LEFT && captionLocation != CAPTION_RIGHT;
    }

    public void setBaseLabel(String baseLabel) {
        this.baseLabel = baseLabel;
    }

    @Override
    public String getValue() {
        // Buttons never remember a value !
        return null;
    }

    @Override
    public void setValue(String data) {
        // buttons do not retain values
    }

    @Override
    public void refresh() {
        // Does nothing until createInnerField has built the executor.
        if (executor != null) {
            executor.setContextValues(mContextValues);
            AbstractFormElement targetControl = null;
            
            if (controlConfig != null)
            {
            	if (parentDataView != null)
            	{
            		targetControl = parentDataView.getFormControlById(controlConfig.getTargetScreenHostID());
            	}
            }
            // A ScreenHostControl target is treated like a missing target: the executor's data
            // control is cleared.
            if (targetControl != null && !(targetControl instanceof ScreenHostControl))
            {
                int columnIndex = -1;
                
                if (mContextValues != null)
                {
                    // The column index is the target's position in the context values, looked up
                    // by its control name. It stays -1 when there are no context values.
                    columnIndex = mContextValues.getIndex(targetControl.getControlName());
                }
                
                executor.setDataControl(targetControl, columnIndex);
            }
            else
            {
                executor.setDataControl(null);
            }
            
            executor.update();
            // The button is hidden whenever executor.update() leaves the executor invalid.
            this.setConditionallyHidden(!executor.isValid());
            
            /* Handle case where button has image and a textview */
            if (textView != null)
            {
                textView.setText(getLabel());
            }
            /* Handle case where the button is simple text */
            else if (button instanceof TextView)
            {
                ((TextView) button).setText(getLabel());
            }
        }
    }

    @Override
    public void updateRules() {
        
        // This only re-shows the button; it never hides it.
        if (isVisible() && !isConditionallyHidden())
        {
            makeMeVisible();
        }
        
    }

    public String getBaseLabel() {
        return baseLabel;
    }

    public View getButtonView() {
        return button;
    }

    @Override
    public boolean isActionable() {
        // Actionable only when the executor exists, has a command other than COMMAND_NONE and is
        // valid.
        return executor != null
                && executor.getCommand() != Enums.EMenuCommand.COMMAND_NONE
                && executor.isValid();
    }

    public int getCaptionLocation() {
        return captionLocation;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public int getPaddingBetweenCaptionAndImage() {
        return paddingBetweenCaptionAndImage;
    }

    public TextView getTextView() {
        return textView;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

	public void shouldDisable() {
		// Disables the button only for the content-auth logout command while content auth is not
		// logged in; every other case enables it.
		if (executor != null && executor.getCommand() == Enums.EMenuCommand.COMMAND_CONTENT_AUTH_LOGOUT && !executor.isContentAuthLoggedIn()){
			setDisabled();
		} else{
			setEnabled();
		}
	}
}
