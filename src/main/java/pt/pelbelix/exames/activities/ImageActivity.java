/*
 * Opens full screen and shows the image at the path passed in the "path" extra. Callers should
 * build the intent with getIntent so the extra key matches what onCreate reads.
 */
package pt.pelbelix.exames.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import pt.pelbelix.exames.R;
import pt.pelbelix.exames.utils.CrashLog;

/**
 * Shows one image file full screen.
 */
public class ImageActivity extends Activity {
	private static CrashLog log = CrashLog.build(ImageActivity.class.getSimpleName());

	private static final String EXTRA_PATH = "path";

	/**
	 * path is a local file path or a file:// URI.
	 */
	public static Intent getIntent(Context ctx, String path) {
		Intent i = new Intent(ctx, ImageActivity.class);
		i.putExtra(EXTRA_PATH, path);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window flags are set before setContentView.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_image);

		String path = getIntent().getStringExtra(EXTRA_PATH);
		log.i("onCreate() - path: " + path);

		ImageView ivImage = (ImageView) findViewById(R.id.iv_image);
		// The string is wrapped with Uri.parse and handed to the ImageView as is.
		ivImage.setImageURI(Uri.parse(path));
	}
}
