package pt.taltero.lib.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class UtilViews {

    private final static String LOG_TAG = "UtilViews";

    /**
     * This method converts dp unit to equivalent pixels, depending on device
     * density.
     * 
     * @param dp
     *            A value in dp (density independent pixels) unit. Which we need
     *            to convert into pixels
     * @param context
     *            Context to get resources and device specific display metrics
     * @return A float value to represent px equivalent to dp depending on
     *         device density
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi is measured against a 160 dpi baseline. Example: 10 dp at 480 dpi gives 10 *
        // 3 = 30 px.
        return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * This method converts device specific pixels to density independent
     * pixels.
     * 
     * @param px
     *            A value in px (pixels) unit. Which we need to convert into dp
     * @param context
     *            Context to get resources and device specific display metrics
     * @return A float value to represent dp equivalent to px value
     */
    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // This is the inverse of convertDpToPixel: 30 px at 480 dpi gives 10 dp.
        return px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }


    /**
     * Get the width of the window
     * 
     * @param context
     * @return
     */
    @SuppressLint("NewApi")
    public static int getWindowWidth(Context context) {
        int width;

        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // getSize is only available from HONEYCOMB_MR2 on; older devices fall back to getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            // Gives the size of the default display, not the size of a particular view.
            w.getDefaultDisplay().getSize(size);
            width = size.x;
        }
        else {
            width = w.getDefaultDisplay().getWidth();
        }

        return width;
    }


    /**
     * Get the height of the window
     * 
     * @param context
     * @return
     */
    @SuppressLint("NewApi")
    public static int getWindowHeight(Context context) {
        int height;

        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Same API split as getWindowWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            w.getDefaultDisplay().getSize(size);
            height = size.y;
        }
        else {
            height = w.getDefaultDisplay().getHeight();
        }

        return height;
    }


    /**
     * Shows a prompt (yes no) style dialog to the user.
     * The choice is delivered through the listener; the returned value is always false.
     */
    public static boolean showYesNoDialog(Context context, String title, String message, String yes, String no, 
            DialogInterface.OnClickListener yesButtonClicked) 
    {

        // result is never changed, so the method always returns false.
        boolean result = false;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        // On pressing yes button
        alertDialog.setPositiveButton(yes, yesButtonClicked);

        // on pressing no button
        alertDialog.setNegativeButton(no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The No button only closes the dialog; the yes listener is the only callback.
                dialog.cancel();                
            }
        });

        // Showing Alert Message
        alertDialog.show();

        return result;
    }


    /**
     * Shows a single alert dialog that closes itself when the OK button is pressed
     */
    public static void showOkDialog(Context context, String title, String message, String ok){

        DialogInterface.OnClickListener okButtonClicked = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();                
            }
        };

        showOkDialogInternal(context, title, message, ok, okButtonClicked);
    }


    /**
     * Shows a single alert dialog whose OK button runs the given listener
     */
    public static void showOkDialogWithListener(Context context, String title, String message, String ok, DialogInterface.OnClickListener okButtonClicked){        
        showOkDialogInternal(context, title, message, ok, okButtonClicked);
    }

    private static void showOkDialogInternal(Context context, String title, String message,
            String ok, DialogInterface.OnClickListener okButtonClicked) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        // On pressing ok button
        alertDialog.setPositiveButton(ok, okButtonClicked);

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Shows a single choice item list dialog
     */
    public static void showChoicesDialog(
            Context context, String title, String[] choices, 
            DialogInterface.OnClickListener itemClicked) 
    {

        // The first choice is pre-selected, and each tap is reported to itemClicked. The dialog
        // has no buttons.
        int itemChosen = 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setSingleChoiceItems(choices, itemChosen, itemClicked);        
        builder.show();
    }



    // Use like this:
    //    UtilViews.<TextView>getView(R.id.someTextView, view).setText("nice");
    @SuppressWarnings("unchecked")
    public static <T> T getView(int resId, View currentView) {
    	// The cast is unchecked: a wrong T only fails where the result is used, and a missing id
    	// gives null.
    	return (T) currentView.findViewById(resId);
    }


    /**
     * returns the Pixels
     * @param resourceId - resourceId is something like: R.dimen.TEXT_LARGE (the values/dimens.xml)
     */
    public static int getPxFromDp(Context appContext, int resourceId) {

        // Get the screen's density scale
        final float scale = appContext.getResources().getDisplayMetrics().density;

        // The dimen is read as text and truncated to a whole dp before scaling.
        int dp = UtilString.getDimens(appContext, resourceId);

        // Convert the dps to pixels, based on density scale
        return (int) Math.ceil(dp* scale);
    }

    /**
     * returns the Pixels 
     * @param resourceId - resourceId is something like: R.dimen.TEXT_LARGE (the values/dimens.xml)
     */
    public static int getPxFromDpDimens(Context appContext, int resourceId){
        int dp = UtilString.getDimens(appContext, resourceId);

        // Same result as getPxFromDp, shared through getPxFromDpValue.
        return getPxFromDpValue(appContext, dp);
    }


    /**
     * Converts a dp value to pixels
     */
    public static int getPxFromDpValue(Context appContext, int dp){
        // Get the screen's density scale
        final float scale = appContext.getResources().getDisplayMetrics().density;

        // Convert the dps to pixels, based on density scale
        return (int) Math.ceil(dp* scale);
    }


    /**
     *  Get the root View of the given Activity's content
     * @param activity of the View
     */
    public static View getViewFromActivity(Activity activity) {
        // The first child of this ViewGroup is the root View of the Activity
        ViewGroup viewGroup = (ViewGroup) activity.findViewById(android.R.id.content);
        // Gives null if the content view has no children yet, such as before setContentView.
        return viewGroup.getChildAt(0);
    }
}
