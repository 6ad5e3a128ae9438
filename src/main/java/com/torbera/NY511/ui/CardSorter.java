package com.torbera.NY511.ui;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

import com.torbera.NY511.adapter.CircularExplodingListViewAdapter;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.views.CardSorterExplodingRowView;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

/**
 * This class implements a scrollable wrapper for CardSorterExplodingRowView items, drawn as a stack of cards.
 */
public class CardSorter extends Gallery implements IHorizontallyScrollable, ViewTreeObserver.OnPreDrawListener
{
    //The camera controls the 3D performed on the individual CardSorterExplodingRowViews when an item is not selected.
    protected Camera camera = new Camera();

    //The paint in our super class is private so I need to have my own to draw the text, because text does
    //not get affected by the 3D imaging.
    private Paint paint = new Paint();    

    //The current center of the CardSorter, used when applying 3D transformations to determine how much to transform an item.
    protected int centerWidth;
    protected int centerHeight;

    //Keeps up with the index of the card that should be drawn in the center of the stack.
    private int centerChildIndex;

    //Our internal reference to the adapter that supplies the data.
    protected CircularExplodingListViewAdapter mAdapter;

    //A data set observer used to alert when our adapter's content changes.
    protected DataSetObserver mDataSetObserver;

    //This keeps track of when we should adjust the spacing of the child views, so we don't do it every time we receive a draw request.
    private boolean isSpacingSet = false;

    //Used by getChildDrawingOrder to draw the cards right of the center card in reverse order.
    private int savedPos;

    //How many cards should be visible (3, 5 or 7).
    private int cardCount;

    //Should we show the arrows for moving forwards and backwards and the count of cards?
    private boolean showArrowsAndCount;

    //The arrows used to move forward or backward.
    private Bitmap forwardArrow;
    private Bitmap backArrow;

    //The X locations of the arrows.
    private int forwardArrowXCenter;
    private int backArrowXCenter;

    //The Y locations of the arrows.
    private int forwardArrowYCenter;
    private int backArrowYCenter;
    
    public CardSorter(Context context, ViewConfig vc, Screen screenConfig)
    {
        super(context);

        this.paint.setColor(Color.WHITE);
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setTypeface(Typeface.DEFAULT_BOLD);
        this.paint.setAntiAlias(true);

        //We need the child views to run from edge to edge  so we will make use of padding on the Gallery and 
        //set the length we expect the faded edges to cover.
        int paddingLeftAndRight = Utilities.getScaledPixels(vc.getColumnPadding());
        setPadding(paddingLeftAndRight, getPaddingTop(), paddingLeftAndRight, getPaddingBottom());

        //Let's just disable the faded edges entirely.
        setFadingEdgeLength(0);

        //See how many cards our item view will offer.
        cardCount = getCardCount(vc.getExtendedDataMode());

        //Now see if we should show the next and previous arrows and the count of the cards.
        showArrowsAndCount = screenConfig.menuHasNextPrevious();

        // The arrow bitmaps exist only when this flag is set. Drawing and touch handling only use
        // them under the same flag.
        if(showArrowsAndCount)
        {
            //If we are going to show the arrows and count, we need to load our arrow images.
            Resources theResources = context.getResources();            

            backArrow = BitmapFactory.decodeResource(theResources, R.drawable.ic_menu_back);
            forwardArrow = BitmapFactory.decodeResource(theResources, R.drawable.ic_menu_forward);
        }
    }

    public Paint getPaint()
    {
        return this.paint;
    }


    public void setAdapter(SpinnerAdapter adapter)
    {
        //Always call the super.
        super.setAdapter(adapter);

        //Unregister the data set observer if necessary.
        if(mAdapter != null)
            this.mAdapter.unregisterDataSetObserver(mDataSetObserver);

        //Now cast.
        mAdapter = (CircularExplodingListViewAdapter) adapter;

        //If we received a valid adapter, proceed.
        if(mAdapter != null)
        {
            //Create a new observer instance and use it, and make sure to set the spacing and center the view.
            if(mDataSetObserver == null)
            {
                mDataSetObserver = new DataSetObserver()
                {
                    public void onChanged()
                    {
                        //Reset our spacing flag.
                        isSpacingSet = false;                        

                        //We need to figure out where our center position is.
                        int halfOfList = Integer.MAX_VALUE / 2;
                        //With no data there is no position to center on.
                        if(mAdapter.getActualCount() == 0)
                            return;
                        // This places the selection on a multiple of the real count near the
                        // middle of the virtual list, so the actual position starts at 0. With 5
                        // items, 1073741823 % 5 = 3, so the selection is 1073741820.
                        int offsetFromBeginning = halfOfList % mAdapter.getActualCount();

                        //Make sure we're in the center to start.
                        setSelection(halfOfList - offsetFromBeginning);
                    }
                };
            }

            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
    }

    /**
     * Calculates the center of the CardSorter
     */
    private void getCenterOfCardSorter()
    {
        // Center of the content area, not of the whole view: half the width inside the padding,
        // shifted right by the left padding. With width 480 and 20 px padding on each side, this
        // gives 20 + 440 / 2 = 240.
        this.centerWidth = (this.getWidth() - this.getPaddingLeft() - this.getPaddingRight()) / 2 + this.getPaddingLeft();
        this.centerHeight = (this.getHeight() - this.getPaddingTop() - this.getPaddingBottom()) / 2 + this.getPaddingTop();
    }

    /**
     * Called when the size of this view changes. Calculates our new center.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        //Calculates the new center.
        getCenterOfCardSorter();
        
        // A new width needs new overlap spacing, so the next onPreDraw recalculates it.
        isSpacingSet = false;

        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * This gets called for each child to determine the order to draw items in.
     */
    protected int getChildDrawingOrder(int childCount, int i)
    {
        //When we start processing the views, we want to determine what the center view is.
        if(i == 0)
        {
            //Reset the saved position.
            savedPos = 0;

            //Get the center view's index.
            centerChildIndex = getCenterChildIndex(childCount);
        }

        //Sanity check.
        if(centerChildIndex < 0)
        {
            PyxisLog.w("Pyxis", "The selected index of the card sorter was negative!");
            return i;
        }

        //First thing, if this is the last index we're going to process, it is by definition the center most item, so we need to draw it.
        if(i == childCount - 1)
            return centerChildIndex;

        // The result must be a permutation of 0..childCount-1. With 5 children and center 2, the
        // order is 0, 1, 4, 3, 2. Left cards are drawn left to right, right cards right to left,
        // and the center card is drawn last so it sits on top.
        if(i >= centerChildIndex)
        {
            //Now we will need to process in reverse order, i.e., the right-most item should be processed first, and move 
            //leftwards. To do this, we keep a variable with the last position index we returned, and then subtract it from the childCount.
            savedPos += 1;
            return childCount - savedPos;
        }

        return i;


    }

    /**
     * Calculates which index is at the center of the screen area and returns the value.
     * @param childCount
     * @return
     */
    private int getCenterChildIndex(int childCount)
    {
        // This is returned only when there are no children. With ties between equally distant
        // children, the lower index wins.
        int centerChildIndex = getActualSelectedItemPosition();
        int minDistToCenter = -1;

        for (int n = 0; n < childCount; n++)
        {
            //Get the child view in this slot.
            View child = getChildAt(n);

            //Figure out how far this item is from the center.
            int distToCenter = Math.abs(centerWidth - getCenterOfView(child));

            //If this item is less than minDistToCenter, then this is our new center child.
            if (minDistToCenter == -1 || distToCenter < minDistToCenter)
            {
                minDistToCenter = distToCenter;
                centerChildIndex = n;
            }
        }
        return centerChildIndex;
    }

    /**
     * Register for the view tree observer.
     */
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Removing first keeps a repeated attach from registering the listener twice.
        getViewTreeObserver().removeOnPreDrawListener(this);
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    /**
     * Unregister.
     */
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeOnPreDrawListener(this);
    }

    protected void dispatchDraw(Canvas canvas)
    {
        //Always call the super.
        super.dispatchDraw(canvas);

        //If we have a valid index to draw and an adapter with data, proceed.
        if(getActualSelectedItemPosition() >= 0 && mAdapter.getActualCount() != 0 && showArrowsAndCount)
        {
            //Get the actual count.
            int count = mAdapter.getActualCount();

            //A 0 count implies we have no data, if we have no data, we don't want to draw anything.
            if(count == 0)
                return;
           
            //Make our position display string.
            String position = (getActualSelectedItemPosition() + 1) + " of " + count;

            //Find our center (and thus text drawing) Y position.
            View selectedView = this.getSelectedView();
            // The text baseline sits halfway between the selected card's bottom and the view's
            // bottom. With height 400 and card bottom 300, that is 350.
            int textYPos = (selectedView.getBottom() + ((this.getHeight() - selectedView.getBottom()) / 2));
            //Draw the text at the bottom of the selected item.
            canvas.drawText(position, centerWidth, textYPos, paint);
            
            //Create the left arrow X and Y positions.
            float backArrowXPos = (float) (centerWidth - (backArrow.getWidth() * 1.5));
            // The back arrow's right edge lands at centerWidth - w/2 and the forward arrow's left
            // edge at centerWidth + w/2, leaving a gap one arrow wide for the count text. With w
            // 48 and center 240, the arrow centers are 192 and 288.
            backArrowXCenter = (int) (backArrowXPos + (backArrow.getWidth()/2));
            // The top sits h/1.5 above the baseline, so the center sits about h/6 above it. With h
            // 48, the top is 32 px up and the center 8 px up.
            float backArrowYPos = (float) (textYPos - (backArrow.getHeight() / 1.5));
            // The centers saved here are what onTouchEvent hit-tests against. Until the first draw
            // they are 0.
            backArrowYCenter = (int) (backArrowYPos + (backArrow.getHeight()/2));
            //Draw the backArrow.
            canvas.drawBitmap(backArrow, backArrowXPos, backArrowYPos, null);

            //Create the right arrow X and Y positions.
            float forwardArrowXPos = centerWidth + (forwardArrow.getWidth()/2);
            forwardArrowXCenter = (int) (forwardArrowXPos + (forwardArrow.getWidth()/2));
            float forwardArrowYPos = (float) (textYPos - (forwardArrow.getHeight() / 1.5));
            forwardArrowYCenter = (int) (forwardArrowYPos + (forwardArrow.getHeight()/2));
            //Draw the forwardArrow.
            canvas.drawBitmap(forwardArrow, forwardArrowXPos, forwardArrowYPos, null);

        }
    }    
    
    /**
     * Checks to see if the touch event falls within the bounds of one of the arrows, and if so scrolls 
     * as appropriate. If not, lets the super handle the event.
     */
    public boolean onTouchEvent(MotionEvent event)
    {
        //If we're not going to show the arrows, we don't want to really do anything.
        if(!showArrowsAndCount)
            return super.onTouchEvent(event);
        
        //Determine if we touched the left arrow.
        double distanceToBackArrow = Math.sqrt(Math.pow(event.getY() - backArrowYCenter, 2) + Math.pow(event.getX() - backArrowXCenter, 2));            

        // The hit area is a circle of radius half the arrow width around the center drawn last.
        // Only ACTION_UP counts; down and move events still reach the super.
        if(event.getAction() == MotionEvent.ACTION_UP && backArrow.getWidth()/2 > distanceToBackArrow)
        {
            // This moves on the virtual position, so stepping back from any item continues around
            // the circular list.
            setSelection(super.getSelectedItemPosition() - 1);
            return true;
        }

        //Determine if we touched the right arrow.
        double distanceToForwardArrow = Math.sqrt(Math.pow(event.getY() - forwardArrowYCenter, 2) + Math.pow(event.getX() - forwardArrowXCenter, 2));            

        if(event.getAction() == MotionEvent.ACTION_UP && forwardArrow.getWidth()/2 > distanceToForwardArrow)
        {
            setSelection(super.getSelectedItemPosition() + 1);
            return true;
        }        

        //At this point, we haven't touched an arrow so we let the super have a whack at it.        
        return super.onTouchEvent(event);
    }

    /**
     * The selected position is NOT the index in our adapter, it is the position within an imaginary infinitely long list
     * (see the CircularExplodingListViewAdapter class for more info.) If we would prefer to operate on the real index in
     * the adapter, this method makes it easy to know which it is.
     * @return
     */
    public int getActualSelectedItemPosition()
    {
        //If we don't have an adapter or adapter data, we don't have a valid index to return.
        if(mAdapter == null || mAdapter.getActualCount() == 0)
            return 0;

        //Return the appropriate index.
        int actualCount = mAdapter.getActualCount();
        // This maps the virtual position to the adapter index. Selection 1073741822 with 5 items
        // gives 2. It returns 0 when there is no adapter or data, the same as the first item.
        return this.getSelectedItemPosition() % actualCount;
    }    

    //Returns the center of the view given.
    private static int getCenterOfView(View view)
    {
        return view.getLeft() + view.getWidth() / 2;      
    }
    
    /** 
     * Determines what transform should be applied to the view depending on the position of the view within the list.
     */
    protected boolean getChildStaticTransformation(View child, Transformation t)
    {        
        //Clear the transformation currently applied. This prevents old transformations from getting applied to new views.
        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);
        
        //Determine how far from the center this view is
        int centerVw = getCenterOfView(child);
        int distToCentervw = Math.abs(centerWidth - centerVw);
        
        //Set the distance from the center of the screen on our view row. We will use this to offset our
        //text for through the depth.
        ((CardSorterExplodingRowView) child).setDistOffset(distToCentervw);
        
        //The centered view needs no transformation.
        if(centerVw == centerWidth)
        {
            return true;
        }
        
        transformView(child, t, distToCentervw);

        return true;            
    }

    /**
     * Does the actual transformation given a canvas matrix.
     * @param child
     * @param t
     * @param distToCentervw
     */
    private void transformView(View child, Transformation t, int distToCentervw)
    {
        // Save camera
        camera.save();

        // Get the transformation matrix of the element.
        Matrix imageMatrix = t.getMatrix();

        int imageHeight = child.getHeight();
        int imageWidth = child.getWidth();

        // Translate the camera so that when drawing, the view will go back.
        camera.translate(0.0f, 0.0f, distToCentervw);

        // Start dumping camera 3D data to the specified matrix. This will 
        // overwrite existing matrix settings. 
        camera.getMatrix(imageMatrix);

        // Restore the camera
        camera.restore();

        // Calculate the transformation applied, this code makes sure the 
        // view is transformed about its center
        imageMatrix.preTranslate(-(imageWidth/2),  -(imageHeight/2));
        imageMatrix.postTranslate(imageWidth/2,  imageHeight/2);        
    }

    private int getCardCount(Enums.EExtendedDataMode extendedDataMode)
    {
        if(extendedDataMode == Enums.EExtendedDataMode.STACKED_CARDS_NOREFLECT_7
                || extendedDataMode == Enums.EExtendedDataMode.STACKED_CARDS_REFLECT_7)
            return 7;

        if(extendedDataMode == Enums.EExtendedDataMode.STACKED_CARDS_NOREFLECT_5
                || extendedDataMode == Enums.EExtendedDataMode.STACKED_CARDS_REFLECT_5)
            return 5;

        // Any other mode, including null, shows 3 cards.
        return 3;
    }

    /**
     * Attempt to calculate the proper spacing to use between cards so we get the effect we want.
     */
    public boolean onPreDraw()
    {
        //We need to do this in prepare because apparently we don't yet have a width to work with in our
        //CTOR.

        //If we don't have an adapter with data, let's punt.
        if(getActualSelectedItemPosition() < 0 || mAdapter.getActualCount() == 0)
            return true;

        //If the spacing has not yet been set, set it.
        if(!isSpacingSet)
        {
            //Get the selected view.
            View selectedView = getSelectedView(); 

            //Determine how much space we need for the number of card backs we want to show.
            int overLapSpace = selectedView.getWidth() * cardCount - getWidth();

            // Cards are only overlapped when they don't all fit. The spacing is spread over the
            // cardCount - 1 gaps and negated. Card 200, count 5, width 480: (1000 - 480) / 4 =
            // 130, so spacing is -130. cardCount is at least 3, so the divisor is never zero.
            if(overLapSpace > 0)
            {
                //If we have extra space we need to overlap them.
                int spacingNeeded = overLapSpace / (cardCount - 1) * -1;
                setSpacing(spacingNeeded);                        
            }

            //Now that we have a spacing value, let's get a new set.
            isSpacingSet = true;
            // The flag is set before relayout so the next pre-draw pass draws instead of
            // recalculating. Returning false cancels this frame, which used the old spacing.
            requestLayout();

            //At this point, we can stop processing this frame (requestLayout means we get called again?)
            return false;
        }

        return true;
    } 
}
