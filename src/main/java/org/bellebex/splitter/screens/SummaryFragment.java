/*
 * Shows each person's share of the bill and the overall total. calc splits each bill item evenly
 * among the people on it, adds a tip row and a VAT row for everyone, and passes the per-person
 * lists to an adapter of expandable rows. It runs once when the view is created and again on each
 * DataChangedEvent until onDestroyView unregisters. Tapping a row toggles its expansion and asks
 * for a payload-only rebind that just redraws that row.
 */
package org.bellebex.splitter.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.bellebex.splitter.BillApplication;
import org.bellebex.splitter.R;
import org.bellebex.splitter.pojo.BillItem;
import org.bellebex.splitter.pojo.Ppl;
import org.bellebex.splitter.views.DataChangedEvent;
import org.bellebex.splitter.views.ExpandablePplView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SummaryFragment extends Fragment {

    private PeopleAdapter peopleAdapter;
    private RecyclerView people;
    private TextView total;

    /**
     * Keeps the item view already cast, so the adapter can call ExpandablePplView methods
     * directly.
     */
    public class ExpandablePplViewHolder extends RecyclerView.ViewHolder {
        public ExpandablePplView view;
        public ExpandablePplViewHolder(View v) {
            super(v);
            view = (ExpandablePplView) v;
        }
    }

    private class PeopleAdapter extends RecyclerView.Adapter<ExpandablePplViewHolder> {

        /**
         * The adapter keeps its own list and map, refilled by setData from the fresh ones calc
         * builds on each run.
         */
        private List<Ppl> ppls = new LinkedList<>();
        private Map<Ppl, List<BillItem>> items = new HashMap<>();
        /**
         * Becomes true when row 0 is first bound and stays true for this adapter, so later calc
         * runs do not expand row 0 again; a rebuilt view makes a new adapter and expands it once
         * more.
         */
        private boolean expandFirst = false;

        public void setData(List<Ppl> ppls, Map<Ppl, List<BillItem>> items) {
            this.ppls.clear();
            this.ppls.addAll(ppls);

            this.items.clear();
            this.items.putAll(items);

            notifyDataSetChanged();
        }

        @Override
        public ExpandablePplViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ExpandablePplView v = new ExpandablePplView(parent.getContext());
            final ExpandablePplViewHolder holder = new ExpandablePplViewHolder(v);

            // The "expand" payload routes the rebind to the three-argument overload, which only
            // redraws, so setItem is not run again for a toggle.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.view.toggleExpand();
                    notifyItemChanged(holder.getAdapterPosition(), "expand");
                }
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(ExpandablePplViewHolder holder, int position) {
            Ppl ppl = ppls.get(position);
            holder.view.setItem(ppl, items.get(ppl));

            // expand the first item, thus this will only be called once in the beginning.
            if (!expandFirst && holder.getAdapterPosition() == 0) {
                holder.view.toggleExpand();
                expandFirst = true;
            }
        }

        @Override
        public void onBindViewHolder(ExpandablePplViewHolder holder, int position, List<Object> payloads) {
            // A non-empty payload, here only "expand", means only a redraw; with none, the base
            // method does a full bind through the two-argument overload.
            if (payloads.size() > 0) {
                holder.view.invalidate();
            } else {
                super.onBindViewHolder(holder, position, payloads);
            }
        }

        @Override
        public int getItemCount() {
            return ppls.size();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_summary, container, false);
        people = view.findViewById(R.id.list_people);
        total = view.findViewById(R.id.total);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        people.setLayoutManager(layoutManager);
        peopleAdapter = new PeopleAdapter();
        people.setAdapter(peopleAdapter);

        calc();
        // Registered after the first calc, so event-driven recalculation starts only once the
        // adapter and total view are set.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle bundle = new Bundle();
        FirebaseAnalytics.getInstance(getActivity()).logEvent("summary", bundle);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DataChangedEvent event) {
        calc();
    }

    /**
     * Example: an item priced 30 shared by 3 people adds a row of 10 with the item's label to each
     * of their lists; p is the number of people on the bill.
     */
    private void calc() {
        List<Ppl> ppls = BillApplication.getInstance().getPeople();
        Map<Ppl, List<BillItem>> items = new HashMap<>();

        int p = 0;
        for (Ppl ppl : ppls) {
            // Every person gets a list, even with no items, so each one still receives the tip and
            // VAT rows below.
            items.put(ppl, new LinkedList<BillItem>());
            p++;
        }

        float totalCost = 0;
        for (BillItem item: BillApplication.getInstance().getBillItems()) {

            // One share row per item, and that same object is added to every sharer's list.
            BillItem billItem = new BillItem(item.getLabel(),
                    item.getPrice() / item.getPpls().size());
            for (Ppl ppl : item.getPpls()) {
                items.get(ppl).add(billItem);
            }

            // The total adds full prices, not the per-person shares.
            totalCost += item.getPrice();
        }

        for (Ppl ppl : ppls) {
            // The tip share uses the items' sum. With items summing to 100, tip 0.1, VAT 5 and 2
            // people, that is 0.1 × 100 / 2 = 5 each, and VAT is 5 / 2 = 2.5 each.
            items.get(ppl).add(new BillItem("Tip",
                    BillApplication.getInstance().getTip() * totalCost / p));

            // VAT is a fixed amount split evenly, while the tip is a fraction of the items' total.
            items.get(ppl).add(new BillItem("Vat & Services",
                    BillApplication.getInstance().getVat() / p));
        }
        // With the numbers above, the total becomes 100 + 10 + 5 = 115.
        totalCost += totalCost * BillApplication.getInstance().getTip() + BillApplication.getInstance().getVat();

        peopleAdapter.setData(ppls, items);
        // Shown with two decimal places.
        total.setText(String.format("%.2f", totalCost));

        // Each recalculation logs the current tip and VAT values, even when they have not changed.
        Bundle bundle = new Bundle();
        bundle.putFloat(FirebaseAnalytics.Param.VALUE, BillApplication.getInstance().getTip());
        FirebaseAnalytics.getInstance(getContext()).logEvent("update_tip", bundle);

        Bundle vatBundle = new Bundle();
        vatBundle.putFloat(FirebaseAnalytics.Param.VALUE, BillApplication.getInstance().getVat());
        FirebaseAnalytics.getInstance(getContext()).logEvent("update_vat", vatBundle);
    }
}
