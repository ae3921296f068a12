/*
 * Linear layout whose background is a single-colour rounded rectangle, rebuilt each time the
 * radius or colour setter runs.
 */
package com.garvalio.fm.plugins.mapview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.widget.LinearLayout;

public class StyleLinerlayout extends LinearLayout
{
    /**
     * These defaults take effect only once a setter runs; until then no rounded background is
     * built.
     */
    private int mRadius = 0;
    private int mBgNormalColor = Color.RED;
    /**
     * An empty state set matches every state, so the one drawable shows in every state.
     */
    public static int[] mNormalState = new int[0];

    public StyleLinerlayout(Context context)
    {
        super(context);
    }

    private void buildDraweableState()
    {
        float radius = mRadius;

        // Eight values give the x and y radius of each corner, so setRadius(8) rounds all four
        // corners by 8 pixels.
        float[] outerRadii = new float[] { radius, radius, radius, radius, radius, radius, radius, radius };
        StateListDrawable state_list_drawable = new StateListDrawable();
        RoundRectShape rr = new RoundRectShape(outerRadii, null, null);
        ShapeDrawable sd = new ShapeDrawable(rr);
        sd.getPaint().setColor(mBgNormalColor);
        state_list_drawable.addState(mNormalState, sd);
        setBackgroundDrawable(state_list_drawable);
    }

    public void setBgNormalPressedcolor(int color)
    {
        mBgNormalColor = color;
        buildDraweableState();
    }

    public void setRadius(int radius)
    {
        this.mRadius = radius;
        buildDraweableState();
    }

}
