package com.bridalor.app.Utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds typeface cache to reduce heap usage
 */
public class TypefaceLoader {

    /**
     * A {@link Map} containing already loaded typefaces
     */
    private static final Map<String, Typeface> typefaceCache = new HashMap<>();

    /**
     * Given a {@link Context} and a target typeface name this method return a {@link Typeface}.
     * If a typeface with that name was already loaded, this method get it from the cache avoiding
     * a new loading from resources and the allocation of a new object.
     *
     * @param context a {@link Context} used to retrieve typeface resources
     * @param target  typeface's name
     * @return Typeface target typeface's object
     */
    public static Typeface loadTypeface(Context context, String target) {
        // Trying to retrieve cached resource (using interned string)
        target = target.intern();
        Typeface typeface = typefaceCache.get(target);

        // If already cached return cached typeface
        if (typeface != null) {
            return typeface;
        }

        // Else create that typeface from assets
        typeface = Typeface.createFromAsset(context.getAssets(), target);

        // Cache the newly loaded typeface
        typefaceCache.put(target, typeface);

        return typeface;
    }

    /**
     * Given a {@link TextView} set the given {@link Typeface} and apply the paint flags.
     *
     * @param textView a {@link TextView} to apply typeface to
     * @param typeface a {@link Typeface} to be applied
     */
    private static void applyTypeface(TextView textView, Typeface typeface) {
        // Enable subpixel text rendering
        textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        textView.setTypeface(typeface);
    }

    /**
     * Given a {@link TextView} instance a family typeface name this method apply the loaded
     * typeface from assets to given target TextView
     *
     * @param textView a TextView instance
     * @param assetPath typeface family name to be loaded
     */
    public static void setFontFromAsset(TextView textView, String assetPath) {
        // Skipped in layout editor previews and for a null path. In both cases the view keeps its
        // default typeface.
        if (assetPath == null || textView.isInEditMode()) {
            return;
        }

        applyTypeface(textView, loadTypeface(textView.getContext(), assetPath));
    }

}
