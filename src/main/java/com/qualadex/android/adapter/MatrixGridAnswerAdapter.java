/*
 * Lists a fixed header row followed by one row per matrix grid answer, and marks each answer with
 * a correct or incorrect checkbox icon. Positions are offset by one: position 0 is the header and
 * position n shows answer n-1. getItemCount, getItemViewType and onBindViewHolder all rely on this
 * offset. Every row forwards its taps to the RecyclerView's parent, so the enclosing container
 * reacts as if it were clicked.
 */
package com.qualadex.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.R;
import com.qualadex.android.UiHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.viewholder.MultipleChoiceAnswerHolder;

import java.util.ArrayList;

/**
 * Creates the view that shows a header and the matrix grid answers, each marked correct or incorrect
 */
public class MatrixGridAnswerAdapter extends BaseRecyclerViewAdapter {

    private final static int TYPE_HEADER = 0;
    private final static int TYPE_ANSWER = 1;

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    /**
     * May be null, in which case the list shows nothing, not even the header.
     */
    private final ArrayList<AnswerAsset> mAnswers;

    public MatrixGridAnswerAdapter(@NonNull Context context, ArrayList<AnswerAsset> answers) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mAnswers = answers;
    }

    private void bindAnswerRow(@NonNull MultipleChoiceAnswerHolder viewHolder, @NonNull AnswerAsset available) {
        // This one result decides both the icon and its content description.
        boolean isCheckBoxChecked = Utils.isSingleMatrixGridAnswerCorrect(available);

        viewHolder.answerStatusView.setImageResource(isCheckBoxChecked ?
                R.drawable.ic_checkbox_correct :
                R.drawable.ic_checkbox_incorrect);

        viewHolder.answerStatusView.setContentDescription(mContext.getString(isCheckBoxChecked ? R.string.correct : R.string.incorrect));

        viewHolder.answerView.setContent(available, available.getRawContent());

        // The rationale content is set only when the raw rationale is non-empty.
        if (!TextUtils.isEmpty(available.getRawRationale())) {
            viewHolder.answerRationaleView.setContent(available, available.getRawRationale());
        }

        // The expanded-content visibility is applied with a false flag before the expand click
        // listener for this answer is attached.
        UiHelper.setExpandedContentVisibility(mContext, viewHolder, available, false);

        UiHelper.setAnswerExpandClickListener(mContext, viewHolder, available);
    }

    @Override
    public int getItemCount() {
        // Adds one for the header row, so 3 answers give 4 items, while a null list gives 0.
        return mAnswers != null ? mAnswers.size() + 1 : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The header needs no binding, and the other rows shift back by one, so position 1 binds
        // answer 0.
        if (position != 0) {
            MultipleChoiceAnswerHolder answerHolder = (MultipleChoiceAnswerHolder) holder;
            AnswerAsset available = mAnswers.get(position - 1);
            bindAnswerRow(answerHolder, available);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // Casts the RecyclerView's parent to ViewGroup and clicks it, so a tap on any row acts as
        // a tap on that container.
        View.OnClickListener clickListener = view -> ((ViewGroup) parent.getParent()).performClick();
        if (viewType == TYPE_HEADER) {
            View headerView = mLayoutInflater.inflate(R.layout.flashcard_matrix_grid_answers_header, parent, false);
            viewHolder = new HeaderHolder(headerView);
            viewHolder.itemView.setOnClickListener(clickListener);
        } else {
            View simpleItemView = mLayoutInflater.inflate(R.layout.flashcard_matrix_grid_answer_row, parent, false);
            viewHolder = new MultipleChoiceAnswerHolder(simpleItemView);
            viewHolder.itemView.setOnClickListener(clickListener);
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }

        return TYPE_ANSWER;
    }

    public static class HeaderHolder extends RecyclerView.ViewHolder {
        public HeaderHolder(View itemView) {
            super(itemView);
        }
    }
}
