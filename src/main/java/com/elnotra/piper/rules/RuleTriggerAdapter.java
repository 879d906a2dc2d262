/*
 * Lists rules in a RecyclerView, with each row showing the description and icon that
 * RuleDisplayHelper gives for its rule. One click listener is shared by every row. Each bind
 * stores the rule's id as the row view's tag, so the listener can read which rule was tapped.
 * setRules swaps in a new list and asks for a full redraw.
 */
package com.elnotra.piper.rules;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvovio.piper.R;
import com.evvovio.piper.model.Rule;

import java.util.Collections;
import java.util.List;

public class RuleTriggerAdapter extends RecyclerView.Adapter<RuleTriggerAdapter.RuleTriggerViewHolder> {

    private View.OnClickListener rowClickListener;

    /**
     * Starts empty, so the list shows no rows before setRules is called.
     */
    private List<Rule> rules = Collections.emptyList();
    private RuleDisplayHelper describer;


    public RuleTriggerAdapter(View.OnClickListener rowClickListener, RuleDisplayHelper describer) {
        this.rowClickListener = rowClickListener;
        this.describer = describer;
    }

    public void setRules(List<Rule> rules) {
        // The list is kept by reference; changes made to it later show only after another notify
        // call.
        this.rules = rules;
        this.notifyDataSetChanged();
    }

    @Override
    public RuleTriggerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rules_trigger_row, parent, false);
        // Set once per row view. Recycled rows keep the listener, and the tag set on each bind
        // tells which rule a click belongs to.
        itemView.setOnClickListener(rowClickListener);
        return new RuleTriggerViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RuleTriggerViewHolder holder, int position) {
        final Rule rule = rules.get(position);
        // Stores the rule id, not the adapter position, in the row's tag.
        holder.setPosition(rule.id);
        holder.setTitle(describer.getDescription(rule));
        holder.setIcon(describer.getIcon(rule));

    }

    @Override
    public int getItemCount() {
        return rules.size();
    }

    public static class RuleTriggerViewHolder extends RecyclerView.ViewHolder {
        private View itemView;
        private TextView titleText;
        private ImageView iconView;

        public RuleTriggerViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            titleText = (TextView) itemView.findViewById(R.id.text1);
            iconView = (ImageView) itemView.findViewById(android.support.v4.R.id.icon);
        }

        void setTitle(String title) {
            titleText.setText(title);
        }

        void setIcon(Drawable icon) {
            iconView.setImageDrawable(icon);
        }

        /**
         * Despite its name, this stores whatever number it is given as the row's tag; the adapter
         * passes the rule id.
         */
        public void setPosition(int position) {
            itemView.setTag(position);
        }
    }
}
