// Stand-in for the SAM store client's MissingSAMDialog, which no registry serves: called members only.
package com.welnerel.sam.manager.inapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/** Tells the user that purchases need the SAM store app, installed or in a newer version. */
public class MissingSAMDialog {

    public static Dialog createDialog(Activity activity, boolean installedButTooOld) {
        String message = installedButTooOld
                ? "Your version of the SAM store app is too old for in-app purchases. Please update it."
                : "In-app purchases need the SAM store app. Please install it.";
        return new AlertDialog.Builder(activity)
                .setTitle("SAM")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .create();
    }
}
