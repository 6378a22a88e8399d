package org.bellebex.splitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bellebex.splitter.content.BillSplitterProvider;
import org.bellebex.splitter.pojo.BillItem;
import org.bellebex.splitter.pojo.Ppl;
import org.bellebex.splitter.screens.ConnectFragment;
import org.bellebex.splitter.screens.ItemsFragment;
import org.bellebex.splitter.screens.PeopleFragment;
import org.bellebex.splitter.screens.SummaryFragment;
import org.bellebex.splitter.views.ProgressView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's pages through MainActivity, typed and tapped as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void startShowsFourPagesUnderTheHeader() {
        start(true);
        List<String> screen = texts(activity.getWindow().getDecorView(), true);
        System.out.println("First screen: " + screen);
        assertTrue(screen.containsAll(List.of("Bill Splitter", "Scan bill", "Add items",
                activity.getString(R.string.tutorial1_text1), "Next")));

        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        page(ItemsFragment.class);
        page(PeopleFragment.class);
        page(ConnectFragment.class);
        page(SummaryFragment.class);

        ProgressView progress = activity.findViewById(R.id.progress);
        String[] titles = {"Add items", "Add people", "Connect", "Summary"};
        int[] colors = {R.color.md_light_blue_700, R.color.md_pink_700, R.color.md_orange_700, R.color.md_green_700};
        for (int i = 3; i >= 0; i--) {
            pager.setCurrentItem(i, false);
            assertEquals(titles[i], text(activity.getWindow().getDecorView(), R.id.title));
            assertEquals(activity.getColor(colors[i]), progress.getColor());
        }
        // half way to page 1, "Add items" turns into "Add people" round a random letter
        assertTrue(pager.beginFakeDrag());
        pager.fakeDragBy(-pager.getWidth() / 2f);
        assertTrue(text(activity.getWindow().getDecorView(), R.id.title).matches("Add p.{1,3}s"));
        float offset = pager.getScrollX() / (float) pager.getWidth();
        assertEquals(ProgressView.evaluateColor(offset, activity.getColor(colors[0]), activity.getColor(colors[1])),
                progress.getColor());
    }

    @Test
    public void itemsAreAddedAndRemoved() {
        start(false);
        View items = page(ItemsFragment.class);
        addItem("Pizza", "28");
        type(items, R.id.item_name, "Beer");
        type(items, R.id.item_price, "12");
        ((TextView) items.findViewById(R.id.item_price)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals(List.of("Pizza 28.0", "Beer 12.0"), rows(items, R.id.list));
        assertEquals("40.00", text(items, R.id.total_price));
        assertEquals("", text(items, R.id.item_name));

        type(items, R.id.item_price, "3");
        items.findViewById(R.id.add).performClick();
        idle();
        assertEquals(activity.getString(R.string.label_error_text), snackbar());
        addItem("Tea", "");
        assertEquals(activity.getString(R.string.price_error_text), snackbar());
        addItem("Tea", ".");
        assertEquals(activity.getString(R.string.price_error_text), snackbar());
        assertEquals(2, rows(items, R.id.list).size());

        row(items, R.id.list, 0).performClick();
        idle();
        assertEquals(List.of("Beer 12.0"), rows(items, R.id.list));
        assertEquals("12.00", text(items, R.id.total_price));

        rebuild(ItemsFragment.class);
        addItem("Tea", "2");
        assertEquals(List.of("Beer 12.0", "Tea 2.0"), rows(page(ItemsFragment.class), R.id.list));
        assertEquals("14.00", text(page(ItemsFragment.class), R.id.total_price));
    }

    @Test
    public void storedItemsAreSuggestedMostUsedFirst() {
        start(false);
        addItem("Cake", "10");
        row(page(ItemsFragment.class), R.id.list, 0).performClick();
        addItem("Beer", "8");
        // a new page, as after the phone turns, suggests what the bill now lacks
        controller.recreate();
        activity = controller.get();
        idle();
        View items = page(ItemsFragment.class);
        items.findViewById(R.id.item_price).requestFocus();
        idle();
        assertEquals(View.VISIBLE, items.findViewById(R.id.suggest_list).getVisibility());
        assertEquals(List.of("Cake 10.0", "Pizza 28.0", "Hamburger 40.0", "Salad 15.0", "Coke 5.0"),
                rows(items, R.id.suggest_list));

        row(items, R.id.suggest_list, 1).performClick();
        idle();
        assertEquals(List.of("Beer 8.0", "Pizza 28.0"), rows(items, R.id.list));
        assertEquals("36.00", text(items, R.id.total_price));
        assertEquals(View.GONE, items.findViewById(R.id.suggest_list).getVisibility());
    }

    @Test
    public void itemsAreStoredAndCountedByNameAndPrice() {
        start(false);
        addItem("Tea", "2.3");
        addItem("Tea", "2.3");
        addItem("Pizza", "30");
        List<String> stored = new ArrayList<>();
        try (Cursor cursor = activity.getContentResolver().query(BillSplitterProvider.ITEM_CONTENT_URI, null, null, null, null)) {
            while (cursor.moveToNext()) {
                stored.add(cursor.getString(0) + " " + cursor.getFloat(1) + " " + cursor.getInt(2));
            }
        }
        assertEquals(List.of("Tea 2.3 2", "Pizza 30.0 1"), stored.subList(0, 2));
        assertTrue(stored.contains("Pizza 28.0 0"));
        assertEquals(8, stored.size());
    }

    @Test
    public void tipAndVatAreSharedAndAddUpToTheTotal() {
        start(false);
        addItem("Dinner", "100");
        addPerson("Dan");
        addPerson("Eve");
        connect(0, 0, 1);
        View items = page(ItemsFragment.class);
        ((SeekBar) items.findViewById(R.id.tip_bar)).setProgress(10);
        type(items, R.id.vat_text, "5");
        idle();
        assertEquals("10.00% (10.00)", text(items, R.id.tip_text));
        View summary = page(SummaryFragment.class);
        assertEquals("115.00", text(summary, R.id.total));
        assertEquals(List.of("Dan 57.50 Dinner 50.00 Tip 5.00 Vat & Services 2.50", "Eve 57.50"),
                rows(summary, R.id.list_people));

        // an emptied VAT field, or one begun with a point, keeps the last VAT
        type(items, R.id.vat_text, "");
        type(items, R.id.vat_text, ".");
        ((SeekBar) items.findViewById(R.id.tip_bar)).setProgress(0);
        idle();
        assertEquals("0.00% (0.00)", text(items, R.id.tip_text));
        assertEquals("105.00", text(summary, R.id.total));
        assertEquals(List.of("Dan 52.50 Dinner 50.00 Tip 0.00 Vat & Services 2.50", "Eve 52.50"),
                rows(summary, R.id.list_people));
    }

    @Test
    public void peopleGetFreeColoursAndStoredNamesAreSuggested() {
        start(false);
        addPerson("Dan");
        View people = page(PeopleFragment.class);
        type(people, R.id.people_name, "Eve");
        ((TextView) people.findViewById(R.id.people_name)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals(List.of("Dan", "Eve"), rows(people, R.id.people_list));
        assertEquals(activity.getColor(R.color.md_green_300), color(row(people, R.id.people_list, 0)));
        assertEquals(activity.getColor(R.color.md_yellow_300), color(row(people, R.id.people_list, 1)));

        row(people, R.id.people_list, 0).performClick();
        idle();
        addPerson("Fay");
        assertEquals(List.of("Eve", "Fay"), rows(people, R.id.people_list));
        assertEquals(activity.getColor(R.color.md_green_300), color(row(people, R.id.people_list, 1)));

        controller.recreate();
        activity = controller.get();
        idle();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1, false);
        people = page(PeopleFragment.class);
        people.findViewById(R.id.people_name).requestFocus();
        idle();
        List<String> suggestions = rows(people, R.id.people_suggest_list);
        assertEquals(List.of("Dan", "Alice", "Bob", "Carol"), suggestions.subList(0, 4));
        assertFalse(suggestions.contains("Eve") || suggestions.contains("Fay"));
        row(people, R.id.people_suggest_list, 1).performClick();
        idle();
        assertEquals(List.of("Eve", "Fay", "Alice"), rows(people, R.id.people_list));
        assertNotEquals(color(row(people, R.id.people_list, 0)), color(row(people, R.id.people_list, 2)));

        rebuild(PeopleFragment.class);
        addPerson("Gus");
        assertEquals(List.of("Eve", "Fay", "Alice", "Gus"), rows(page(PeopleFragment.class), R.id.people_list));
    }

    @Test
    public void summaryShowsEachShareAndTheTotal() {
        start(false);
        addItem("Pizza", "30");
        addItem("Wine", "12");
        addPerson("Dan");
        addPerson("Eve");
        connect(0, 0, 1);
        connect(1, 1);

        View summary = page(SummaryFragment.class);
        assertEquals("42.00", text(summary, R.id.total));
        // the first row opens by itself
        assertEquals(List.of("Dan 15.00 Pizza 15.00 Tip 0.00 Vat & Services 0.00", "Eve 27.00"),
                rows(summary, R.id.list_people));
        row(summary, R.id.list_people, 1).performClick();
        idle();
        assertEquals("Eve 27.00 Pizza 15.00 Wine 12.00 Tip 0.00 Vat & Services 0.00",
                rows(summary, R.id.list_people).get(1));
        row(summary, R.id.list_people, 1).performClick();
        idle();
        assertEquals("Eve 27.00", rows(summary, R.id.list_people).get(1));
    }

    @Test
    public void tutorialWalksThePagesThenLeavesAnEmptyBill() {
        start(true);
        BillApplication bill = BillApplication.getInstance();
        assertEquals(5, bill.getPeople().size());
        assertEquals("96.00", text(page(ItemsFragment.class), R.id.total_price));

        ViewPager pager = activity.findViewById(R.id.pager);
        int[] cards = {R.id.tutorial_view_1, R.id.tutorial_view_2, R.id.tutorial_view_3, R.id.tutorial_view_4, R.id.tutorial_view_5};
        int[] buttons = {R.id.tutorial1_next, R.id.tutorial2_next, R.id.tutorial3_next, R.id.tutorial4_next};
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(View.GONE, activity.findViewById(cards[i + 1]).getVisibility());
            activity.findViewById(buttons[i]).performClick();
            idle();
            assertEquals(View.GONE, activity.findViewById(cards[i]).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(cards[i + 1]).getVisibility());
            assertEquals(i, pager.getCurrentItem());
        }
        assertEquals("Shem", rows(page(SummaryFragment.class), R.id.list_people).get(0).split(" ")[0]);

        activity.findViewById(R.id.tutorial5_next).performClick();
        idle();
        assertNull(activity.findViewById(R.id.tutorial_view_5));
        assertTrue(bill.getPeople().isEmpty() && bill.getBillItems().isEmpty());
        assertEquals(List.of(), rows(page(ItemsFragment.class), R.id.list));
        assertEquals("0.00", text(page(SummaryFragment.class), R.id.total));
        assertEquals("0.00% (0.00)", text(page(ItemsFragment.class), R.id.tip_text));
        assertEquals("0.00", text(page(ItemsFragment.class), R.id.total_price));

        stop();
        start(true);
        assertNull(activity.findViewById(R.id.tutorial_view_1));
    }

    @Test
    public void peopleArePutOnTheSelectedItemAndTakenOff() {
        start(false);
        addItem("Pizza", "30");
        addItem("Wine", "12");
        addPerson("Dan");
        addPerson("Eve");
        connect(0, 0, 1, 1);

        BillItem pizza = BillApplication.getInstance().getBillItems().get(0);
        assertEquals(List.of("Dan", "Eve"), pizza.getPpls().stream().map(Ppl::getName).collect(Collectors.toList()));
        View connect = page(ConnectFragment.class);
        View row = row(connect, R.id.connect_items, 0);
        assertTrue(row.isSelected());
        assertFalse(row(connect, R.id.connect_items, 1).isSelected());
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_exapnd_view).getVisibility());
        ViewGroup chips = row.findViewById(R.id.item_exapnd_ppl_list);
        assertEquals(List.of("Dan", "Eve"), texts(chips, false));
        int dan = activity.getColor(R.color.md_green_300);
        int eve = activity.getColor(R.color.md_yellow_300);
        assertEquals(List.of(dan, eve), List.of(color(chips.getChildAt(0)), color(chips.getChildAt(1))));
        assertEquals(List.of(dan, eve), stripes(row.findViewById(R.id.item_view)));
        assertEquals(List.of("Dan 15.00 Pizza 15.00 Tip 0.00 Vat & Services 0.00", "Eve 15.00"),
                rows(page(SummaryFragment.class), R.id.list_people));

        chips.getChildAt(0).performClick();
        idle();
        assertEquals(List.of("Eve"), texts(row(connect, R.id.connect_items, 0).findViewById(R.id.item_exapnd_ppl_list), false));
        assertEquals(List.of(eve), stripes(row(connect, R.id.connect_items, 0).findViewById(R.id.item_view)));
        assertEquals(List.of("Dan 0.00 Tip 0.00 Vat & Services 0.00", "Eve 30.00"),
                rows(page(SummaryFragment.class), R.id.list_people));
    }

    private String snackbar() {
        TextView view = activity.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_text);
        return view == null ? null : view.getText().toString();
    }

    /**
     * The colours of the stripes that a view's background draws, left to right.
     */
    private static List<Integer> stripes(View view) {
        List<Integer> colors = new ArrayList<>();
        view.getBackground().draw(new Canvas() {
            @Override
            public int getWidth() {
                return 300;
            }

            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                colors.add(paint.getColor() | 0xff000000);
            }
        });
        return colors;
    }
}
