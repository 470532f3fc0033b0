/*
 * Feedback form with eight fixed checkbox options, a free-text answer and a contact field.
 * initData inflates the layout and finds the views. initListeners fills the option list and its
 * adapter, and initViews wires the submit button, so initData must run before both. On submit, at
 * least one option must be checked. The checked positions become 1-based answer numbers, and they
 * are packed with the two texts into an EventSurvey sent to AnalyticsManager as EVENT_SURVEY. The
 * screen then closes with a thank-you toast; with no option checked, a toast asks for a selection
 * instead.
 */
package com.obtazo.swiftlink.mirror.activity;

import com.obtazo.swiftlink.mirror.service.model.NeroMessage;
import analytics.AnalyticsManager;
import app.util.ToastHelper;


import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.service.model.EventSurvey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class SurveyActivity extends BaseToolbarActivity {

    private RecyclerView optionList;
    private EditText answerInput;
    private EditText contactInput;
    private Button submitButton;
    private TextView requiredLabel;
    private SurveyOptionAdapter optionAdapter;


    /**
     * Compares laid-out lines with the configured maximum; for example, 7 lines with maxLines 5
     * gives true.
     */
    private boolean isTextOverflowing(EditText editText) {
        return editText.getLineCount() > editText.getMaxLines();
    }

    // 内容超出时由输入框自身处理滚动
    private boolean onEditTouch(View v, MotionEvent event) {
        // While the answer text overflows, the parent is asked not to intercept the gesture, so
        // drags scroll the text instead of the surrounding layout. On ACTION_UP that request is
        // withdrawn so later gestures reach the parent again.
        switch (v.getId()) {
            case R.id.et_answer_input:
                if (SurveyActivity.this.isTextOverflowing(answerInput)) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                break;
            default:
                break;
        }
        // Returning false leaves the event to the EditText itself, so focus, cursor and its own
        // scrolling still work.
        return false;
    }

    private void onSubmit(View view) {

        // The option selection is the only required input; answer and contact are sent even when
        // empty.
        if (optionAdapter.hasSelection()) {
            String answerIDs = optionAdapter.getSelectedAnswers();
            String answer = answerInput.getText().toString();
            String contact = contactInput.getText().toString();
            EventSurvey eventSurvey = new EventSurvey(answerIDs, answer, contact);

            // The event is sent before finish, and the toast is shown through the helper after
            // finish.
            AnalyticsManager.getInstance().sendEvent(eventSurvey.toJson(), NeroMessage.EVENT_SURVEY);
            finish();
            ToastHelper.getInstance().showLongResId(R.string.survey_show_thank);

        } else {
            ToastHelper.getInstance().showLongResId(R.string.survey_select_answer_required);
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // This local list shadows the RecyclerView field of the same name, which is why the field
        // is reached through this.
        ArrayList<String> optionList = new ArrayList<>();
        optionList.add(this.getString(R.string.survey_option_1));
        optionList.add(this.getString(R.string.survey_option_2));
        optionList.add(this.getString(R.string.survey_option_3));
        optionList.add(this.getString(R.string.survey_option_4));
        optionList.add(this.getString(R.string.survey_option_5));
        optionList.add(this.getString(R.string.survey_option_6));
        optionList.add(this.getString(R.string.survey_option_7));
        optionList.add(this.getString(R.string.survey_option_8));

        optionAdapter = new SurveyOptionAdapter(optionList);
        this.optionList.setAdapter(optionAdapter);
        // The list does not scroll on its own, so drags over it are left to the parent views.
        this.optionList.setLayoutManager(new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() { // 禁止列表自身滚动
                return false;
            }
        });

    }

    @Override
    protected void initData(Bundle bundle) {
        super.initData(bundle);
        setContentLayout(R.layout.activity_survey_layout);
        setTitleText("🎁 " + getString(R.string.survey_title_text));
        setTitleColor(Color.BLACK);
        setToolbarColor(R.color.toolbar_background);

        this.optionList = findViewById(R.id.rv_option_list);
        this.answerInput = findViewById(R.id.et_answer_input);
        this.contactInput = findViewById(R.id.et_contact_input);
        this.submitButton = findViewById(R.id.tv_submit_button);
        this.requiredLabel = findViewById(R.id.tv_required_label);

        this.requiredLabel.setText(buildRequiredLabel(R.string.survey_select_answer_label));

        this.answerInput.setOnTouchListener(this::onEditTouch);
    }

    @Override
    protected void initViews() {
        super.initViews();
        this.submitButton.setOnClickListener(this::onSubmit);
    }


    /**
     * Appends a red asterisk to the label; for a six-character label, the text becomes eight
     * characters and the span covers positions 6 to 8, the space and the star.
     */
    public SpannableString buildRequiredLabel(int labelResId) {
        String required = this.getString(labelResId);
        String finalString = required + " *";
        SpannableString labelString = new SpannableString(finalString);
        labelString.setSpan(new ForegroundColorSpan(Color.RED), required.length(), finalString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return labelString;
    }

    class SurveyOptionAdapter extends RecyclerView.Adapter {

        private ArrayList options;
        /**
         * Holds zero-based adapter positions as Integer values; a set means each option appears at
         * most once no matter how often it is toggled.
         */
        private HashSet selectedPositions;

        public SurveyOptionAdapter(ArrayList options) {
            this.options = options;
            this.selectedPositions = new HashSet();
        }

        public boolean hasSelection() {
            return ((selectedPositions != null) && (!selectedPositions.isEmpty()));
        }

        /**
         * The order follows the HashSet's iteration, not the order of checking. For example,
         * positions {0, 3} build "[1,4," and then "[1,4]".
         */
        public String getSelectedAnswers() {
            String selectedAnswers = "";

            if (!selectedPositions.isEmpty()) {
                selectedAnswers += "[";
                final Iterator iterator = selectedPositions.iterator();

                while (iterator.hasNext()) {
                    selectedAnswers += ((int) iterator.next() + 1) + ",";
                }

                // Drops the trailing comma left by the loop before closing the bracket.
                selectedAnswers = selectedAnswers.substring(0, selectedAnswers.length() - 1) + "]";
            }

            // With no selection the loop never runs, so the empty string becomes "[]".
            if (selectedAnswers.isEmpty()) {
                selectedAnswers = "[]";
            }

            return selectedAnswers;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_option_layout, parent, false);
            return new SurveyOptionHolder(itemView);
        }

        /**
         * Tapping the label toggles the checkbox, which fires the check listener, so both routes
         * update selectedPositions the same way. The position is captured when the row is bound.
         */
        public void bindOption(final SurveyOptionHolder holder, final int position) {
            holder.label.setText((String) options.get(position));
            holder.label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                }
            });

            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        selectedPositions.add(position);
                    } else {
                        // HashSet.remove takes an Object, so the boxed position is removed by
                        // value, not by index.
                        selectedPositions.remove(position);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return options.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindOption((SurveyOptionHolder) holder, position);
        }
    }

    /**
     * Holds the label and checkbox looked up once when the row is created, so bindOption does not
     * search the view again.
     */
    class SurveyOptionHolder extends RecyclerView.ViewHolder{

        private TextView label;
        private CheckBox checkBox;

        public SurveyOptionHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.tv_option_label);
            checkBox = itemView.findViewById(R.id.cb_option_checked);
        }
    }
}
