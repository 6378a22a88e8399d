/*
 * Holds the bill being split as process-wide state: the item list, the people list, and tip and
 * VAT values, reached anywhere through a static instance. Callers share and change the very lists
 * the getters return, and getInstance returns null until onCreate has run.
 */
package org.bellebex.splitter;

import android.app.Application;

import java.util.LinkedList;
import java.util.List;

import org.bellebex.splitter.pojo.BillItem;
import org.bellebex.splitter.pojo.Ppl;

public class BillApplication extends Application {
    protected List<BillItem> billItems = new LinkedList<>();
    protected List<Ppl> people = new LinkedList<>();
    protected float tip;
    protected float vat;

    private static BillApplication instance;

    public List<BillItem> getBillItems() {
        return billItems;
    }

    public List<Ppl> getPeople() {
        return people;
    }

    public void setPeople(List<Ppl> people) {
        this.people = people;
    }

    public float getTip() {
        return tip;
    }

    public void setTip(float tip) {
        this.tip = tip;
    }

    public float getVat() {
        return vat;
    }

    public void setVat(float vat) {
        this.vat = vat;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set only here, so the instance exists once Android has created the application object.
        instance = this;
        // initialize the singleton
    }

    public static BillApplication getInstance() {
        return instance;
    }
}
