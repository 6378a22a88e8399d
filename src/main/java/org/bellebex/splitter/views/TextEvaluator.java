/*
 * Builds a caption that morphs between four fixed labels as progress changes. The constructor
 * splits each neighbouring pair of labels at their longest common prefix into a shared prefix, the
 * old label's tail and the new label's tail. setProgress returns the prefix plus the old tail at
 * prec 0 and the new tail at prec 1. In between it returns the start of the new tail, one random
 * character and the end of the old tail. The StringBuilder is reused across calls, so calls must
 * not overlap.
 */
package org.bellebex.splitter.views;

import java.util.Random;

public class TextEvaluator {
    static final String RANDOM_CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz ";

    private String[] texts;
    private String[] pref;
    private String[] back;
    private String[] forw;

    private StringBuilder builder;
    private Random random;

    public TextEvaluator() {
        // After splitting, pref is "Add ", "", "" and back is "items", "Add people", "Connect",
        // "Summary". forw is null, "people", "Connect", "Summary".
        texts = new String[] { "Add items", "Add people", "Connect", "Summary"};
        pref = new String[texts.length - 1];
        back = new String[texts.length];
        forw = new String[texts.length];

        greatestCommonPrefix(0);
        greatestCommonPrefix(1);
        greatestCommonPrefix(2);
        // Gives the last label an old tail equal to its new tail, so index 3 shows "Summary" at
        // both ends. forw[0] stays null and is never read, because setProgress reads forw at index
        // + 1 or higher.
        back[forw.length - 1] = forw[back.length-1];

        builder = new StringBuilder();
        random = new Random();
    }

    // Morphs the current text into the next one, with a random character at the moving boundary
    public String setProgress(int index, float prec) {
        // delete clamps its end to the current length, so this empties the builder whatever it
        // holds.
        builder.delete(0, builder.capacity());

        // Index 3 has no following pair and reuses pref[2], which is empty.
        String pref = this.pref[Math.min(index, this.pref.length - 1)];
        builder.append(pref);

        // index must be 0–3; back[index] throws beyond that.
        String back = this.back[index];
        String forw = this.forw[Math.min(index + 1, this.forw.length - 1)];

        if (prec == 0) {
            builder.append(back);
            return builder.toString();
        }



        if (prec == 1) {
            builder.append(forw);
            return builder.toString();
        }
        // This equals the length of the longer tail. For index 0 and prec 0.5: the length is 6 and
        // boundary is 3, giving "Add pe", one random character, then "s".
        int longerTailLength = Math.min(back.length(), forw.length()) + Math.abs(back.length() - forw.length());
        int boundary = (int)(prec * longerTailLength);
        // New-tail characters fill the positions below boundary - 1, padded with spaces where the
        // new tail is shorter. Index 1, prec 0.9: the tails are "Add people" and "Connect", the
        // length is 10 and boundary is 9, so positions 0–7 give "Connect" and one space.
        for (int i = 0; i < (boundary - 1); i++) {
            if (i < forw.length()) {
                builder.append(forw.charAt(i));
            } else {
                builder.append(" ");
            }
        }
        // Random is unseeded, so the same progress can give a different string on each call.
        builder.append(RANDOM_CHARACTERS.charAt(random.nextInt(RANDOM_CHARACTERS.length())));
        // Old-tail characters resume after boundary; the single random character stands in for
        // positions boundary - 1 and boundary. In the index 1, prec 0.9 case nothing follows, so
        // the result is "Connect " plus the random character.
        for (int i = boundary + 1; i < Math.min(longerTailLength, back.length()); i++) {
            builder.append(back.charAt(i));
        }

        return builder.toString();
    }

    /**
     * Stops at the first differing character. If one label is a prefix of the other, the split
     * falls at the shorter length and the shorter label's tail is empty.
     */
    private void greatestCommonPrefix(int index) {
        String a = texts[index];
        String b = texts[index + 1];
        int maxLen = Math.min(a.length(), b.length());
        for (int i = 0; i < maxLen; i++) {
            if (a.charAt(i) != b.charAt(i)) {
                pref[index] = a.substring(0, i);
                back[index] = a.substring(i);
                forw[index + 1] = b.substring(i);
                return;
            }
        }
        pref[index] = a.substring(0, maxLen);
        back[index] = a.substring(maxLen);
        forw[index + 1] = b.substring(maxLen);
    }
}
