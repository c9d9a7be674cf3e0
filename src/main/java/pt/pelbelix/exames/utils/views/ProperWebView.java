package pt.pelbelix.exames.utils.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView declared in the layouts; it adds nothing to WebView.
 */
public class ProperWebView extends WebView {

	public ProperWebView(Context context) {
		super(context);
	}

	/**
	 * Layout inflation calls this two-argument constructor; without it the view could not be
	 * declared in XML.
	 */
	public ProperWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProperWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
