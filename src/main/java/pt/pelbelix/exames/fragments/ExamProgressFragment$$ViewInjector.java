/*
 * Binds seven views of ExamProgressFragment by resource id: the loader layout and its spinner
 * image, the message text, the chronometer and its timer icon, the doubt button image and the
 * finish-exam layout. inject looks each id up through the ButterKnife finder and casts it to the
 * field's type, so each view must exist and be of that type. The string passed with each id names
 * the field for the error raised when a required view is missing. reset sets the same seven fields
 * back to null.
 */
package pt.pelbelix.exames.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import pt.pelbelix.exames.R;

/**
 * Injects the views of ExamProgressFragment.
 */
public class ExamProgressFragment$$ViewInjector {
    /**
     * Needs the views to exist already in source, so it runs after the fragment's layout is
     * inflated.
     */
    public static void inject(final ButterKnife.Finder finder, final pt.pelbelix.exames.fragments.ExamProgressFragment target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.rl_loader, "field 'rlLoader'");
        target.rlLoader = (RelativeLayout) view;
        view = finder.findRequiredView(source, R.id.iv_spinning_loader, "field 'ivLoader'");
        target.ivLoader = (ImageView) view;
        view = finder.findRequiredView(source, R.id.tv_message, "field 'tvMessage'");
        target.tvMessage = (TextView) view;
        view = finder.findRequiredView(source, R.id.tv_chronometer, "field 'tv_chronometer'");
        target.tv_chronometer = (TextView) view;
        view = finder.findRequiredView(source, R.id.iv_icon_timer, "field 'iv_icon_timer'");
        target.iv_icon_timer = (ImageView) view;
        view = finder.findRequiredView(source, R.id.iv_mark_doubt_btn, "field 'ivBtnDoubtSP'");
        target.ivBtnDoubtSP = (ImageView) view;
        view = finder.findRequiredView(source, R.id.ll_finish_exam_btn, "field 'llFinishExamBtnSP'");
        target.llFinishExamBtnSP = (LinearLayout) view;
    }

    /**
     * Clears every field set by inject, so the fragment keeps no references to views that are
     * gone.
     */
    public static void reset(pt.pelbelix.exames.fragments.ExamProgressFragment target) {
        target.rlLoader = null;
        target.ivLoader = null;
        target.tvMessage = null;
        target.tv_chronometer = null;
        target.iv_icon_timer = null;
        target.ivBtnDoubtSP = null;
        target.llFinishExamBtnSP = null;
    }
}
