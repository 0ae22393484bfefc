/*
 * Base activity that gives the app's screens toasts, screen launching, a set of alert dialogs and
 * a waiting spinner, all kept across activity recreation. Each show…Dialog method stores its
 * message and title in fields and calls showDialog with a fixed id. onCreateDialog builds the
 * AlertDialog for that id once, and onPrepareDialog copies the stored texts into it before every
 * display. onSaveInstanceState writes those texts, plus the spinner flag and text, into the
 * bundle; onCreate reads them back and shows the spinner again if it was up, so dialogs that
 * return after rotation keep their texts.
 */
package com.syrafen.spboard.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.syrafen.common.EnvyActivity;
import com.syrafen.spboard.App;
import com.syrafen.spboard.Dbg;
import com.syrafen.spboard.demo.R;

public class TmfActivity  extends EnvyActivity {

    //-----------------------------------------------------------------------//
    @Override
    protected App app() { return (App) getApplication(); }

    //-----------------------------------------------------------------------//
    @Override
    protected boolean isPortrait() {
        // Portrait means strictly taller than wide, so a 480x800 display is portrait and a square
        // one counts as landscape.
        return this.getWindowManager().getDefaultDisplay().getHeight() > this.getWindowManager().getDefaultDisplay().getWidth();

    }

    //-----------------------------------------------------------------------//
    @Override
    protected void showToast(String text)
    {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    //-----------------------------------------------------------------------//
    @Override
    protected void showToast(int resId)
    {
        // The resource variants resolve the text through getString, so an unknown id throws
        // Resources.NotFoundException before any toast is made.
        Toast toast = Toast.makeText(this, getString(resId), Toast.LENGTH_SHORT);
        toast.show();
    }

    //-----------------------------------------------------------------------//

    @Override
    protected void showToastLong(String text)
    {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        toast.show();
    }

    //-----------------------------------------------------------------------//
    @Override
    protected void showToastLong(int resId)
    {
        Toast toast = Toast.makeText(this, getString(resId), Toast.LENGTH_LONG);
        toast.show();
    }

    //-----------------------------------------------------------------------//

    @Override
    protected void show(Class<?> to_open) {
        // Uses a plain explicit intent with no extras or flags.
        Intent intent = new Intent(this, to_open);
        startActivity(intent);
    }

    //-----------------------------------------------------------------------//
    @Override
    protected void showNotifyDialog(String message){
        // A null title makes the two-argument version fall back to the common notify title
        // resource.
        showNotifyDialog( null, message);
    }

    //-----------------------------------------------------------------------//
    @Override
    protected void showNotifyDialog(String title, String message){
        // The texts go into fields rather than straight into the dialog because the managed dialog
        // may be built once and reused; onPrepareDialog reads these fields on each display.
        mNotifyDialogString = message;

        if (null != title)
            mNotifyDialogTitleString = title;
        else
            mNotifyDialogTitleString = getString(R.string.dialog_common_notify_title);

        showDialog(DIALOG_NOTIFY);
    }

    //-----------------------------------------------------------------------//
    @Override
    protected void showExitQuestionDialog(String message){
        showExitQuestionDialog( null, message);
    }

    //-----------------------------------------------------------------------//
    @Override
    protected void showExitQuestionDialog(String title, String message){
        mExitQuestionDialogString = message;

        if (null != title)
            mExitQuestionDialogTitleString = title;
        else
            mExitQuestionDialogTitleString = getString(R.string.dialog_common_notify_title);

        // With a null title the exit question also uses the common notify title; the stored
        // message replaces the fixed question set up in onCreateDialog.
        showDialog(DIALOG_SHOULD_EXIT);
    }

    //-----------------------------------------------------------------------//
    @Override
    protected void showErrorDialog(String message){
        showErrorDialog( null, message);
    }

    //-----------------------------------------------------------------------//
    @Override
    protected void showErrorDialog(String title, String message){
        mErrorDialogString = message;

        if (null != title)
            mErrorDialogTitleString = title;
        else
            mErrorDialogTitleString = getString(R.string.dialog_common_error_title);

        // The error dialog's OK button only closes it, and the activity keeps running, unlike with
        // showFatalDialog.
        showDialog(DIALOG_ERROR);
    }

    //-----------------------------------------------------------------------//
    @Override
    protected void showFatalDialog(String message){
        // There is no title parameter here: the fatal dialog always uses the common error title,
        // and its OK button finishes the activity.
        mFatalDialogString = message;
        mFatalDialogTitleString = getString(R.string.dialog_common_error_title);
        showDialog(DIALOG_FATAL);
    }

    //-----------------------------------------------------------------------//
    @Override
    protected void showWarningDialog(String message){
        showWarningDialog( null, message);
    }

    //-----------------------------------------------------------------------//
    @Override
    protected void showWarningDialog(String title, String message){
        mWarningDialogString = message;
        if (null != title)
            mWarningDialogTitleString = title;
        else
            mWarningDialogTitleString = getString(R.string.dialog_common_warning_title);

        showDialog(DIALOG_WARNING);
    }

    //-----------------------------------------------------------------------//
    @Override
    protected void showInfoDialog(String message){
        showInfoDialog( null, message);
    }

    //-----------------------------------------------------------------------//
    @Override
    protected void showInfoDialog(String title, String message){
        mInfoDialogString = message;
        if (null != title)
            mInfoDialogTitleString = title;
        else
            mInfoDialogTitleString = getString(R.string.dialog_common_info_title);
        showDialog(DIALOG_INFO);
    }

    //-----------------------------------------------------------------------//

    private static final int DIALOG_NOTIFY        = 991001;
    /**
     * These are the six dialog ids this class creates and fills, 991001 to 991006; any other id
     * passes through to the platform's default handling.
     */
    private static final int DIALOG_ERROR         = 991002;
    private static final int DIALOG_WARNING       = 991003;
    private static final int DIALOG_INFO          = 991004;
    private static final int DIALOG_FATAL         = 991005;
    private static final int DIALOG_SHOULD_EXIT   = 991006;

    /**
     * Holds the message for each dialog type, set by its show method and read by onPrepareDialog;
     * each is null until its dialog is first requested, unless it was restored from the saved
     * bundle.
     */
    private String mErrorDialogString;
    private String mWarningDialogString;
    private String mInfoDialogString;
    private String mNotifyDialogString;
    private String mFatalDialogString;
    private String mExitQuestionDialogString;

    /**
     * Holds the matching titles, filled with a default resource string when the caller passes no
     * title.
     */
    private String mErrorDialogTitleString;
    private String mWarningDialogTitleString;
    private String mInfoDialogTitleString;
    private String mNotifyDialogTitleString;
    private String mFatalDialogTitleString;
    private String mExitQuestionDialogTitleString;
    //-----------------------------------------------------------------------//
    //                                                                       //
    //               POPUPS                                                  //
    //                                                                       //
    //-----------------------------------------------------------------------//
     @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // The cast runs before the id is checked, so every dialog passing through here, including
        // ones with other ids, must be an AlertDialog.
        AlertDialog ad=(AlertDialog)dialog;

        switch (id) {

            // The platform calls this on every showDialog, even when it reuses the dialog object,
            // so the latest stored message and title replace whatever the dialog showed before.
            case DIALOG_NOTIFY:
                ad.setMessage(mNotifyDialogString);
                ad.setTitle(mNotifyDialogTitleString);
                break;

            case DIALOG_ERROR:
                ad.setMessage(mErrorDialogString);
                ad.setTitle(mErrorDialogTitleString);
                break;

            case DIALOG_WARNING:
                ad.setMessage(mWarningDialogString);
                ad.setTitle(mWarningDialogTitleString);
                break;

            case DIALOG_INFO:
                ad.setMessage(mInfoDialogString);
                ad.setTitle(mInfoDialogTitleString);
                break;

            case DIALOG_FATAL:
                ad.setMessage(mFatalDialogString);
                ad.setTitle(mFatalDialogTitleString);
                break;

            case DIALOG_SHOULD_EXIT:
                ad.setMessage(mExitQuestionDialogString);
                ad.setTitle(mExitQuestionDialogTitleString);
                break;

            default:
                super.onPrepareDialog(id, dialog);
                break;

        }
    }
    //-----------------------------------------------------------------------//
    // saved data

    private static final String SAVED_ERROR_DIALOG_STRING = "SAVED_ERROR_DIALOG_STRING";
    /**
     * These are the bundle keys for the dialog texts; the same constant is used to save in
     * onSaveInstanceState and to restore in onCreate.
     */
    private static final String SAVED_ERROR_DIALOG_TITLE_STRING = "SAVED_ERROR_DIALOG_TITLE_STRING";

    private static final String SAVED_WARNING_DIALOG_STRING = "SAVED_WARNING_DIALOG_STRING";
    private static final String SAVED_WARNING_DIALOG_TITLE_STRING = "SAVED_WARNING_DIALOG_TITLE_STRING";

    private static final String SAVED_INFO_DIALOG_STRING = "SAVED_INFO_DIALOG_STRING";
    private static final String SAVED_INFO_DIALOG_TITLE_STRING = "SAVED_INFO_DIALOG_TITLE_STRING";

    private static final String SAVED_NOTIFY_DIALOG_STRING = "SAVED_NOTIFY_DIALOG_STRING";
    private static final String SAVED_NOTIFY_DIALOG_TITLE_STRING = "SAVED_NOTIFY_DIALOG_TITLE_STRING";

    private static final String SAVED_FATAL_DIALOG_STRING = "SAVED_FATAL_DIALOG_STRING";
    private static final String SAVED_FATAL_DIALOG_TITLE_STRING = "SAVED_FATAL_DIALOG_TITLE_STRING";

    private static final String SAVED_EXIT_QUESTION_DIALOG_STRING = "SAVED_EXIT_QUESTION_DIALOG_STRING";
    private static final String SAVED_EXIT_QUESTION_DIALOG_TITLE_STRING = "SAVED_EXIT_QUESTION_DIALOG_TITLE_STRING";


    //-----------------------------------------------------------------------//

     @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // All twelve texts are saved whether or not their dialog is showing, so a dialog the
        // platform brings back after recreation gets its text again through onCreate and
        // onPrepareDialog.
        savedInstanceState.putString(SAVED_ERROR_DIALOG_STRING, mErrorDialogString);
        savedInstanceState.putString(SAVED_WARNING_DIALOG_STRING, mWarningDialogString);
        savedInstanceState.putString(SAVED_INFO_DIALOG_STRING, mInfoDialogString);
        savedInstanceState.putString(SAVED_NOTIFY_DIALOG_STRING, mNotifyDialogString);
        savedInstanceState.putString(SAVED_FATAL_DIALOG_STRING, mFatalDialogString);
        savedInstanceState.putString(SAVED_EXIT_QUESTION_DIALOG_STRING, mExitQuestionDialogString);

        savedInstanceState.putString(SAVED_ERROR_DIALOG_TITLE_STRING, mErrorDialogTitleString);
        savedInstanceState.putString(SAVED_WARNING_DIALOG_TITLE_STRING, mWarningDialogTitleString);
        savedInstanceState.putString(SAVED_INFO_DIALOG_TITLE_STRING, mInfoDialogTitleString);
        savedInstanceState.putString(SAVED_NOTIFY_DIALOG_TITLE_STRING, mNotifyDialogTitleString);
        savedInstanceState.putString(SAVED_FATAL_DIALOG_TITLE_STRING, mFatalDialogTitleString);
        savedInstanceState.putString(SAVED_EXIT_QUESTION_DIALOG_TITLE_STRING, mExitQuestionDialogTitleString);


        // The spinner is not a managed dialog, so its flag and text are saved here by hand and
        // onCreate shows it again.
        savedInstanceState.putBoolean(SHOWING_SPINNER, mShowingSpinner);
        savedInstanceState.putString(WAIT_DIALOG_TEXT, mWaitingText);
        super.onSaveInstanceState(savedInstanceState);
    }

    //-----------------------------------------------------------------------//
    @Override
    protected void removeDialogSafe(int id){
        // Any exception from removeDialog is logged and swallowed, so callers can remove an id
        // without knowing whether that dialog was ever created.
        try{ removeDialog(id); } catch ( Exception e ) { Dbg.e("No dialog to remove "+e.getMessage()); }
    }
    //-----------------------------------------------------------------------//
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog=null;

        switch (id) {
            case DIALOG_NOTIFY:
                // The builder's message and title are replaced by onPrepareDialog before each
                // display, so only the buttons, icon and cancelable flag set here last.
                dialog=
                    new AlertDialog.Builder(this)
                        .setMessage("stub")
                        .setTitle("stub")
                        .setCancelable(true)
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The button callback only logs; AlertDialog buttons close the
                                // dialog by themselves.
                                Dbg.d("Dialog dismissed");
                            }})
                        .setIcon(android.R.drawable.ic_dialog_email).create();
                break;

            case DIALOG_ERROR:
                dialog=
                    new AlertDialog.Builder(this)
                    .setMessage("stub")
                    .setTitle("stub")
                    .setCancelable(true)
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Dbg.d("Dialog dismissed");
                        }})
                    .setIcon(android.R.drawable.ic_dialog_alert).create();
                break;

            case DIALOG_WARNING:
                dialog=
                    new AlertDialog.Builder(this)
                    .setMessage("stub")
                    .setTitle("stub")
                    .setCancelable(true)
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Dbg.d("Dialog dismissed");
                        }})
                    .setIcon(android.R.drawable.ic_dialog_info).create();
                break;

            case DIALOG_INFO:
                dialog=
                    new AlertDialog.Builder(this)
                    .setMessage("stub")
                    .setTitle("stub")
                    .setCancelable(true)
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Dbg.d("Dialog dismissed");
                        }})
                    .setIcon(android.R.drawable.ic_dialog_map).create();
                break;

            case DIALOG_FATAL:
                dialog=
                    new AlertDialog.Builder(this)
                    .setMessage("stub")
                    .setTitle("stub")
                    .setCancelable(true)
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Dbg.d("Dialog dismissed");
                            // Pressing OK on the fatal dialog ends this activity, while cancelling
                            // it with back only closes the dialog, since it is cancelable and has
                            // no cancel listener.
                            finish();
                        }})
                    .setIcon(android.R.drawable.ic_dialog_alert).create();
                break;

            case DIALOG_SHOULD_EXIT:
                // This fixed message and title are also replaced in onPrepareDialog by the stored
                // exit-question texts.
                dialog=
                    new AlertDialog.Builder(this)
                        .setMessage("Czy chcesz wyjść z aplikacji ?")
                        .setTitle(getString(R.string.dialog_common_info_title) )
                        .setCancelable(true)
                        .setPositiveButton("Tak", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The positive button finishes this activity, and the negative one
                                // just closes the dialog.
                                finish();
                            }
                        })
                        .setNegativeButton("Nie", new DialogInterface.OnClickListener() {
                            public void onClick( DialogInterface di, int whichButton) {
                                di.dismiss();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_email).create();
                break;

            default:
                // Ids other than the six above are built by the platform's default creation.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }
    //-----------------------------------------------------------------------//
    //                                                                       //
    //  WAITING SPINNER                                                      //
    //                                                                       //
    //-----------------------------------------------------------------------//

    private static final String SHOWING_SPINNER = "showing_spinner";
    private static final String WAIT_DIALOG_TEXT = "wait_dlg_text";

    /**
     * Holds the ProgressDialog currently on screen, or null when there is none; it is not a
     * managed dialog, so this class has to dismiss it itself.
     */
    private Dialog progress;

    //-----------------------------------------------------------------------//

    private boolean mShowingSpinner;
    /**
     * Holds the text of the current or last spinner, kept so the spinner can be shown again with
     * the same text after recreation.
     */
    private String mWaitingText;

    //-----------------------------------------------------------------------//
    @Override
    protected boolean isShowingWaiting() { return mShowingSpinner; }

    //-----------------------------------------------------------------------//
    @Override
    protected void showWaitingDialog(String msg) {

        // Any spinner already shown is dismissed first, so only one ProgressDialog is tracked at a
        // time; removing also clears the flag, which is then set again.
        removeWaitingDialog();

        mShowingSpinner = true;

        mWaitingText = msg;
        // The progress dialog has an empty title and shows only the message.
        progress = ProgressDialog.show(this, "", mWaitingText, false);

    }

    //-----------------------------------------------------------------------//
    @Override
    protected void removeWaitingDialog(){
         // Remove the spinner if One is on display...
        mShowingSpinner = false;
        super.removeWaitingDialog();

        // With no spinner shown, progress is null and nothing is dismissed, so this method can be
        // called any number of times.
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }

    }
    //-----------------------------------------------------------------------//

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a fresh start the bundle is null, and every dialog text stays null until its show
        // method is called.
        if(savedInstanceState != null)
         {
             mShowingSpinner = savedInstanceState.getBoolean(SHOWING_SPINNER);
             mWaitingText = savedInstanceState.getString(WAIT_DIALOG_TEXT);

             mErrorDialogString = savedInstanceState.getString(SAVED_ERROR_DIALOG_STRING);
             mWarningDialogString = savedInstanceState.getString(SAVED_WARNING_DIALOG_STRING);
             mInfoDialogString = savedInstanceState.getString(SAVED_INFO_DIALOG_STRING);
             mNotifyDialogString = savedInstanceState.getString(SAVED_NOTIFY_DIALOG_STRING);
             mFatalDialogString = savedInstanceState.getString(SAVED_FATAL_DIALOG_STRING);
             mExitQuestionDialogString = savedInstanceState.getString(SAVED_EXIT_QUESTION_DIALOG_STRING);

             mErrorDialogTitleString = savedInstanceState.getString(SAVED_ERROR_DIALOG_TITLE_STRING);
             mWarningDialogTitleString = savedInstanceState.getString(SAVED_WARNING_DIALOG_TITLE_STRING);
             mInfoDialogTitleString = savedInstanceState.getString(SAVED_INFO_DIALOG_TITLE_STRING);
             mNotifyDialogTitleString = savedInstanceState.getString(SAVED_NOTIFY_DIALOG_TITLE_STRING);
             mFatalDialogTitleString = savedInstanceState.getString(SAVED_FATAL_DIALOG_TITLE_STRING);
             mExitQuestionDialogTitleString = savedInstanceState.getString(SAVED_EXIT_QUESTION_DIALOG_TITLE_STRING);
         }

         // If a spinner was up when state was saved, it is shown again with its saved text, and
         // showWaitingDialog sets the flag back to true.
         if(isShowingWaiting()){
             showWaitingDialog(mWaitingText);
         }
    }

    //-----------------------------------------------------------------------//
    @Override
    protected void onDestroy() {
        // The spinner's window goes with the activity; the flag saved before this shows it again
        // after a restart.
        removeWaitingDialog();
        super.onDestroy();
    }

}
