// Stand-in for the SAM store client's Utils, which no registry serves: called members only.
package com.welnerel.sam.manager.inapp;

public class Utils {
    /** When true, the in-app classes print the traces of the errors they pass over. */
    public static boolean debug = false;
}
