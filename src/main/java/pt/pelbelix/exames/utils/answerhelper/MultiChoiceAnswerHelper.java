/*
 * Fills a RadioGroup with one RadioButton per Choice, using each choice's id as the button's view
 * id, and later maps the checked button back to its Choice to log it. That id is the only link
 * between views and data. createMultiChoiceLayout must run first, or getSelectedChoice finds no
 * button and reports -1.
 */
package pt.pelbelix.exames.utils.answerhelper;

import android.content.Context;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

import pt.pelbelix.exames.R;
import pt.pelbelix.exames.models.answers.Choice;
import pt.pelbelix.exames.utils.Utils;
import pt.taltero.lib.util.Show;
import pt.taltero.lib.util.UtilViews;

public class MultiChoiceAnswerHelper
{
    private static final String TAG = "MultiChoiceAnswerHelper";

    Context appContext;

    RadioGroup radioGroup;

    ArrayList<Choice> choices;

    public MultiChoiceAnswerHelper(Context appContext, RadioGroup radioGroup, ArrayList<Choice> choices)
    {
        this.appContext = appContext;
        this.radioGroup = radioGroup;
        this.choices = choices;
    }

    public void createMultiChoiceLayout()
    {
        Show.i(TAG, "createMultiChoiceLayout()");

        // Itera o array de choices e cria os RadioButton
        for (int i = 0; i < choices.size(); i++)
        {
            Choice choice = choices.get(i);
            RadioButton rb = buildRadioButton(choice);
            // Buttons are added in list order, so the list order is the on-screen order.
            radioGroup.addView(rb);
        }
    }

    private RadioButton buildRadioButton(Choice choice)
    {
        RadioButton rb = new RadioButton(appContext);

        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        setMargins(layoutParams);
        setPadding(rb);

        rb.setLayoutParams(layoutParams);
        rb.setBackgroundDrawable(appContext.getResources().getDrawable(R.drawable.expro_multichoice_selector));
        // getChoice uses this view id to map a checked button back to its Choice, returning the
        // first choice whose id matches.
        rb.setId(choice.getId());
        rb.setText(choice.getText());
        rb.setTextColor(getColor(R.color.expro_multi_choice_radio_btn_text));

        return rb;
    }

    private void setMargins(RadioGroup.LayoutParams layoutParams)
    {
        // 5 dp above and below, converted to pixels for the screen density, and no side margins.
        int topMargin = UtilViews.getPxFromDpValue(appContext, 5);
        int bottomMargin = UtilViews.getPxFromDpValue(appContext, 5);
        layoutParams.setMargins(0, topMargin, 0, bottomMargin);
    }

    private void setPadding(RadioButton rb)
    {
        int paddingDp = 20;
        // setPadding replaces all four sides, so left and right end up zero and only the 20 dp
        // vertical padding remains.
        int paddingTop = UtilViews.getPxFromDpValue(appContext, paddingDp);
        int paddingBottom = UtilViews.getPxFromDpValue(appContext, paddingDp);

        rb.setPadding(0, paddingTop, 0, paddingBottom);
    }

    private int getColor(int colorId)
    {
        return Utils.getColor(appContext, colorId);
    }

    private Choice getChoice(int choiceId)
    {
        for (int i = 0; i < choices.size(); i++)
        {
            Choice choice = choices.get(i);
            if (choice.getId() == choiceId)
                return choice;
        }
        Show.e(TAG, "getChoice() - ERROR, no choice was found in the array with the id: " + choiceId);
        // An unknown id yields an empty Choice instead of null, so getSelectedChoice can read its
        // fields without a null check.
        return new Choice();
    }

    public void getSelectedChoice()
    {
        // Recebe o id do choice associado ao radio button
        int selectedChoiceId = getSelectedChoiceInRadioButtons();

        // -1 is the value getSelectedChoiceInRadioButtons returns when no button is checked.
        if (selectedChoiceId == -1)
            Show.i(TAG, "getSelectedChoice() - no choice was found.");
        else
        {
            // Vai buscar o choice em questão
            Choice choice = getChoice(selectedChoiceId);
            Show.i(TAG, "getSelectedChoice() - choice selected, id: " + choice.getId() + " text: " + choice.getText());
        }
    }

    private int getSelectedChoiceInRadioButtons()
    {
        int childCount = radioGroup.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            // The cast assumes every child of the group is a RadioButton; any other child type
            // throws ClassCastException.
            RadioButton rb = (RadioButton) radioGroup.getChildAt(i);
            if (rb.isChecked())
                return rb.getId();
        }
        Show.i(TAG, "getSelectedChoiceInRadioButtons() - no choice was found.");
        return -1;
    }
}
