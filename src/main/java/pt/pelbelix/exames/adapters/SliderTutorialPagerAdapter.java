/*
 * Shows one full-size ImageView per drawable resource id in the list, as the pages of a ViewPager,
 * loading each image with Picasso and scaling it to fit inside the page. The pager calls
 * instantiateItem to build a page and attach it to the container, then uses the returned view as
 * that page's key. isViewFromObject compares against that key, and destroyItem detaches the same
 * view when the page leaves the pager's range.
 */
package pt.pelbelix.exames.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import pt.taltero.lib.util.Log;

public class SliderTutorialPagerAdapter extends PagerAdapter {

    private static final String TAG = "SliderTutorialPagerAdapter - ";
    private Context appContext;
    /**
     * Drawable resource ids, one per page in order; when null, getCount reports zero pages.
     */
    private ArrayList<Integer> tutorialImages;

    //constructor method
    public SliderTutorialPagerAdapter(Context appContext, ArrayList<Integer> tutorialImages) {
        this.appContext = appContext;
        this.tutorialImages = tutorialImages;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        final ImageView image = new ImageView(appContext, null);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // The pager only asks for positions below getCount, so this index is always inside the
        // list.
        int imageResId = tutorialImages.get(position);

        Log.i(TAG + "instantiateItem: imageResId: " + imageResId);

        //pick up the image using Picasso
        Picasso.with(appContext).load(imageResId).into(image);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        //we still need to add the view to the container so it can be
        //displayed in the ViewPager...
        ((ViewPager) container).addView(image, params);

        // The view itself is the page key, which is why isViewFromObject can compare by identity.
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity holds because instantiateItem returned the very view it added to the container.
        return view == (View) object;
    }

    @Override
    public int getCount() {
        return (tutorialImages == null) ? 0 : tutorialImages.size();
    }
}
