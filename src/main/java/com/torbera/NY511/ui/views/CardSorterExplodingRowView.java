/*
 * A list row for a card sorter that can hang a faded mirror image of its own bottom edge beneath
 * itself and fade itself by a horizontal offset. After layout, onLayoutFinished renders the row
 * into a bitmap when a reflection is wanted and none is cached. It fades the bottom strip, flips
 * it vertically and adds it as an image at the bottom. draw fades the whole row according to
 * distOffset, which the caller sets. updateData and onSizeChanged both drop the cached reflection
 * and zero the offset, so the next layout builds a fresh one.
 */
package com.torbera.NY511.ui.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.View;
import android.widget.ImageView;

import com.torbera.NY511.adapter.ExplodingListViewAdapter;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.datatable.IContextValues;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.util.Utilities;

public class CardSorterExplodingRowView extends ListExplodingRowView {
    
    /**
     * Height in raw pixels, not scaled, of the strip cut from the row's bottom to form the
     * reflection.
     */
    public static final int REFLECTION_HEIGHT = 40;
    
    private final String imageName;
    private Bitmap reflectionImage;
    private int distOffset;
    private boolean showReflectionImage;
    
    public CardSorterExplodingRowView(
            final BaseActivity activity, 
            final ListGridView baseView, 
            final ExplodingListViewAdapter adapter,
            final Screen screenConfig,
            final ViewConfig viewConfig,
            final IContextValues contextValues,
            final int currentIndex,
            final boolean showReflectionImage) {
        super(activity, baseView, adapter, screenConfig, viewConfig, contextValues, 
                currentIndex, false, Enums.EPane.FORM);
        this.showReflectionImage = showReflectionImage;
        // Label passed along with every bitmap this row creates.
        imageName = getViewConfig().getViewName() + " (Card Sorter View)";
    }  
    
    @Override
    public void updateData(final IContextValues contextValues, final boolean refreshOffline) {
        reflectionImage = null;
        distOffset = 0;
        super.updateData(contextValues, refreshOffline);
    }
    
    
    public void setDistOffset(final int distOffset) {
        this.distOffset = distOffset;
    }
        
    @Override
    public void onLayoutFinished(){
        super.onLayoutFinished();
        // The null check limits this to one reflection per reset; updateData and onSizeChanged
        // clear it to allow another.
        if (showReflectionImage && reflectionImage == null){
            Bitmap originalImage = Utilities.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888, imageName);
            final int width = originalImage.getWidth();
            final int height = originalImage.getHeight();
            final Canvas canvas = new Canvas(originalImage);
            // This goes through this class's draw override, so any nonzero distOffset at this
            // moment also fades the captured image.
            draw(canvas);

            final Paint defaultPaint = new Paint();
            // The gradient runs from alpha 0 at the top of the strip to alpha 0x70 (112 of 255) at
            // the bottom. Under DST_IN only the paint's alpha matters, so the strip's existing
            // pixels are scaled by it; the bottom row of pixels keeps about 44% of its opacity.
            final LinearGradient shader = new LinearGradient(
                    0, height - REFLECTION_HEIGHT, 
                    0, height, 0x00ffffff, 0x70ffffff, Shader.TileMode.CLAMP);
            defaultPaint.setShader(shader);
            defaultPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawRect(0, height - REFLECTION_HEIGHT, width, height, defaultPaint);           
        
            Matrix matrix = new Matrix();
            // Scaling y by -1 flips the strip upside down, so the most opaque bottom edge becomes
            // the top of the reflection and touches the row.
            matrix.preScale(1, -1);            
            
            reflectionImage = Utilities.createBitmap(
                    originalImage, 0, height - REFLECTION_HEIGHT, width, REFLECTION_HEIGHT, matrix, false, imageName);
            final ImageView imageView = new ImageView(activity);
            imageView.setImageBitmap(reflectionImage);        
            addViewToBottom(imageView);
            // The full-row bitmap is cleared only after the strip has been cut from it.
            Utilities.clearBitmap(originalImage);
        }
    }
    
    
    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        if (distOffset != 0) {
            final View cardSorter = (View)this.getParent();
            final int half = cardSorter.getWidth()/2;
            // Opacity falls linearly with the offset from the parent's centre. If the parent is
            // 400 px wide, half is 200; an offset of 50 gives ratio 0.25 and opacity 191. An
            // offset of 200 or more gives 0, after clamping.
            double ratio = distOffset / (double)half;
            int opacity = (int)(255 * (1-ratio));
            if(opacity < 0){
                opacity = 0;
            }
            // The colour is white, but DST_IN uses only its alpha, so the row's drawn pixels are
            // multiplied by opacity/255 and the gradient is effectively uniform.
            final int color = Color.argb(opacity, 255, 255, 255);
            final Paint defaultPaint = new Paint();
            final LinearGradient shader = new LinearGradient(
                    0, 0, 
                    0, this.getHeight(), color, color, Shader.TileMode.CLAMP);
            defaultPaint.setShader(shader);
            defaultPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawRect(0, 0, getWidth(), getHeight(), defaultPaint);           
         }
    }
    
    
    @Override
    public void onSizeChanged(final int w, final int h) {
        super.onSizeChanged(w,h);
        // A new size makes the cached reflection stale, so it is dropped and rebuilt on the next
        // layout.
        reflectionImage = null;
        distOffset = 0;
    }


    @Override
    protected boolean isCardSorter() {
        // Reports to the base list row that this row belongs to a card sorter.
        return true;
    }
}
