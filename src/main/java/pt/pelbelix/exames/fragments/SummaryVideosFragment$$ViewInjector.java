/*
 * Binds and unbinds the fragment's web view. inject looks up the required wv_videos view in the
 * source and casts it to ProperWebView. reset nulls the field again.
 */
package pt.pelbelix.exames.fragments;

import android.view.View;

import butterknife.ButterKnife;

import pt.pelbelix.exames.R;
import pt.pelbelix.exames.utils.views.ProperWebView;

public class SummaryVideosFragment$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, pt.pelbelix.exames.fragments.SummaryVideosFragment target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.wv_videos, "field 'wvVideos'");
        target.wvVideos = (ProperWebView) view;
    }

    public static void reset(pt.pelbelix.exames.fragments.SummaryVideosFragment target) {
        target.wvVideos = null;
    }
}
