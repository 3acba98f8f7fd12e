/*
 * Sets the font once, in the constructor that layout inflation calls, and skips it in the layout
 * editor's edit mode.
 */
package wait.what.batterybooster;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose font is loaded from an asset path given as the typefaceAsset attribute.
 */
public class TypefacedTextView extends TextView {

	
	public TypefacedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Edit mode is true in the layout editor preview, so no asset is loaded there.
		if (!isInEditMode()) {
			
	        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypefacedTextView);
	        final String typefaceAssetPath = a.getString(R.styleable.TypefacedTextView_typefaceAsset);
	        // Recycled right after the path is read, before the asset is loaded.
	        a.recycle();

	        // Without the attribute the view keeps its default typeface.
	        if (typefaceAssetPath != null) {        	        	
	        	Typeface typeface = Typeface.createFromAsset(context.getAssets(), typefaceAssetPath);
	            setTypeface(typeface);
	        }
		}
    }

}
