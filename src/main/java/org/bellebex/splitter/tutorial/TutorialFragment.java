/*
 * Runs a five-card walkthrough backed by sample bill data. Creating the view without saved state
 * fills the application's shared people and item lists with sample entries and sets a tip, then
 * fades in the first card. Each card's next button calls the following start method. That method
 * slides the current card out, slides the next one in, logs an analytics event and, from the third
 * card on, asks the host to show page 1, 2 or 3. The last button clears the sample data, resets
 * the tip to 0, posts a DataChangedEvent and hands back to the host, which onAttach requires to
 * implement TutorialFragmentListener.
 */
package org.bellebex.splitter.tutorial;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import org.bellebex.splitter.BillApplication;
import org.bellebex.splitter.R;
import org.bellebex.splitter.pojo.BillItem;
import org.bellebex.splitter.pojo.Ppl;
import org.bellebex.splitter.screens.PeopleFragment;
import org.bellebex.splitter.views.DataChangedEvent;
import org.greenrobot.eventbus.EventBus;

public class TutorialFragment extends Fragment {
    /**
     * Host callback, set in onAttach and cleared in onDetach. startTut3, startTut4, startTut5 and
     * finishTutorial call it without a null check, so they rely on the fragment being attached.
     */
    private TutorialFragmentListener mListener;

    /**
     * The five cards inside tutorial_view. A transition hides the outgoing card with GONE when its
     * slide ends and shows the incoming card when its slide starts.
     */
    private View tut1;
    private View tut2;
    private View tut3;
    private View tut4;
    private View tut5;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.tutorial_view, container, false);

        tut1 = view.findViewById(R.id.tutorial_view_1);
        tut2 = view.findViewById(R.id.tutorial_view_2);
        tut3 = view.findViewById(R.id.tutorial_view_3);
        tut4 = view.findViewById(R.id.tutorial_view_4);
        tut5 = view.findViewById(R.id.tutorial_view_5);

        // The buttons form a fixed chain: card n's button starts card n + 1, and card 5's button
        // ends the tutorial.
        view.findViewById(R.id.tutorial1_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTut2();
            }
        });
        view.findViewById(R.id.tutorial2_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTut3();
            }
        });
        view.findViewById(R.id.tutorial3_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTut4();
            }
        });
        view.findViewById(R.id.tutorial4_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTut5();
            }
        });
        view.findViewById(R.id.tutorial5_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishTutorial();
            }
        });

        // Sample data is loaded before the first card animates, once: a view rebuilt from saved
        // state finds it still in the application.
        if (savedInstanceState == null) initData();
        // The first card's fade-in plays on every view creation, including a rebuild from saved
        // state.
        startTut1();
        return view;
    }

    /**
     * Appends five people, using the first five colours of PeopleFragment.colors in order, and
     * five items. The items pick people by list position 0–4, so those positions hold the new
     * people only when the shared people list was empty beforehand. The item prices add up to 28 +
     * 40 + 8 + 15 + 5 = 96.
     */
    private void initData() {
        List<Ppl> people = BillApplication.getInstance().getPeople();
        people.add(new Ppl("Shem", getResources().getColor(PeopleFragment.colors[0])));
        people.add(new Ppl("Dave", getResources().getColor(PeopleFragment.colors[1])));
        people.add(new Ppl("Daniel", getResources().getColor(PeopleFragment.colors[2])));
        people.add(new Ppl("Emily", getResources().getColor(PeopleFragment.colors[3])));
        people.add(new Ppl("Maya", getResources().getColor(PeopleFragment.colors[4])));

        List<BillItem> items = BillApplication.getInstance().getBillItems();
        // Pizza at 28 is shared by Shem, Daniel and Emily. Maya ends up on beer, salad and coke,
        // and Dave only on the hamburger.
        BillItem pizza = new BillItem("Pizza", 28f);
        pizza.getPpls().add(people.get(0));
        pizza.getPpls().add(people.get(2));
        pizza.getPpls().add(people.get(3));
        items.add(pizza);

        BillItem hamburger = new BillItem("Hamburger", 40f);
        hamburger.getPpls().add(people.get(1));
        items.add(hamburger);

        BillItem beer = new BillItem("Beer", 8f);
        beer.getPpls().add(people.get(2));
        beer.getPpls().add(people.get(4));
        items.add(beer);

        BillItem salad = new BillItem("Salad", 15f);
        salad.getPpls().add(people.get(3));
        salad.getPpls().add(people.get(4));
        items.add(salad);

        BillItem coke = new BillItem("Coke", 5f);
        coke.getPpls().add(people.get(4));
        items.add(coke);

        // finishTutorial sets this back to 0.
        BillApplication.getInstance().setTip(0.1f);
    }

    /**
     * Fades in the first card in three stages: the first arrow and text over 0–1000 ms, the second
     * pair over 500–1500 ms, then the next button over 1500–2500 ms. Each AlphaAnimation object is
     * shared by two views so the pair fades in step.
     */
    private void startTut1() {
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(1000);
        tut1.findViewById(R.id.tutorial1_arrow1).startAnimation(animation);
        tut1.findViewById(R.id.tutorial1_text1).startAnimation(animation);

        AlphaAnimation animation2 = new AlphaAnimation(0.0f, 1.0f);
        animation2.setStartOffset(500);
        animation2.setDuration(1000);
        tut1.findViewById(R.id.tutorial1_arrow2).startAnimation(animation2);
        tut1.findViewById(R.id.tutorial1_text2).startAnimation(animation2);

        View button = tut1.findViewById(R.id.tutorial1_next);
        AlphaAnimation animation3 = new AlphaAnimation(0.0f, 1.0f);
        animation3.setStartOffset(1500);
        animation3.setDuration(1000);
        button.startAnimation(animation3);

        // Each step logs its own event name with an empty parameter Bundle.
        FirebaseAnalytics.getInstance(getActivity()).logEvent("tutorial_1", new Bundle());
    }

    /**
     * Vertical hand-off: card 1 moves up by its own height while card 2 rises into place from that
     * same distance below, both over 1000 ms. This is the only step that does not call moveTo.
     */
    private void startTut2() {
        final TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -tut1.getHeight());
        anim.setDuration(1000);
        // startAnimation only schedules the animation for the next drawn frame, so the listener
        // attached on the following line still receives its start and end callbacks.
        tut1.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A view animation moves only the drawn pixels, so without GONE the card would
                // reappear in its old place when the slide ends.
                tut1.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        final TranslateAnimation anim2 = new TranslateAnimation(0, 0, tut1.getHeight(), 0);
        anim2.setDuration(1000);
        tut2.startAnimation(anim2);
        anim2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Card 2 becomes visible only as its slide begins, so it never shows in its final
                // spot before moving.
                tut2.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        FirebaseAnalytics.getInstance(getActivity()).logEvent("tutorial_2", new Bundle());
    }

    /**
     * Horizontal hand-off: the host is told to show page 1, then card 2 slides out to the left by
     * its width while card 3 enters from the same distance on the right. startTut4 and startTut5
     * repeat this with pages 2 and 3.
     */
    private void startTut3() {
        mListener.moveTo(1);

        final TranslateAnimation anim = new TranslateAnimation(0, -tut2.getWidth(), 0, 0);
        anim.setDuration(1000);
        tut2.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tut2.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        final TranslateAnimation anim2 = new TranslateAnimation(tut2.getWidth(), 0, 0, 0);
        anim2.setDuration(1000);
        tut3.startAnimation(anim2);
        anim2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                tut3.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        FirebaseAnalytics.getInstance(getActivity()).logEvent("tutorial_3", new Bundle());
    }

    private void startTut4() {
        mListener.moveTo(2);

        final TranslateAnimation anim = new TranslateAnimation(0, -tut3.getWidth(), 0, 0);
        anim.setDuration(1000);
        tut3.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tut3.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        final TranslateAnimation anim2 = new TranslateAnimation(tut3.getWidth(), 0, 0, 0);
        anim2.setDuration(1000);
        tut4.startAnimation(anim2);
        anim2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                tut4.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        FirebaseAnalytics.getInstance(getActivity()).logEvent("tutorial_4", new Bundle());
    }

    private void startTut5() {
        mListener.moveTo(3);

        final TranslateAnimation anim = new TranslateAnimation(0, -tut4.getWidth(), 0, 0);
        anim.setDuration(1000);
        tut4.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tut4.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        final TranslateAnimation anim2 = new TranslateAnimation(tut4.getWidth(), 0, 0, 0);
        anim2.setDuration(1000);
        tut5.startAnimation(anim2);
        anim2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                tut5.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        FirebaseAnalytics.getInstance(getActivity()).logEvent("tutorial_5", new Bundle());
    }

    /**
     * Clears the sample data before posting DataChangedEvent, so subscribers that react see empty
     * lists and a tip of 0. The host is told last.
     */
    private void finishTutorial() {
        FirebaseAnalytics.getInstance(getActivity()).logEvent("tutorial_finished", new Bundle());

        BillApplication.getInstance().getPeople().clear();
        BillApplication.getInstance().getBillItems().clear();
        BillApplication.getInstance().setTip(0);
        EventBus.getDefault().post(new DataChangedEvent());

        mListener.finishTutorial();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at once with a RuntimeException naming
        // the context.
        if (context instanceof TutorialFragmentListener) {
            mListener = (TutorialFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement TutorialFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Implemented by the hosting context. moveTo receives 1, 2 and 3 from this fragment, and
     * finishTutorial is called after the last card's button is pressed.
     */
    public interface TutorialFragmentListener {
        void finishTutorial();

        void moveTo(int page);
    }
}
