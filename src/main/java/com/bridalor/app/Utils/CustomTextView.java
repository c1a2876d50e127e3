package com.bridalor.app.Utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bridalor.app.ViewAttrs;

/**
 * A {@link android.widget.TextView} with settable familyTypeface font attribute and caching support.
 */
public class CustomTextView extends TextView {

    /**
     * No attribute set is given, so no font is applied until setTypeFace is called.
     */
    public CustomTextView(Context context) {
        super(context);
        applyFontAttributes(this, context, null, 0);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFontAttributes(this, context, attrs, 0);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFontAttributes(this, context, attrs, defStyleAttr);
    }

    /**
     * Retrieve the typeface attribute from the
     * supplied {@link AttributeSet} and
     * apply the appropriate typeface.
     * <p/>
     * Will do nothing if no attribute set is supplied.
     *
     * @param textView     the TextView to alter
     * @param context      the current context
     * @param attrs        the attribute set to search through
     * @param defStyleAttr the default style
     */
    protected static void applyFontAttributes(TextView textView, Context context, AttributeSet attrs,
                                              int defStyleAttr) {
        if (attrs != null) {
            // Apply familyTypeface if one has been specified
            TypedArray typedArray = context.obtainStyledAttributes(attrs, ViewAttrs.Styleable.FontTextView, defStyleAttr, 0);
            String typeface = typedArray.getString(0);
            // Recycled as soon as the value is read, because TypedArray instances are pooled and
            // reused.
            typedArray.recycle();

            TypefaceLoader.setFontFromAsset(textView, typeface);
        }
    }

    /**
     * Set the Typeface of this view
     *
     * @param typefaceName the name of the fontface asset to use
     */
    public void setTypeFace(String typefaceName) {
        TypefaceLoader.setFontFromAsset(this, typefaceName);
    }
}
