/*
 * Wraps a context so a view inflates with the theme overlay given in its attributes.
 * wrapWithOverlay reads the overlay resource id first and leaves the context unchanged when there
 * is none or when the context is already a ContextThemeWrapper using that id. Otherwise it wraps
 * the context and reapplies the view's own theme on top of the overlay. The two static arrays are
 * the attribute lists read by position.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import es.tortenor.controldeaccesosataquilla30.R;

public class ThemeOverlay {
    /**
     * Index 0 is android:theme and index 1 the app theme attribute, read by position below.
     */
    public static final int[] themeAttrs = new int[]{android.R.attr.theme, R.attr.theme};
    public static final int[] overlayAttrs = new int[]{R.attr.materialThemeOverlay};

    /**
     * Wraps the context with the theme overlay set in the attributes, unless it is already applied.
     * The view's own theme attribute is reapplied on top of the overlay.
     */
    public static Context wrapWithOverlay(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);
        final int themeOverlayResId = a.getResourceId(0, 0);
        a.recycle();
        // Comparing theme ids stops the same overlay from being wrapped again on nested views.
        final boolean overlayApplied = context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == themeOverlayResId;
        if (themeOverlayResId != 0 && !overlayApplied) {
            final ContextThemeWrapper wrapper = new ContextThemeWrapper(context, themeOverlayResId);


            final TypedArray ta = context.obtainStyledAttributes(attrs, themeAttrs);
            final int theme = ta.getResourceId(0, 0);
            final int appTheme = ta.getResourceId(1, 0);
            ta.recycle();
            // android:theme wins when both attributes are set.
            final int themeResId = theme != 0 ? theme : appTheme;
            // Passing true lets the view's theme override values the overlay already set.
            if (themeResId != 0) wrapper.getTheme().applyStyle(themeResId, true);
            return wrapper;
        }
        return context;
    }
}
