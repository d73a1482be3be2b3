// Stand-in for Floodgate and Cumulus (see README).
package org.geysermc.cumulus.form;

public interface Form {
    /** Stand-in: "1" or "2" presses a button, anything else closes the form. */
    void answer(String button);
}
