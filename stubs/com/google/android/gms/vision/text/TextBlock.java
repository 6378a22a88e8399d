// Stand-in for Google Mobile Vision's TextBlock (play-services-vision is not served here): a block
// of recognised text, its lines joined by "\n", and its box in bitmap pixels.
package com.google.android.gms.vision.text;

import android.graphics.Rect;

public class TextBlock {

    private final String value;
    private final Rect boundingBox;

    TextBlock(String value, Rect boundingBox) {
        this.value = value;
        this.boundingBox = boundingBox;
    }

    public String getValue() {
        return value;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
