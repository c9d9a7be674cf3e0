/*
 * Builds a list of summaries grouped into category, sub-category and single-summary rows, each
 * drawn with its own layout chosen by the row's type. addAllItems fills the adapter items and the
 * parallel typesArray that getItemViewType reads, so it must run before the list asks for views. A
 * sub-category's pin toggles its to-review flag. The click flips the flag in memory, redraws the
 * list, tells the owning SummariesFragment through a weak reference, and stores the flag for the
 * current user and pack. Arrows show whether a sub-category is open, unless it holds exactly one
 * summary.
 */
package pt.pelbelix.exames.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import pt.pelbelix.exames.R;
import pt.pelbelix.exames.datahelper.sqlitehelper.SubCatProgressSH;
import pt.pelbelix.exames.fragments.SummariesFragment;
import pt.pelbelix.exames.models.SummaryRow;
import pt.pelbelix.exames.models.utils.CurrentUserPack;
import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.utils.Utils;
import pt.taltero.lib.util.UtilScreenSizes;
import pt.taltero.lib.util.views.ViewInitializer;

public class SummariesAdapter extends ArrayAdapter<SummaryRow> {

    private static final String TAG = SummariesAdapter.class.getSimpleName();
    CrashLog log = new CrashLog(TAG);

    /**
     * Held weakly so the adapter does not keep the fragment alive; get() returns null once the
     * fragment is collected, which setIsToReview checks.
     */
    WeakReference<SummariesFragment> summFragRef;

    LayoutInflater mInflater;
    private ArrayList<Integer> typesArray;
    /**
     * Opened and closed around each single write in updateIsToReviewDB.
     */
    private SubCatProgressSH progHelper;
    /**
     * Read once at construction; its user and pack ids key every to-review write.
     */
    CurrentUserPack cup;

    boolean isPhone;

    public SummariesAdapter(Context appContext, SummariesFragment summFrag) {
        super(appContext, 0);
        summFragRef = new WeakReference<>(summFrag);

        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        progHelper = new SubCatProgressSH(appContext);
        cup = Utils.getCurrentUserPack(appContext);

        isPhone = !UtilScreenSizes.isTablet(getContext());

        log.i("SummariesAdapter() - isPhone: " + isPhone);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SummaryRow row = getItem(position);

        switch (row.getType()) {

            case SummaryRow.CATEGORY:
                convertView = setCategoryRow(convertView, parent, row);

                // Every category row after the first gets 50 pixels of top padding to set groups
                // apart, and the first stays flush. Both branches set padding, because a recycled
                // view may still carry the other value.
                if (position > 0) {
                    convertView.setPadding(0, 50, 0, 0);//setPadding(int left, int top, int right, int bottom)
                } else {
                    convertView.setPadding(0, 0, 0, 0);
                }

                break;

            case SummaryRow.SUB_CATEGORY:

                // The position is passed so the pin click can find this row again.
                convertView = setSubCategoryRow(convertView, parent, row, position);
                break;

            case SummaryRow.SUMMARY:

                convertView = setSummaryRow(convertView, parent, row);
                break;

            default:
                loge("getView() - ERROR, switch didnt enter any of the cases.");
        }

        return convertView;
    }


    CategoryVH categoryVH;

    static class CategoryVH {
        private TextView tvCategory;
    }

    private View setCategoryRow(View convertView, ViewGroup parent, SummaryRow row) {

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_summaries_category, parent, false);
            ViewInitializer vInit = new ViewInitializer(convertView);

            categoryVH = new CategoryVH();
            categoryVH.tvCategory = (TextView) vInit.get(R.id.tv_category);

            convertView.setTag(categoryVH);

        } else {
            categoryVH = (CategoryVH) convertView.getTag();
        }

        categoryVH.tvCategory.setText(row.getName());

        return convertView;
    }


    SubCategoryVH subCategoryVH;

    static class SubCategoryVH {
        private TextView tvSubCategory;
        private ImageView ivOpenSubcatArrow;
        private ImageView ivClosedSubcatArrow;
        private ImageView ivPinIcon;
    }

    private View setSubCategoryRow(View convertView, ViewGroup parent, SummaryRow subCatRow, final int position) {

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_summaries_sub_category, parent, false);
            ViewInitializer vInit = new ViewInitializer(convertView);

            subCategoryVH = new SubCategoryVH();
            subCategoryVH.tvSubCategory = (TextView) vInit.get(R.id.tv_sub_category);
            subCategoryVH.ivOpenSubcatArrow = (ImageView) vInit.get(R.id.iv_open_subcat_arrow);
            subCategoryVH.ivClosedSubcatArrow = (ImageView) vInit.get(R.id.iv_closed_subcat_arrow);
            subCategoryVH.ivPinIcon = (ImageView) vInit.get(R.id.iv_pin_icon);

            convertView.setTag(subCategoryVH);

        } else {
            subCategoryVH = (SubCategoryVH) convertView.getTag();
        }

        //pin icon logic
        subCategoryVH.ivPinIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setIsToReview(position);
            }
        });

        subCategoryVH.tvSubCategory.setText(subCatRow.getName());

        // setPinIcon and setArrow read the subCategoryVH field, which the block above has just
        // pointed at this view's holder, so they must run after it.
        setPinIcon(subCatRow);

        setArrow(subCatRow);

        return convertView;
    }

    /**
     * Runs in order: flip the flag in memory, redraw, notify the fragment, then persist the
     * flipped value. For example, a row that was false becomes true and is written as true.
     */
    private void setIsToReview(int position) {

        //change is to reivew boolean
        SummaryRow row = getItem(position);
        row.setToReview(!row.isToReview());
        // Redraws the rows, so setPinIcon picks the icon from the new flag.
        notifyDataSetChanged();

        //notify the fragment that the sub_cat was marked
        if (summFragRef.get() != null) {
            summFragRef.get().onSubCatMarked(row);
        } else {
            String msg = "setIsToReview() - ERROR, summFragRef is null";
            // A missing fragment is only reported; the database write below still runs.
            Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
        }

        //update is to review subcat col at db
        updateIsToReviewDB(row.getId(), row.isToReview());
    }

    private void updateIsToReviewDB(String subcatId, boolean isToReview) {

        progHelper.open();
        progHelper.setAsToReview(cup.userId, cup.packId, subcatId, isToReview);
        progHelper.close();
    }

    private void setPinIcon(SummaryRow subCatRow) {

        Drawable drawable;

        if (subCatRow.isToReview()) {
            drawable = getDrawable(R.drawable.icn_pin_on_medium);
        } else {
            drawable = getDrawable(R.drawable.icn_pin_off_medium);
        }

        subCategoryVH.ivPinIcon.setImageDrawable(drawable);
    }

    /**
     * Resources.getDrawable(int) without a theme is deprecated on newer Android versions; the
     * annotation hides that warning.
     */
    @SuppressWarnings("deprecation")
    private Drawable getDrawable(int id) {
        return getContext().getResources().getDrawable(id);
    }

    private void setArrow(SummaryRow subCatRow) {

        // Exactly one summary shows no arrow. Any other count shows the open arrow when isOpen and
        // the closed arrow otherwise. Both visibilities are set each time because views are
        // recycled.
        if (subCatRow.getSummaryCount() == 1) {

            subCategoryVH.ivOpenSubcatArrow.setVisibility(View.GONE);
            subCategoryVH.ivClosedSubcatArrow.setVisibility(View.GONE);

        } else if (subCatRow.isOpen()) {

            subCategoryVH.ivOpenSubcatArrow.setVisibility(View.VISIBLE);
            subCategoryVH.ivClosedSubcatArrow.setVisibility(View.GONE);

        } else {

            subCategoryVH.ivOpenSubcatArrow.setVisibility(View.GONE);
            subCategoryVH.ivClosedSubcatArrow.setVisibility(View.VISIBLE);
        }

    }

    SummaryVH summaryVH;

    static class SummaryVH {
        private TextView tvName;
    }

    private View setSummaryRow(View convertView, ViewGroup parent, SummaryRow row) {

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_summaries_summary, parent, false);
            ViewInitializer vInit = new ViewInitializer(convertView);

            summaryVH = new SummaryVH();
            summaryVH.tvName = (TextView) vInit.get(R.id.tv_name);

            convertView.setTag(summaryVH);
        } else {
            summaryVH = (SummaryVH) convertView.getTag();
        }

        summaryVH.tvName.setText(row.getName());

        return convertView;
    }


    @Override
    public int getItemViewType(int position) {
        // Returns the type stored by addAllItems at the same index as the item.
        return typesArray.get(position);
    }

    @Override
    public int getViewTypeCount() {
        // Must exceed every type value the rows carry, since ListView sizes its recycling pools
        // from it.
        return SummaryRow.TYPE_COUNT;
    }

    public void addAllItems(ArrayList<SummaryRow> rows) {

        //types arrays
        typesArray = new ArrayList<Integer>();

        // Items are appended to any already held while typesArray starts fresh, so positions match
        // only when the adapter is empty before the call.
        for (SummaryRow summaryRow : rows) {

            //item
            add(summaryRow);

            //type
            typesArray.add(summaryRow.getType());
        }
    }

    /**
     * Forwards to the CrashLog tagged with this class name, at info level; loge below uses error
     * level.
     */
    public void log(String msg) {
        log.i(msg);
    }

    public void loge(String msg) {
        log.e(msg);
    }
}
