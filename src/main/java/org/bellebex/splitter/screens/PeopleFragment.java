/*
 * Lets the user build the bill's list of people and keeps a usage count per name in the content
 * provider. A typed name or a tapped suggestion goes through addPeople, which appends a person
 * with a pooled colour to the list from getPeople(), updates the list view, posts a
 * DataChangedEvent and bumps or inserts that name's hit count. Tapping a person removes them and
 * pushes their colour back into the pool. The suggestion list is loaded from the provider, most
 * used names first, and is shown only while the name field has focus. onCreateView must run before
 * onViewCreated, because the adapters built there read availableColors, and peopleAdapter must
 * exist before PeopleSuggestAdapter is built.
 */
package org.bellebex.splitter.screens;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.content.CursorLoader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import org.bellebex.splitter.BillApplication;
import org.bellebex.splitter.R;
import org.bellebex.splitter.content.BillSplitterProvider;
import org.bellebex.splitter.pojo.Ppl;
import org.bellebex.splitter.utils.Analytics;
import org.bellebex.splitter.views.DataChangedEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PeopleFragment extends Fragment {

    private RecyclerView list;
    private PeopleAdapter peopleAdapter;

    private RecyclerView suggestion;
    private PeopleSuggestAdapter suggestAdapter;

    private TextView peopleText;

    /**
     * Colour values, resolved from colors, that no person holds yet. getColor pops from the front
     * and removal pushes back onto the front, so a freed colour is the next one handed out.
     */
    private Deque<Integer> availableColors;

    /**
     * Colour resource ids in the order new people receive them. With 17 entries, the 18th person
     * with none freed gets the grey fallback from getColor.
     */
    public static int[] colors = {
            R.color.md_green_300,
            R.color.md_yellow_300,
            R.color.md_red_300,
            R.color.md_blue_300,
            R.color.md_purple_300,
            R.color.md_teal_300,
            R.color.md_orange_300,
            R.color.md_indigo_300,
            R.color.md_pink_300,
            R.color.md_cyan_300,
            R.color.md_lime_300,
            R.color.md_deep_purple_300,
            R.color.md_deep_orange_300,
            R.color.md_light_blue_300,
            R.color.md_light_green_300,
            R.color.md_amber_300,
            R.color.md_brown_300,
    };

    /**
     * Holder with no fields of its own; both adapters cast itemView straight to TextView when
     * binding.
     */
    public static class PeopleViewHolder extends RecyclerView.ViewHolder {
        public PeopleViewHolder(View v) {
            super(v);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_people, container, false);

        peopleText = view.findViewById(R.id.people_name);
        View add = view.findViewById(R.id.add);
        // Clearing focus after the add also hides the suggestion list through the focus listener
        // below.
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String name = peopleText.getText().toString();
                addPeople(name);
                peopleText.setText("");
                peopleText.clearFocus();

                Bundle bundle = new Bundle();
                bundle.putString(Analytics.PRODUCT_NAME, name);
                FirebaseAnalytics.getInstance(getContext()).logEvent("add_people", bundle);
            }
        });
        peopleText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Runs the same add steps as the button, on either a hardware Enter key or the
                // keyboard's Done action. Returning false leaves the event to the default editor
                // handling as well.
                if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    String name = peopleText.getText().toString();
                    addPeople(name);
                    peopleText.setText("");
                    peopleText.clearFocus();

                    Bundle bundle = new Bundle();
                    bundle.putString(Analytics.PRODUCT_NAME, name);
                    FirebaseAnalytics.getInstance(getContext()).logEvent("add_people", bundle);
                }
                return false;
            }
        });
        // suggestion is assigned further down; this listener only fires after onCreateView
        // returns, by which time it is set.
        peopleText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    suggestion.setVisibility(View.VISIBLE);
                else
                    suggestion.setVisibility(View.GONE);

            }
        });

        suggestion = view.findViewById(R.id.people_suggest_list);
        list = view.findViewById(R.id.people_list);
        // Touching the list takes focus from the name field, which hides the suggestions;
        // returning false lets the list still scroll and handle row clicks.
        list.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                peopleText.clearFocus();
                return false;
            }
        });

        // Refilled with every colour each time the view is built; the PeopleAdapter constructor in
        // onViewCreated then removes the colours people already hold.
        availableColors = new LinkedList<Integer>();
        for (int i = 0; i < colors.length; ++i) {
            availableColors.add(getResources().getColor(colors[i]));
        }

        // Stays registered until onDestroyView, so a rebuilt view registers again.
        EventBus.getDefault().register(this);
        return view;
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
        FirebaseAnalytics.getInstance(getActivity()).logEvent("people", bundle);
    }

    /**
     * Steps run in order: create the person with the next pool colour, append it, scroll to and
     * animate the new last row, notify subscribers, then update the provider. For the provider, a
     * name whose row has hit_count 3 is updated to 4; a name with no row is inserted with
     * hit_count 1.
     */
    private void addPeople(String name) {
        Ppl ppl = new Ppl(name, getColor());
        BillApplication.getInstance().getPeople().add(ppl);

        // The new person is the last entry, so after the append its row sits at getItemCount() -
        // 1.
        list.scrollToPosition(peopleAdapter.getItemCount() - 1);
        peopleAdapter.notifyItemInserted(peopleAdapter.getItemCount() - 1);

        EventBus.getDefault().post(new DataChangedEvent());

        ContentValues values = new ContentValues();
        ContentResolver resolver = getActivity().getContentResolver();
        // The name becomes a path segment of the people URI, and that URI selects the row to read
        // and update.
        Uri u = BillSplitterProvider.PEOPLE_CONTENT_URI.buildUpon().appendPath(name).build();
        Cursor c = resolver.query(u, null, null, null, null);
        // Any row found means the name was used before, so only its count changes; otherwise a new
        // row with name and count is inserted.
        if (c.getCount() > 0) {
            c.moveToFirst();
            int count = c.getInt(c.getColumnIndex("hit_count"));
            values.put("hit_count", count + 1);
            resolver.update(u, values, null, null);
        } else {
            values.put("name", name);
            values.put("hit_count", 1);
            resolver.insert(BillSplitterProvider.PEOPLE_CONTENT_URI, values);
        }
        c.close();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Adapters are created only here, after onCreateView has set up the views and the colour
        // pool.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(layoutManager);
        peopleAdapter = new PeopleAdapter();
        list.setAdapter(peopleAdapter);

        LinearLayoutManager suggestLayout = new LinearLayoutManager(getActivity());
        suggestion.setLayoutManager(suggestLayout);
        // Built after peopleAdapter because its constructor reads peopleAdapter to drop names
        // already on the bill.
        suggestAdapter = new PeopleSuggestAdapter();
        suggestion.setAdapter(suggestAdapter);
    }

    /**
     * Light grey is handed out only once the pool is empty, and the removal click handler never
     * pushes it back.
     */
    public int getColor() {
        return !availableColors.isEmpty() ?
                availableColors.pop() : Color.LTGRAY;
    }

    /**
     * Also receives the events this fragment posts itself, so every row is rebound after each add
     * or removal.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DataChangedEvent event) {
        peopleAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the list returned by getPeople(); the add and remove paths in this class change that
     * list first and then notify this adapter.
     */
    private class PeopleAdapter extends RecyclerView.Adapter<PeopleViewHolder> {

        private final List<Ppl> peopleList;

        /**
         * Removes from the pool the colours of people already listed, so a rebuilt screen does not
         * hand them out again; a grey person matches nothing in the pool.
         */
        public PeopleAdapter() {
            peopleList = BillApplication.getInstance().getPeople();
            for (Ppl p : peopleList) {
                availableColors.remove(p.getColor());
            }
        }

        @Override
        public PeopleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.people_view, parent, false);

            final PeopleViewHolder holder = new PeopleViewHolder(v);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The colour goes back to the pool before the person is removed, so the next
                    // person added gets it. The grey fallback is not one of the pool's colours.
                    Ppl ppl = peopleList.get(holder.getPosition());
                    if (ppl.getColor() != Color.LTGRAY) availableColors.push(ppl.getColor());
                    peopleList.remove(ppl);
                    peopleAdapter.notifyItemRemoved(holder.getPosition());

                    // Lets other subscribers, such as the summary screen, recompute after the
                    // removal.
                    EventBus.getDefault().post(new DataChangedEvent());
                }
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(PeopleViewHolder holder, int position) {
            // Each row shows the person's name on a background of their colour.
            Ppl ppl = peopleList.get(position);
            TextView v = (TextView) holder.itemView;
            v.setText(ppl.getName());
            v.setBackgroundColor(ppl.getColor());
        }

        @Override
        public int getItemCount() {
            return peopleList.size();
        }

        public Ppl getItem(int position) {
            return peopleList.get(position);
        }
    }

    /**
     * Lists up to 20 earlier names from the provider, highest hit_count first, each wrapped as a
     * white Ppl, without those already on the bill.
     */
    private class PeopleSuggestAdapter extends RecyclerView.Adapter<PeopleViewHolder> {

        private final List<Ppl> suggestions;

        public PeopleSuggestAdapter() {
            suggestions = new LinkedList<Ppl>();

            Uri uri = BillSplitterProvider.PEOPLE_CONTENT_URI.buildUpon()
                    .appendQueryParameter("limit", "20")
                    .build();
            CursorLoader loader = new CursorLoader(getActivity(), uri,
                    new String[]{"name"},
                    null, null, "hit_count DESC");
            // loadInBackground is called directly, so the query runs right away on the calling
            // thread while the view is being set up.
            Cursor cursor = loader.loadInBackground();

            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                suggestions.add(new Ppl(name, Color.WHITE));
            }
            cursor.close();

            // drop suggestions for people already on the bill
            for (int i = 0; i < peopleAdapter.getItemCount(); ++i) {
                suggestions.remove(peopleAdapter.getItem(i));

            }
        }

        @Override
        public PeopleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.people_suggest_view, parent, false);

            final PeopleViewHolder holder = new PeopleViewHolder(v);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Adds the tapped name through addPeople, so it gets a colour and its hit
                    // count rises, then removes it from the suggestions so it cannot be tapped
                    // again.
                    Ppl ppl = suggestions.get(holder.getPosition());
                    addPeople(ppl.getName());

                    suggestions.remove(ppl);
                    peopleText.clearFocus();
                    suggestAdapter.notifyItemRemoved(holder.getPosition());

                    Bundle bundle = new Bundle();
                    bundle.putString(Analytics.PRODUCT_NAME, ppl.getName());
                    FirebaseAnalytics.getInstance(getContext()).logEvent("add_sugg_people", bundle);
                }
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(PeopleViewHolder holder, int position) {
            Ppl ppl = suggestions.get(position);
            TextView v = (TextView) holder.itemView;
            v.setText(ppl.getName());
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }
    }
}
