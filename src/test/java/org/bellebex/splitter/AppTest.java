package org.bellebex.splitter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.bellebex.splitter.screens.ConnectFragment;
import org.bellebex.splitter.screens.ItemsFragment;
import org.bellebex.splitter.screens.PeopleFragment;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Helpers for the app's tests: MainActivity started from the manifest's launcher, typed into and
 * tapped as a user would.
 */
public abstract class AppTest {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /**
     * Launches the manifest's launcher activity, with the tutorial already seen unless asked.
     */
    protected void start(boolean tutorial) {
        Context app = RuntimeEnvironment.getApplication();
        if (!tutorial) {
            app.getSharedPreferences("bill_splitter", Context.MODE_PRIVATE).edit()
                    .putBoolean(MainActivity.TUTORIAL_KEY, true).commit();
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // a user's taps put the screen in touch mode, where a cleared field keeps no focus
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void stop() {
        // ItemsFragment and PeopleFragment leave the EventBus, which outlives the test, with their views
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    protected Fragment fragment(Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    protected View page(Class<? extends Fragment> type) {
        return fragment(type).getView();
    }

    /**
     * Takes a page's view down and builds it again, as the pager does with a page past its
     * offscreen limit.
     */
    protected void rebuild(Class<? extends Fragment> type) {
        Fragment fragment = fragment(type);
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        idle();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    protected static View row(View root, int list, int index) {
        return ((RecyclerView) root.findViewById(list)).getChildAt(index);
    }

    /**
     * The texts of each row of a list, each row's texts joined by a space.
     */
    protected static List<String> rows(View root, int list) {
        List<String> rows = new ArrayList<>();
        RecyclerView view = root.findViewById(list);
        for (int i = 0; i < view.getChildCount(); i++) {
            rows.add(String.join(" ", texts(view.getChildAt(i), false)));
        }
        return rows;
    }

    protected static List<String> texts(View view, boolean onScreenOnly) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown() || onScreenOnly && !view.getGlobalVisibleRect(new Rect())) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i), onScreenOnly));
            }
        }
        return texts;
    }

    protected void addItem(String name, String price) {
        View items = page(ItemsFragment.class);
        type(items, R.id.item_name, name);
        type(items, R.id.item_price, price);
        items.findViewById(R.id.add).performClick();
        idle();
    }

    protected void addPerson(String name) {
        View people = page(PeopleFragment.class);
        type(people, R.id.people_name, name);
        people.findViewById(R.id.add).performClick();
        idle();
    }

    /**
     * On the Connect page: taps the item's row, then each person.
     */
    protected void connect(int item, int... people) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
        View connect = page(ConnectFragment.class);
        row(connect, R.id.connect_items, item).performClick();
        idle();
        for (int person : people) {
            row(connect, R.id.connect_people, person).performClick();
            idle();
        }
    }

    protected static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }
}
