/*
 * Starts or stops an endless rotating animation on a loader ImageView.
 */
package pt.pelbelix.exames.utils;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import pt.pelbelix.exames.R;

public class UtilLoader {

    public static void showLoader(Context appContext, boolean isLoading, ImageView loader) {
        if(isLoading) {
            startLoaderAnimation(appContext, loader);
        } else {
            // clearAnimation stops the running animation but leaves the view's visibility as it
            // is.
            loader.clearAnimation();
        }
    }

    //region startLoaderAnimation
    private static void startLoaderAnimation(Context appContext, ImageView loader) {
        // The XML animation is loaded and then changed in code: linear timing, 3000 ms per cycle,
        // restarting forever, so every turn runs at a constant speed with no easing.
        Animation animation = AnimationUtils.loadAnimation(appContext, R.anim.action_bar_loader_one_circle);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(3000L);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
        loader.startAnimation(animation);
    }
    //endregion
}
