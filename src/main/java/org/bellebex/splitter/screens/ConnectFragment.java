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

import java.util.List;

import org.bellebex.splitter.BillApplication;
import org.bellebex.splitter.R;
import org.bellebex.splitter.pojo.BillItem;
import org.bellebex.splitter.pojo.Ppl;
import org.bellebex.splitter.views.DataChangedEvent;
import org.bellebex.splitter.views.ExpandableBillItemView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Puts people on bill items: tap an item to select it, then tap people to share it among them.
 */
public class ConnectFragment extends Fragment {

    private RecyclerView itemList;
    private ItemAdapter itemAdapter;
    private PeopleAdapter peopleAdapter;

    /**
     * The item that tapped people are put on; its row is the one bound as selected.
     */
    private BillItem selectedItem;

    public class ExpandableBillItemViewHolder extends RecyclerView.ViewHolder {
        public ExpandableBillItemView view;

        public ExpandableBillItemViewHolder(View v) {
            super(v);
            view = (ExpandableBillItemView) v;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connect, container, false);
        itemList = view.findViewById(R.id.connect_items);
        itemList.setLayoutManager(new LinearLayoutManager(getActivity()));
        itemAdapter = new ItemAdapter();
        itemList.setAdapter(itemAdapter);

        RecyclerView peopleList = view.findViewById(R.id.connect_people);
        peopleList.setLayoutManager(new LinearLayoutManager(getActivity()));
        peopleAdapter = new PeopleAdapter();
        peopleList.setAdapter(peopleAdapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DataChangedEvent event) {
        itemAdapter.notifyDataSetChanged();
        peopleAdapter.notifyDataSetChanged();
    }

    private class ItemAdapter extends RecyclerView.Adapter<ExpandableBillItemViewHolder> {

        private final List<BillItem> items = BillApplication.getInstance().getBillItems();

        @Override
        public ExpandableBillItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final ExpandableBillItemViewHolder holder =
                    new ExpandableBillItemViewHolder(new ExpandableBillItemView(parent.getContext()));
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedItem = holder.view.getItem();
                    holder.view.toggleExpand();
                    notifyDataSetChanged();
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ExpandableBillItemViewHolder holder, int position) {
            BillItem item = items.get(position);
            holder.view.setItem(item);
            holder.view.setSelected(item == selectedItem);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private class PeopleAdapter extends RecyclerView.Adapter<PeopleFragment.PeopleViewHolder> {

        private final List<Ppl> peopleList = BillApplication.getInstance().getPeople();

        @Override
        public PeopleFragment.PeopleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.people_view, parent, false);
            final PeopleFragment.PeopleViewHolder holder = new PeopleFragment.PeopleViewHolder(v);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Ppl ppl = peopleList.get(holder.getAdapterPosition());
                    for (int i = 0; i < itemList.getChildCount(); i++) {
                        ExpandableBillItemView row = (ExpandableBillItemView) itemList.getChildAt(i);
                        // addPpl posts no event itself
                        if (row.isSelected() && row.addPpl(ppl)) {
                            EventBus.getDefault().post(new DataChangedEvent());
                        }
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(PeopleFragment.PeopleViewHolder holder, int position) {
            Ppl ppl = peopleList.get(position);
            TextView v = (TextView) holder.itemView;
            v.setText(ppl.getName());
            v.setBackgroundColor(ppl.getColor());
        }

        @Override
        public int getItemCount() {
            return peopleList.size();
        }
    }
}
