/*
 * Builds Android alert dialogs from a small set of message types and button layouts. The shorter
 * create overloads fill in defaults and pass everything to the icon-taking create. That method
 * picks buttons by dialog type, records which button or cancel ended the dialog, and passes that
 * code to an optional ResultListener when the dialog is dismissed. An unknown message or dialog
 * type yields null instead of a dialog.
 */
package com.torbera.NY511.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.torbera.NY511.ui.activity.R;

public class PyxDialog
{
    /**
     * Button layouts understood by the final create; any other value makes it return null.
     */
    public static final int DIALOG_OK = 0;
    public static final int DIALOG_OK_CANCEL = 1;
    public static final int DIALOG_YES_NO = 2;
    public static final int DIALOG_YES_NO_CANCEL = 3; 
    
    /**
     * These equal the Android DialogInterface button codes (positive -1, negative -2, neutral -3)
     * that reach ResultListener; a cancel also reports -3.
     */
    public static final int RESULT_OK = -1;
    public static final int RESULT_YES = -1;
    public static final int RESULT_NO = -2;
    public static final int RESULT_NEUTRAL = -3;
    
    public static final int INFO_DIALOG = 3;
    public static final int ERROR_DIALOG = 0;
    public static final int SAVE_DIALOG = 2;
    public static final int PROGRESS_DIALOG = 1;
    public static final int BROWSER_REDIRECT_DIALOG = 4;
    public static final int CONFIRM_DIALOG = 5;
    public static final int MOTD_DIALOG = 6;
    public static final int EULA_DIALOG = 7;
    public static final int CLIENT_UPGRADE_DIALOG = 8;
    public static final int ASK_DIALOG = 9;
    public static final int ASK_CANCEL_DIALOG = 10;
    public static final int SAVE_ON_REFRESH_DIALOG = 11;
    public static final int URL_REDIRECT_ERROR_DIALOG = 12;
    
    public static final int SPACING_LEFT = 11;
    public static final int SPACING_TOP = 7;
    public static final int SPACING_RIGHT = 11;
    public static final int SPACING_BOTTOM = 11;
    
    
    /**
     * The message type decides the icon: info uses the info icon, while alert and error both use
     * the alert icon.
     */
    public static final int MESSAGE_INFO = 0;
    public static final int MESSAGE_ALERT = 1;
    public static final int MESSAGE_ERROR = 2;
    
    /**
     * An informational dialog with a single OK button and no listener, so the click is not
     * reported anywhere.
     */
    public static final  AlertDialog create(Context c, String title, String message)
    {
        return create(c, title, message, MESSAGE_INFO, DIALOG_OK, null);
    }
    
    /**
     * Empty title and message; only the icon and buttons come from the arguments.
     */
    public static final AlertDialog create(Context c, int messageType, int dialogType)
    {
        return create(c, "", "", messageType, dialogType, null);
    }
    
    public static final AlertDialog create(Context c, int messageType, int dialogType, ResultListener listener)
    {
        return create(c, "", "", messageType, dialogType, listener);
    }
    
    /**
     * All three known types forward the same way with an empty title; any other messageType
     * returns null.
     */
    public static final AlertDialog create(Context c, String message, int messageType, int dialogType, ResultListener r)
    {
        String title = "";
        switch(messageType)
        {
            case MESSAGE_INFO:
                return create(c, title, message, messageType, dialogType, r);
            case MESSAGE_ALERT:
                return create(c, title, message, messageType, dialogType, r);
            case MESSAGE_ERROR:
                return create(c, title, message, messageType, dialogType, r);
        }            
        return null;
    }
    
    public static final AlertDialog create(Context c, String title, String message, int messageType, int dialogType, ResultListener r)
    {
        switch(messageType)
        {
            case MESSAGE_INFO:
                return create(c, android.R.drawable.ic_dialog_info, title, message, dialogType, r);
            case MESSAGE_ALERT:
                return create(c, android.R.drawable.ic_dialog_alert, title, message, dialogType, r);
            case MESSAGE_ERROR:
                return create(c, android.R.drawable.ic_dialog_alert, title, message, dialogType, r);
        }            
        // Reached only for an unknown messageType, so callers must handle a null dialog.
        return null;
    }
    
    public static final AlertDialog create(Context c, int iconId, final String title, final String message, int dialogType, final ResultListener listener)
    {
        AlertDialog dlg = null;    
        // A one-element array lets the anonymous listeners below share a mutable result; it stays
        // 0 until a button or a cancel sets it.
        final int[] result = new int[1];
        
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface unused, int button) {
                // button is the Android code of the pressed button, for example -1 for the
                // positive OK or Yes.
                result[0] = button;
            }};
            
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
                public void onCancel(DialogInterface arg0) {
                    result[0] = RESULT_NEUTRAL;
                }};  
            
        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener(){
                public void onDismiss(DialogInterface dialog) {
                    // The click and cancel callbacks run before dismissal, so result is already
                    // set; a dismiss with no click or cancel leaves it 0 and is not reported.
                    if(listener != null && result[0] != 0)
                    {
                        listener.onResult(dialog, result[0]);
                    }
                }};               
               
        final String m;
        // A null message is replaced with an empty string before it reaches the builder.
        if(message == null) m = "";
        else m = message;
        
        switch(dialogType)
        {
            case DIALOG_OK:
                dlg = new AlertDialog.Builder(c)
                    .setMessage(m)
                    .setIcon(iconId)
                    .setPositiveButton(R.string.alert_dialog_ok, buttonListener)
                    .setOnCancelListener(cancelListener)
                    .create();
                // A null or empty title leaves the dialog without one.
                if(title != null && title.length() > 0) dlg.setTitle(title);
                dlg.setOnDismissListener(dismissListener);
                break;
            case DIALOG_OK_CANCEL:
                dlg = new AlertDialog.Builder(c)
                    .setMessage(m)
                    .setIcon(iconId)
                    .setPositiveButton(R.string.alert_dialog_ok, buttonListener)
                    .setNegativeButton(R.string.alert_dialog_cancel, buttonListener)
                    .setOnCancelListener(cancelListener)
                    .create();
                if(title != null && title.length() > 0) dlg.setTitle(title);
                dlg.setOnDismissListener(dismissListener);
                break;
            case DIALOG_YES_NO:
                // Not cancelable, so Back cannot close it and no cancel listener is set; a
                // reported result comes from Yes (-1) or No (-2).
                dlg = new AlertDialog.Builder(c)
                .setCancelable(false)
                .setMessage(m)
                .setIcon(iconId)
                .setPositiveButton(R.string.alert_dialog_yes, buttonListener)
                .setNegativeButton(R.string.alert_dialog_no, buttonListener)
                .create();
                if(title != null && title.length() > 0) dlg.setTitle(title);
                dlg.setOnDismissListener(dismissListener);
                break;
            case DIALOG_YES_NO_CANCEL:
                // The negative button is labelled cancel and the neutral button no, so the
                // listener gets -2 for cancel and -3 for no, the same code a Back cancel sets.
                dlg = new AlertDialog.Builder(c)
                    .setMessage(m)
                    .setIcon(iconId)
                    .setPositiveButton(R.string.alert_dialog_yes, buttonListener)
                    .setNegativeButton(R.string.alert_dialog_cancel, buttonListener)
                    .setNeutralButton(R.string.alert_dialog_no, buttonListener)
                    .setOnCancelListener(cancelListener)
                    .create();
                if(title != null && title.length() > 0) dlg.setTitle(title);
                dlg.setOnDismissListener(dismissListener);
                break;
        }
        // Null when dialogType matches none of the four layouts.
        return dlg;
    }    
    
    /**
     * Receives the dialog and the code recorded for it: a button code, or RESULT_NEUTRAL for a
     * cancel.
     */
    public static interface ResultListener
    {
        public void onResult(DialogInterface dialog, int which);
        
    }    
}
