package org.bellebex.splitter.pojo;

/**
 * A bill item that holds the tip. Unlike a plain bill item, its price can be changed.
 */
public class TipItem extends BillItem {

    /**
     * Starts labelled "Tip" with a price of zero.
     */
    public TipItem() {
        super("Tip", 0.0f);
    }

    /**
     * Unparceling uses the inherited CREATOR, which builds a plain BillItem.
     */
    public void setPrice(final Float price) {
        this.price = price;
    }
}
