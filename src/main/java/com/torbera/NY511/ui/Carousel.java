package com.torbera.NY511.ui;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.ImageView;

import com.torbera.NY511.datatable.IDataTableRow;
import com.torbera.NY511.ui.controls.AsyncImageView;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

public class Carousel extends Gallery
{    
    //Camera is used to scale and rotate images
    protected Camera camera = new Camera();    
    
    //The paint in our super class is private so I need to have my own to draw the text, because text does
    //not get affected my the 3D imaging.
    protected Paint paint = new Paint();    

    //The name of the column that holds the text drawn under the selected image.
    private static final String CAROUSEL_NAME = "CarouselName";

    //The maximum rotation angle in degrees to rotate each child.
    protected int maxRotationAngle = 70;

    //The largest z-position that we can so that we can shrink and grow the views if needed.
    protected int maxZoom = -150;

    //The current center of the Carousel, used when applying 3D transformations to determine how much to transform an image.
    protected int centerWidth;
    protected int centerHeight;

    //The offset from the bottom the text will be drawn at.
    protected int textOffsetY;
    
    //Should we draw lines that will help us see the effect of the transformations? Used for debugging, not production.
    protected boolean drawDebugLines = false;
    
    //Constructor
    public Carousel(Context context)
    {
        super(context);

        //Enable static transformations use the getChildStaticTransformation method
        this.setStaticTransformationsEnabled(true);

        //Setup the paint I will use by default to render text related to the center image.
        this.paint.setColor(Color.WHITE);
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setTypeface(Typeface.DEFAULT_BOLD);
        this.paint.setAntiAlias(true);

        //Set the default textOffset
        setTextOffset(10);
        
        // This runs inside the constructor, so only the field's initial value decides whether the
        // debug background is installed.
        if(drawDebugLines)
        {
            //Setup the paint to draw our grid lines.
            Paint linePaint = new Paint();
            linePaint.setColor(Color.YELLOW);

            //Setup a paint drawable used to draw our debug lines.
            PaintDrawable pd = new PaintDrawable()
            {
                //Override draw to draw our lines. Draw enough horizontal lines to get lines at 0, 1/4, 1/2,
                //3/4 and full height. Vertical lines drawn with same schema as horizontal lines.
                public void draw(Canvas canvas)
                {
                    int width = Carousel.this.getWidth();
                    int height = Carousel.this.getHeight();

                    float[] pts = new float[] { 
                            0, 1,       width, 1, 
                            0, height/4,       width, height/4,
                            0, height/2,       width, height/2,
                            0, height*3/4,     width, height*3/4,  
                            0, height - 1,     width, height - 1, 

                            1, 0,               1, height, 
                            width/4, 0,         width/4, height,
                            width/2, 0,         width/2, height,
                            width*3/4, 0,       width*3/4, height,
                            width - 1, 0,       width - 1, height,


                    };
                    canvas.drawLines(pts, linePaint);
                }
            };

            //Set the drawable.
            this.setBackgroundDrawable(pd);
        }
    }

    //Used to get/set the maxRotationAngle property.
    public int getMaxRotationAngle() {
        return maxRotationAngle;
    }
    public void setMaxRotationAngle(int maxRotationAngle) {
        this.maxRotationAngle = maxRotationAngle;
    }

    //Used to get/set the maxZoom property.
    public int getMaxZoom() {
        return maxZoom;
    }
    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }
    
    public int getTextOffset()
    {
        return this.textOffsetY;
    }
    
    public void setTextOffset(int textOffset)
    {
        this.textOffsetY = Utilities.getScaledPixels(textOffset);
        
        //Get the height of the text (unit is in pixels) and add the offset to get the Y position.
        Paint.FontMetrics theMetrics = paint.getFontMetrics();
        // The font's bottom metric is added so descenders stay above the offset. The height comes
        // from the paint as it is now, so call this again after changing the paint's text size.
        int textHeight = Math.round(theMetrics.bottom);            
        this.textOffsetY += textHeight;        
    }

    public Paint getPaint()
    {
        return this.paint;
    }
    
    protected void dispatchDraw(Canvas canvas)
    {
        //Always call the super.
        super.dispatchDraw(canvas);

        //See if we have a valid index and get the corresponding data row.
        AsyncImageView selectedChild = (AsyncImageView)getSelectedView();

        //Our selected view may be null, for example, if we have no data.
        if(selectedChild == null)
            return;    

        //Now get the data row.
        IDataTableRow dataRow = selectedChild.getDataRow();

        //Also, the data row may be null if we have no data.
        if(dataRow == null)
            return;                

        //See if we have find the setting for the column we expect, and see if it has data.
        String carouselName = dataRow.valueAtColumn(CAROUSEL_NAME);

        //If we did not find the setting, let's assume that the text we want is in the second column of the data table.
        if(carouselName == null)
            carouselName = dataRow.valueAtIndex(1);        

        //Make sure we have a valid string to draw.
        if(carouselName == null || carouselName.length() <= 0)
            return;

        //Save the y value to draw the text for convenience. We want it textOffsetY pixels from the bottom of the Carousel.
        int textYPos = this.getHeight() - textOffsetY;


        //In order to fade the text we need to determine what the fade value should be depending on how far it is from the 
        //center. We invert this and use it as the alpha value.
        int alphaToUse = 255;
        //Determine where the center of the selected view is.
        int centerVw = getCenterOfView(selectedChild);

        // The paint's alpha persists between draws, so each path sets it before drawing.
        if(centerVw == centerWidth)
        {
            //The Carousel is perfectly centered, so we'll have full fade.
            paint.setAlpha(alphaToUse);

            //Draw the text centered at the bottom of the screen.
            canvas.drawText(carouselName, centerWidth, textYPos, paint);   

            //Draw the line if applicable.
            if(drawDebugLines)
                canvas.drawLine(this.getLeft(), textYPos, this.getRight(), textYPos, paint);                 

            return;
        }

        //Get half the width of our view. This is how far the view has to move for the text to fade out completely.
        int maxDistToCenterVw = selectedChild.getWidth() / 2;

        //Determine how far from the center this view is (along the x-axis).
        float distToCentervw = Math.abs(centerWidth - centerVw);

        //Figure out what percentage of the way we are there.
        float percentToMax = distToCentervw / maxDistToCenterVw;

        //This percentage of the max is my new alpha.
        alphaToUse = (int) ((1 - percentToMax) * 255);

        //See what value we'll use and then set the paint to that value.
        paint.setAlpha(alphaToUse);

        //Draw the text centered at the bottom of the screen.
        canvas.drawText(carouselName, centerWidth, textYPos, paint);   
        
        //Draw the line if applicable.
        if(drawDebugLines)
            canvas.drawLine(this.getLeft(), textYPos, this.getRight(), textYPos, paint);         
    }
    
    /**
     * Called when the size of this view changes. Calculates our new center.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        //Calculates the new center.
        getCenterOfCarousel();
        super.onSizeChanged(w, h, oldw, oldh);
    }
    
    /**
     * Calculates the center of the Carousel
     */
    private void getCenterOfCarousel()
    {
        this.centerWidth = (this.getWidth() - this.getPaddingLeft() - this.getPaddingRight()) / 2 + this.getPaddingLeft();
        this.centerHeight = (this.getHeight() - this.getPaddingTop() - this.getPaddingBottom()) / 2 + this.getPaddingTop();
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
        
        //A centered view gets no rotation.
        if(centerVw == centerWidth)
        {
            // Children must be ImageViews, or this cast throws.
            transformImageBitmap((ImageView)child, t, 0);
        }
        else
        {
            //Get half the width of our view. From our center to this, we will rotate the child view.
            int halfVwWidth = child.getWidth() / 2;

            //Determine how far from the center this view is (along the x-axis).
            float distToCentervw = Math.abs(centerWidth - centerVw);
            int angle = 0;

            //If we get to and past halfVwWidth, we want to rotate to the max.
            if(distToCentervw < halfVwWidth)
            {
                //Figure out what percentage of the way we are there.
                float percentToMax = distToCentervw / halfVwWidth;

                //This percentage of the max is my new abgle.
                angle = (int) (maxRotationAngle * percentToMax);
                if(angle > maxRotationAngle)
                    angle = maxRotationAngle;
            }
            else
                angle = maxRotationAngle;

            //The angle is always positive in that last statement. If we are on the left side of our center, we want to rotate right, and vice versa.
            if(centerVw > centerWidth)
                angle = -angle;

            //Now we have an angle (in degrees that we can use to transform the view.)
            transformImageBitmap((ImageView)child, t, angle);
        }

        return true;
    }
    
    private void transformImageBitmap(ImageView child, Transformation t, float rotateAngle)
    {
        // Save camera
        camera.save();

        // Get the transformation matrix of the element.
        Matrix imageMatrix = t.getMatrix();

        int imageHeight = child.getHeight();
        int imageWidth = child.getWidth();

        // Get the absolute value of the rotateAngle in order to figure out how much to scale the image.
        float absRotateAngle = Math.abs(rotateAngle);        

        // Calculate the z-position for the image: an angle of 0 gives maxZoom,
        // and larger angles push the image further back.
        float z = (float) (maxZoom + (absRotateAngle * 4.5));

        // Move the image along the z-axis.
        camera.translate(0.0f, 0.0f, z);

        // Rotate the image around the y-axis.
        camera.rotateY(rotateAngle);

        // Start dumping camera 3D data to the specified matrix. This will 
        // overwrite existing matrix settings. 
        camera.getMatrix(imageMatrix);

        // Restore the camera
        camera.restore();
                
        // Calculate the transformation applied, this code makes sure the 
        // ImageView is transformed about its center
        imageMatrix.preTranslate(-(imageWidth/2),  -(imageHeight/2));
        imageMatrix.postTranslate(imageWidth/2,  imageHeight/2);        
    }

    /**
     * Passes the event to the super class, logging any NullPointerException it throws.
     */
    public boolean onTouchEvent(MotionEvent event)
    {
        //If the super class throws a NullPointerException, log it and treat the event as handled.
        boolean retVal = false;
        try 
        {
            retVal = super.onTouchEvent(event);
        }
        catch(NullPointerException ex)
        {
            PyxisLog.e("Pyxis", ex.toString());
            // A NullPointerException from the super is treated as consumed, so nothing else
            // handles that event.
            retVal = true;
        }

        return retVal;
    }    
}
