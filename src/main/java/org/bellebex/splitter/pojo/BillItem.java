/*
 * Holds one bill line, a label and a price, along with a list of Ppl entries kept per item.
 * Equality and hashing use only the label and price, and so does the parcel form. writeToParcel
 * writes the label and then the price, and CREATOR reads them in that order and rebuilds the item
 * through the constructor, so a recreated item starts with a fresh, empty ppls list.
 */
package org.bellebex.splitter.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.List;

public class BillItem implements Parcelable {

    protected String label;
    protected Float price;
    /**
     * The list is mutable and getPpls returns this same instance, so callers change it in place.
     */
    protected List<Ppl> ppls;


    public BillItem(final String label, final Float price) {
        this.label = label;
        this.price = price;

        ppls = new LinkedList<>();
    }

    public String getLabel() {
        return label;
    }

    public Float getPrice() {
        return price;
    }

    public String toString() {
        return getLabel() + " (" + getPrice() + ")";
    }

    public List<Ppl> getPpls() {
        return ppls;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BillItem billItem = (BillItem) o;

        if (label != null ? !label.equals(billItem.label) : billItem.label != null) return false;
        return price != null ? price.equals(billItem.price) : billItem.price == null;
    }

    @Override
    public int hashCode() {
        int result = label != null ? label.hashCode() : 0;
        result = 31 * result + (price != null ? price.hashCode() : 0);
        return result;
    }

    ///// parcelables

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(label);
        // The Float is unboxed here, and the order of the two writes must match the reads in
        // createFromParcel.
        dest.writeFloat(price);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public BillItem createFromParcel(final Parcel in) {
            return new BillItem(in.readString(), in.readFloat());
        }

        public BillItem[] newArray(final int size) {
            return new BillItem[size];
        }
    };
}
