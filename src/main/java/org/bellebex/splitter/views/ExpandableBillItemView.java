/*
 * Shows one bill item as a row with its label and price, plus a collapsible section of coloured
 * chips for the people assigned to it. setItem binds the item and must come before any drawing,
 * addPpl call or chip click, since those read the item field. The row background is a custom
 * drawable that paints one stripe per assigned person at alpha 100, and setSelected tints it grey.
 * Tapping a chip removes that person from the item and posts a DataChangedEvent. addPpl adds a
 * person and a chip if that person is not already present.
 */
package org.bellebex.splitter.views;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.bellebex.splitter.R;
import org.bellebex.splitter.pojo.BillItem;
import org.bellebex.splitter.pojo.Ppl;
import org.greenrobot.eventbus.EventBus;

public class ExpandableBillItemView extends LinearLayout {
    private View view;
    private TextView name;
    private TextView price;
    private View expandView;
    private ViewGroup pplContainer;

    /**
     * The bound model object. addPpl and chip clicks edit its people list in place.
     */
    private BillItem item;
    /**
     * Tracks whether expandView is showing; only expand and minimize change it.
     */
    private boolean isExpanded;
    /**
     * Created once in init and reused across setItem calls. It reads item at each draw, so a
     * redraw shows the current people list.
     */
    private Drawable background;

    public ExpandableBillItemView(Context context) {
        super(context);
        init();
    }

    /**
     * The LayoutTransition animates child changes in this layout, and the row starts collapsed.
     */
    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setLayoutTransition(new LayoutTransition());

        LayoutInflater.from(getContext()).inflate(R.layout.edit_item_view, this);
        view = findViewById(R.id.item_view);
        name = findViewById(R.id.item_name);
        price = findViewById(R.id.item_price);
        expandView = findViewById(R.id.item_exapnd_view);
        pplContainer = findViewById(R.id.item_exapnd_ppl_list);

        isExpanded = false;
        expandView.setVisibility(GONE);

        // Background split into equal stripes, one per assigned person's color
        background = new Drawable() {
            private Paint paint = new Paint();
            @Override
            public void draw(@NonNull Canvas canvas) {
                // Stripe edges come from integer division: width 300 with 3 people gives 0–100,
                // 100–200 and 200–300. With nobody assigned, the whole area is filled white. item
                // must be set before this draws. setColor also sets the alpha, so the alpha from
                // setAlpha is put back after each colour.
                int count = item.getPpls().size();
                int alpha = paint.getAlpha();
                if (count == 0) {
                    paint.setColor(Color.WHITE);
                    paint.setAlpha(alpha);
                    canvas.drawPaint(paint);
                }
                for (int i = 0; i < count; i++) {
                    Ppl ppl = item.getPpls().get(i);
                    paint.setColor(ppl.getColor());
                    paint.setAlpha(alpha);
                    canvas.drawRect(canvas.getWidth() * i / count, 0, canvas.getWidth() * (i + 1) / count, canvas.getHeight(), paint);
                }
            }

            @Override
            public void setAlpha(int alpha) {
                paint.setAlpha(alpha);
            }

            @Override
            public void setColorFilter(@Nullable ColorFilter colorFilter) {
                paint.setColorFilter(colorFilter);
            }

            // Reported as translucent because the stripes are drawn at partial alpha and let what
            // is behind them show through.
            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
        // Alpha 100 out of 255 draws the stripes at about 39% opacity.
        background.setAlpha(100);
    }

    /**
     * Rebinds the row: the text fields, a chip list rebuilt from scratch, and the container
     * background set to the first person's colour. With no people, the container keeps whatever
     * background it had. The price uses "%.2f" with the default locale, so 28 shows as "28.00", or
     * as "28,00" in some locales.
     */
    public void setItem(BillItem item) {
        this.item = item;
        name.setText(this.item.getLabel());
        price.setText(String.format("%.2f", this.item.getPrice()));
        pplContainer.removeAllViews();
        for (int i = 0; i < this.item.getPpls().size(); i++) {
            final Ppl ppl = this.item.getPpls().get(i);
            TextView pplView = getPplView(ppl);
            pplContainer.addView(pplView);
            if (i == 0) {
                pplContainer.setBackgroundColor(ppl.getColor());
            }
        }
        // Installs the striped drawable as the inner view's background; repeated calls reuse the
        // same drawable.
        view.setBackgroundDrawable(background);
    }

    public BillItem getItem() {
        return item;
    }

    @NonNull
    private TextView getPplView(final Ppl ppl) {
        TextView pplView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.edit_people_view, this, false);
        pplView.setText(ppl.getName());
        pplView.setBackgroundColor(ppl.getColor());
        pplView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removePpl(ppl);
            }
        });
        return pplView;
    }

    /**
     * Changes only the model and posts the event; this method does not remove the chip view
     * itself.
     */
    private void removePpl(Ppl ppl) {
        item.getPpls().remove(ppl);
        EventBus.getDefault().post(new DataChangedEvent());
    }

    public void toggleExpand() {
        if (isExpanded) {
            minimize();
        } else {
            expand();
        }
    }

    public void expand() {
        expandView.setVisibility(VISIBLE);
        isExpanded = true;
    }

    public void minimize() {
        expandView.setVisibility(GONE);
        isExpanded = false;
    }

    /**
     * Duplicates are found with the list's contains, so they depend on Ppl equality. A new person
     * gets a chip and true is returned. An existing one leaves everything unchanged and returns
     * false. Unlike removePpl, no event is posted.
     */
    public boolean addPpl(Ppl ppl) {
        if (!item.getPpls().contains(ppl)) {
            item.getPpls().add(ppl);
            TextView pplView = getPplView(ppl);
            pplContainer.addView(pplView);
            return true;
        }
        return false;
    }

    /**
     * MULTIPLY with light grey darkens each stripe; clearing the filter restores the plain
     * colours.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selected) {
            background.setColorFilter(new PorterDuffColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY));
        } else {
            background.setColorFilter(null);
        }
    }
}
