/*
 * Shows one person as a summary row: the name on the person's colour, the total of the items
 * passed in, and a collapsible list of each item's label and price. setItem rebuilds the list and
 * the total on each call. expand, minimize and toggleExpand only switch the section's visibility
 * and the flag that mirrors it.
 */
package org.bellebex.splitter.views;

import android.animation.LayoutTransition;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import org.bellebex.splitter.R;
import org.bellebex.splitter.pojo.BillItem;
import org.bellebex.splitter.pojo.Ppl;

public class ExpandablePplView extends LinearLayout {
    private View view;
    private TextView name;
    private TextView price;
    private View expandView;
    private ViewGroup itemContainer;

    /**
     * True while expandView is VISIBLE; toggleExpand uses it to pick the opposite state.
     */
    private boolean isExpanded;

    public ExpandablePplView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setLayoutTransition(new LayoutTransition());

        LayoutInflater.from(getContext()).inflate(R.layout.summary_item_view, this);
        view = findViewById(R.id.ppl_view);
        name = findViewById(R.id.ppl_name);
        price = findViewById(R.id.ppl_price);
        expandView = findViewById(R.id.item_exapnd_view);
        itemContainer = findViewById(R.id.item_exapnd_items_list);

        isExpanded = false;
        expandView.setVisibility(GONE);
    }

    /**
     * The total adds each item's full price, so items of 28 and 8 give "36.00" however many people
     * share them, and an empty list gives "0.00". The list is cleared first, so repeated calls do
     * not stack rows.
     */
    public void setItem(Ppl ppl, List<BillItem> items) {
        name.setText(ppl.getName());
        view.setBackgroundColor(ppl.getColor());

        float sum = 0;
        itemContainer.removeAllViews();
        for (BillItem item : items) {
            View itemView = getItemView(item);
            itemContainer.addView(itemView);
            sum += item.getPrice();
        }
        price.setText(String.format("%.2f", sum));
    }

    @NonNull
    private View getItemView(BillItem item) {
        // Inflated with this view as the parent for layout params but not attached; setItem adds
        // it to itemContainer.
        View itemView = LayoutInflater.from(getContext()).inflate(R.layout.summary_sub_item_view, this, false);
        TextView name = itemView.findViewById(R.id.item_name);
        name.setText(item.getLabel());
        TextView price = itemView.findViewById(R.id.item_price);
        price.setText(String.format("%.2f", item.getPrice()));
        return itemView;
    }

    public void expand() {
        expandView.setVisibility(VISIBLE);
        isExpanded = true;
    }

    public void minimize() {
        expandView.setVisibility(GONE);
        isExpanded = false;
    }

    public void toggleExpand() {
        if (isExpanded) {
            minimize();
        } else {
            expand();
        }
    }
}
