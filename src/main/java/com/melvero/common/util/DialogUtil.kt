/*
 * Builds a dialog with a message and two buttons from an Activity and shows it straight away. No
 * dialog is returned, so a caller cannot dismiss it later or read its state.
 */
package com.melvero.common.util

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface

/**
 * Two-button AlertDialog helpers for module code. A null button label leaves that button out; a
 * null listener just closes the dialog.
 */
object DialogUtil {

    /**
     * Both labels and both listeners are required here. Each listener gets the dialog and the
     * pressed button.
     */
    @JvmStatic
    fun showOKCancel(
        activity: Activity,
        positiveText: String,
        negativeText: String,
        message: String,
        onPositive: DialogInterface.OnClickListener,
        onNegative: DialogInterface.OnClickListener
    ) {
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(positiveText, onPositive)
            .setNegativeButton(negativeText, onNegative)
            .create()
            .show()
    }

    /**
     * A negative button, when present, never runs caller code; only the positive button can.
     */
    @JvmStatic
    fun showDialogOKCancel(
        activity: Activity,
        positiveText: String,
        negativeText: String?,
        message: String?,
        onPositive: DialogInterface.OnClickListener?
    ) {
        val builder = AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(positiveText, onPositive)
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, null)
        }
        builder.create().show()
    }
}
