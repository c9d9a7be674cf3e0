/*
 * Binds the two view fields of ExamsFragment by id from the inflated view, and clears them again.
 */
package pt.pelbelix.exames.fragments;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import pt.pelbelix.exames.R;

public class ExamsFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final pt.pelbelix.exames.fragments.ExamsFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_avg_score, "field 'tvAvgScore'");
    target.tvAvgScore = (TextView) view;
    view = finder.findRequiredView(source, R.id.lv_exams, "field 'lvExams'");
    target.lvExams = (ListView) view;
  }

  /**
   * Nulls both fields, so the fragment stops holding views from a destroyed layout.
   */
  public static void reset(pt.pelbelix.exames.fragments.ExamsFragment target) {
    target.tvAvgScore = null;
    target.lvExams = null;
  }
}
