/*
 * Shared lookup tables for the core package, declared as interface fields so each is implicitly
 * public, static and final. The label arrays call Messages.translate once per entry while the
 * interface is initialized, using keys from Constants.1 to Constants.46, so translations changed
 * later do not reach these arrays. The final modifier fixes only the array references; element
 * values can still be written.
 */
package com.melbelix.core;

import com.alveza.anim.AnimPlayer;
import com.alveza.messages.Messages;

public interface GameConstants {

    String[] primaryLabels = {
            Messages.translate("Constants.1"), Messages.translate("Constants.2"), Messages.translate("Constants.3"),
            Messages.translate("Constants.4"), Messages.translate("Constants.5"), Messages.translate("Constants.6")
    };

    /**
     * Slot 0 holds a literal empty string rather than a translation, so the translated entries
     * fill slots 1 to 22.
     */
    String[] secondaryLabels = {
            "", Messages.translate("Constants.8"), Messages.translate("Constants.9"),
            Messages.translate("Constants.10"), Messages.translate("Constants.11"), Messages.translate("Constants.12"),
            Messages.translate("Constants.13"), Messages.translate("Constants.14"), Messages.translate("Constants.15"),
            Messages.translate("Constants.16"), Messages.translate("Constants.17"), Messages.translate("Constants.18"),
            Messages.translate("Constants.19"), Messages.translate("Constants.20"), Messages.translate("Constants.21"),
            Messages.translate("Constants.22"), Messages.translate("Constants.23"), Messages.translate("Constants.24"),
            Messages.translate("Constants.25"), Messages.translate("Constants.26"), Messages.translate("Constants.27"),
            Messages.translate("Constants.28"), Messages.translate("Constants.29")
    };

    /**
     * Ten rows of byte ids with differing lengths; the last two rows hold a single id each, and
     * the largest id used is 22.
     */
    byte[][] routeTable = {
            {1, 2, 3, 7},
            {1, 2, 3, 7, 8, 9, 10, 11, 13, 14, 15, 16, 17, 18},
            {1, 3, 7},
            {1, 2, 3, 7, 8, 9},
            {1, 3, 4, 5, 6, 7},
            {1, 2, 3, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18},
            {1, 2, 3, 7, 8, 9, 10, 11},
            {1, 2, 3, 7, 8, 9, 19, 20},
            {21},
            {22}
    };

    String[] tipLabels = {
            Messages.translate("Constants.30"), Messages.translate("Constants.31"), Messages.translate("Constants.32"),
            Messages.translate("Constants.33"), Messages.translate("Constants.34"), Messages.translate("Constants.35"),
            Messages.translate("Constants.36"), Messages.translate("Constants.37"), Messages.translate("Constants.38"),
            Messages.translate("Constants.39")
    };

    String[] recoveryQuestions = {
            Messages.translate("Constants.40"), Messages.translate("Constants.41"), Messages.translate("Constants.42"),
            Messages.translate("Constants.43"), Messages.translate("Constants.44"), Messages.translate("Constants.45"), Messages.translate("Constants.46")
    };

    /**
     * Filled by createHashKeys during interface initialization; its length of 7 also sizes entries
     * below.
     */
    int[] hashKeys = createHashKeys();

    /**
     * Builds a fresh seven-slot array with fixed values in slots 1 through 6.
     */
    static int[] createHashKeys() {
        // index 0 is left empty
        int[] keys = new int[7];
        keys[1] = -710105610;
        keys[2] = 1117084215;
        keys[3] = -1451543029;
        keys[4] = -1641276878;
        keys[5] = -2008034594;
        keys[6] = -2040698349;
        return keys;
    }

    /**
     * One slot per hashKeys slot, every slot null until assigned elsewhere; the length is read
     * from hashKeys, so resizing that array resizes this one.
     */
    AnimPlayer[] entries = new AnimPlayer[hashKeys.length];
}
