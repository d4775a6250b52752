/*
 * Renders LoopPainter output for four hard-coded loop lines into an off-screen bitmap and shows it
 * as this view's image, so the painter can be checked by eye. The bitmap is rebuilt on each size
 * change, because only then are the width and height known. onDraw only lets ImageView draw the
 * bitmap set there.
 */
package com.zaltaza.cityloop.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zaltaza.cityloop.dal.CityLoopJson;
import com.zaltaza.cityloop.dal.LoopLine;

/**
 * Test view that draws the LoopPainter output for a fixed set of sample loop lines.
 */
public class TestLoopPainterView extends ImageView {
    /**
     * Holds the last painted image. A new bitmap replaces it on every size change that has a
     * positive width and height.
     */
    private Bitmap offscreenBitmap;

    public TestLoopPainterView(Context context) {
        super(context);
    }

    public TestLoopPainterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TestLoopPainterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    @SuppressLint("DrawAllocation")
	public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // makeBitmap must run before setImageBitmap. At zero width or height it leaves the field
        // as it was, which may still be null.
        makeBitmap();
        setImageBitmap(offscreenBitmap);
    }

    private void makeBitmap() {
        if (getWidth() > 0 && getHeight() > 0) {
            // The bitmap covers only the content area, which is the view size minus the padding on
            // each side.
            offscreenBitmap = Bitmap.createBitmap(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom(), Bitmap.Config.ARGB_8888);
            
            LoopLine line1 = new LoopLine(1, "5:40", "23:13", "12:30", "12:45", 1, 1);
            LoopLine line2 = new LoopLine(2, "6:55", "00:50", "12:10", "12:15", 2, 1);
            LoopLine line3 = new LoopLine(3, "6:55", "23:23", "12:00", "12:05", 1, 2);
            LoopLine line4 = new LoopLine(4, "6:55", "00:50", "12:05", "12:16", 2, 1);
            // The painter is then given now plus two days minus six hours, which is 42 hours
            // ahead, so the sample schedule is drawn at a fixed offset from the current clock.
            CityLoopJson json = new CityLoopJson(new LoopLine[]{line1,line2,line3,line4}, 1, "TestLoopPainterView");
            // create the loopPainer
            LoopPainter loopPainter = new LoopPainter(getContext(), json, 2 * DateUtils.DAY_IN_MILLIS + System.currentTimeMillis() - 6 * DateUtils.HOUR_IN_MILLIS);
            loopPainter.setStationLabels(true);
            loopPainter.setTestMode(false);
            loopPainter.draw(offscreenBitmap);
        }
    }

    /**
     * Converts dp to pixels by display density, so at density 2.0 an input of 10 gives 20.0.
     */
    private float scale(int in) {
        return in * getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Does the same conversion truncated to int, so at density 1.5 an input of 5 gives 7.5 and
     * returns 7.
     */
    private int scaleLP(int in) {
        return (int) (in * getContext().getResources().getDisplayMetrics().density);
    }
}
