/*
 * Applies a typeface loaded from the app's assets to a TextView. The two inflation constructors
 * read the customFont attribute and, when it is set, pass its asset path to the public
 * setCustomFont, which callers may also use directly. The one-argument constructor keeps the
 * default typeface.
 */
package pt.taltero.lib.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import pt.taltero.lib.R;

/**
 * TextView with a font from the assets, given by the customFont attribute or setCustomFont.
 */
public class FontTextView extends TextView {
	private static final String TAG = "FontTextView";

	public FontTextView(Context context) {
		super(context);
	}

	public FontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomFont(context, attrs);
	}

	public FontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomFont(context, attrs);
	}

	private void setCustomFont(Context ctx, AttributeSet attrs) {
		// The TypedArray is recycled after the read whether or not the attribute was present, as
		// obtainStyledAttributes requires.
		TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.FontTextView);
		String customFont = a.getString(R.styleable.FontTextView_customFont);
		if (customFont != null)
			setCustomFont(ctx, customFont);
		a.recycle();
	}

	/**
	 * Returns false, leaving the current typeface, when the asset cannot be loaded.
	 */
	public boolean setCustomFont(Context ctx, String asset) {
		Typeface tf;
		try {
			// Any exception while loading the asset, such as a missing file, is caught and logged,
			// so the view keeps its previous typeface.
			tf = Typeface.createFromAsset(ctx.getAssets(), asset);
		} catch (Exception e) {
			Log.e(TAG, "Could not get typeface '" + asset + "': " + e.getMessage());
			return false;
		}
		setTypeface(tf);
		return true;
	}
}
