/*
 * Caches the views of one multiple-choice answer row so an adapter can bind answers without
 * repeated lookups. The constructor finds each child by id once and exposes it as a public,
 * mutable field. A field is null when the inflated layout has no view with that id.
 */
package com.qualadex.android.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.R;
import com.qualadex.android.ui.ContentSmartView;

public class MultipleChoiceAnswerHolder extends RecyclerView.ViewHolder {

    public View answerHolder;
    public ImageView answerStatusView;
    public ContentSmartView answerView;
    public ImageView answerHide;
    public ImageView answerRationaleExpand;
    public ContentSmartView answerRationaleView;
    public TextView answerStat;

    public MultipleChoiceAnswerHolder(View v) {
        super(v);

        answerHolder = v.findViewById(R.id.answer_holder);
        answerStatusView = v.findViewById(R.id.answer_status_view);
        answerView = v.findViewById(R.id.answer_view);
        answerHide = v.findViewById(R.id.answer_hide);
        answerRationaleExpand = v.findViewById(R.id.answer_rationale_expand);
        answerRationaleView = v.findViewById(R.id.answer_rationale);
        answerStat = v.findViewById(R.id.answer_stat);
    }
}
