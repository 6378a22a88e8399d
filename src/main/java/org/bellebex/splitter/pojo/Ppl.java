package org.bellebex.splitter.pojo;

/**
 * A person on the bill with the colour that marks them. Equality and hash use only the name, so a
 * suggestion equals the person of that name on the bill whatever their colours.
 */
public class Ppl {

    protected String name;
    protected int color;

    public Ppl(final String name, final int color) {
        this.name = name;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Ppl ppl = (Ppl) o;

        return name != null ? name.equals(ppl.name) : ppl.name == null;
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }
}
