/*
 * A TextView that replaces any null typeface with the app's bundled asset fonts, using a separate
 * bold font file for bold styles. It also rescales every size passed to setTextSize(float) in
 * proportion to the screen's width in dp. Each constructor runs init, which re-applies the current
 * style and size through these overrides, so values set in XML get the same treatment.
 */
package com.beltato.ringringstory;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatTextView;

public class FontedTextView extends AppCompatTextView {

    public FontedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public FontedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FontedTextView(Context context) {
        super(context);
        init();
    }

    public void init() {
        // Passing null makes the setTypeface override pick an asset font for the style the view
        // already has.
        int fontStyle = (getTypeface()!=null ? getTypeface().getStyle() : Typeface.NORMAL);
        setTypeface(null, fontStyle);

        // getTextSize is in pixels, so dividing by scaledDensity turns it back into sp before
        // rescaling: 32 px at a scaledDensity of 2 becomes 16.
        float scaledSize = getTextSize()/getResources().getDisplayMetrics().scaledDensity;
        setTextSize(scaledSize);
    }

    static public float getScaledTextSize(float textSize) {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        float density = dm.densityDpi / 160f;
        float width = dm.widthPixels / density;
        // Uses an 800 dp base width: on a screen 400 dp wide, 16 becomes 8, and on one 800 dp wide
        // it stays 16.
        textSize = (width*textSize)/800f;

        return textSize;
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        if(tf == null) {
            switch(style) {
                default:
                    tf = FontCache.getTypeface(getContext(), "fonts/Century Gothic.ttf");
                    break;
                // Boldness comes from the font file itself, so the style is reset to NORMAL and
                // the style flag adds no further bolding.
                case Typeface.BOLD:
                    tf = FontCache.getTypeface(getContext(), "fonts/Century Gothic-Bold.ttf");
                    style = Typeface.NORMAL;
                    break;
                case Typeface.ITALIC:
                    tf = FontCache.getTypeface(getContext(), "fonts/Century Gothic.ttf");
                    style = Typeface.ITALIC;
                    break;
                case Typeface.BOLD_ITALIC:
                    tf = FontCache.getTypeface(getContext(), "fonts/Century Gothic-Bold.ttf");
                    style = Typeface.ITALIC;
                    break;
            }
        }

        super.setTypeface(tf, style);
    }

    @Override
    public void setTextSize(float textSize) {
        super.setTextSize(getScaledTextSize(textSize));
    }

}
