package com.syrafen.common;

import com.syrafen.spboard.Dbg;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.syrafen.inspect.ExceptionHandler;
import com.syrafen.spboard.App;
import com.syrafen.spboard.demo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EnvyActivity extends Activity {

    private static final int DIALOG_NOTIFY = 991001;
    private static final int DIALOG_ERROR = 991002;
    private static final int DIALOG_WARNING = 991003;
    private static final int DIALOG_INFO = 991004;
    private static final int DIALOG_FATAL = 991005;
    private static final int DIALOG_SHOULD_EXIT = 991006;
    private static final int DIALOG_SHOULD_AU = 991007;
    private IntentFilter intentFilter = new IntentFilter();
    private BroadcastReceiver broadcastReceiver = new MmBroadcastReceiver();
    private HashMap<String, IMmCall> actionsMap = new HashMap<String, IMmCall>();
    private HashMap<String, IMmCall> foregroundActionsMap = new HashMap<String, IMmCall>();
    private static final String SAVED_ERROR_DIALOG_STRING = "SAVED_ERROR_DIALOG_STRING";
    private static final String SAVED_WARNING_DIALOG_STRING = "SAVED_WARNING_DIALOG_STRING";
    private static final String SAVED_INFO_DIALOG_STRING = "SAVED_INFO_DIALOG_STRING";
    private static final String SAVED_NOTIFY_DIALOG_STRING = "SAVED_NOTIFY_DIALOG_STRING";
    private static final String SAVED_FATAL_DIALOG_STRING = "SAVED_FATAL_DIALOG_STRING";
    private static final String SAVED_EXIT_QUESTION_DIALOG_STRING = "SAVED_EXIT_QUESTION_DIALOG_STRING";
    private static final String SAVED_ERROR_DIALOG_TITLE_STRING = "SAVED_ERROR_DIALOG_TITLE_STRING";
    private static final String SAVED_WARNING_DIALOG_TITLE_STRING = "SAVED_WARNING_DIALOG_TITLE_STRING";
    private static final String SAVED_INFO_DIALOG_TITLE_STRING = "SAVED_INFO_DIALOG_TITLE_STRING";
    private static final String SAVED_NOTIFY_DIALOG_TITLE_STRING = "SAVED_NOTIFY_DIALOG_TITLE_STRING";
    private static final String SAVED_FATAL_DIALOG_TITLE_STRING = "SAVED_FATAL_DIALOG_TITLE_STRING";
    private static final String SAVED_EXIT_QUESTION_DIALOG_TITLE_STRING = "SAVED_EXIT_QUESTION_DIALOG_TITLE_STRING";
    private String mErrorDialogString;
    private String mWarningDialogString;
    private String mInfoDialogString;
    private String mNotifyDialogString;
    private String mErrorDialogTitleString;
    private String mWarningDialogTitleString;
    private String mInfoDialogTitleString;
    private String mNotifyDialogTitleString;
    private String mFatalDialogString;
    private String mFatalDialogTitleString;
    private String mExitQuestionDialogString;
    private String mExitQuestionDialogTitleString;
    private Dialog progress;
    private boolean mShowingSpinner;
    private static final String SHOWING_SPINNER = "showing_spinner";
    private static final String WAIT_DIALOG_TEXT = "wait_dlg_text";
    private String mWaitingText;
    private boolean mShowingProgress;
    private static final String SHOWING_PROGRESS = "showing_progress";
    private String mProgressText;
    private static final String PROGRESS_DIALOG_TEXT = "progress_dlg_text";
    private ProgressDialog horizontalProgress;
    
    protected void startLauncherChooser() {
		
	    Intent selector = new Intent(Intent.ACTION_MAIN);
	    selector.addCategory(Intent.CATEGORY_HOME);
	    selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(Intent.createChooser(selector,""));
	    
    }

    protected boolean isMyLauncherDefault() 
    {

        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);

        List<IntentFilter> filters = new ArrayList<IntentFilter>();
        filters.add(filter);
        
        String myPackageName = getPackageName();
        List<ComponentName> activities = new ArrayList<ComponentName>();
        PackageManager packageManager = (PackageManager) getPackageManager();

        // You can use name of your package here as third argument
        packageManager.getPreferredActivities(filters, activities, null);

        for (ComponentName activity : activities) 
        {
            if (myPackageName.equals(activity.getPackageName())) 
            {
                return true;
            }
        }
        return false;
    }
    
    protected boolean isSuperuser() {
    	String imei = ((App)getApplication()).getImei();
    	Dbg.d("su "+imei);
    	if(imei==null || imei.length()==0) return false;
    	if(imei.equals("000000000000001")) return true;
    	if(imei.equals("000000000000002")) return true;
    	if(imei.equals("000000000000003")) return true;
    	return false;
    }
	
    @Override
    protected void onDestroy() {
	actionsMap.clear();
	foregroundActionsMap.clear();
	this.unregisterReceiver(broadcastReceiver);
	if (progress != null) {
	    progress.dismiss();
	    progress = null;
	}
	if (horizontalProgress != null) {
	    horizontalProgress.dismiss();
	    horizontalProgress = null;
	}
	super.onDestroy();
    }

    protected void addActionFilter(String action) {
	intentFilter.addAction(action);
    }

    protected void addAction(Class<? extends BroadcastMessage> mmType,
	    IMmCall callback) {
	String action = mmType.toString();
	Dbg.d("Add action filter " + action);
	intentFilter.addAction(action);
	actionsMap.put(action, callback);
    }

    protected void addForegroundAction(Class<? extends BroadcastMessage> mmType,
	    IMmCall callback) {
	String action = mmType.toString();
	Dbg.d("Add foreground action filter " + action);
	intentFilter.addAction(action);
	foregroundActionsMap.put(action, callback);
    }

    protected void onRegisterActions() {
	Dbg.i("Base onRegisterActions called");
	addAction(MediaStatus.class, new IMmCall() {

	    public void invoke(Intent intent) {
		MediaStatus status = new MediaStatus(EnvyActivity.this, intent);
		if (status.STATUS.get() == 0) {
		    finish();
		}
	    }
	});
	addForegroundAction(AUStatus.class, new IMmCall() {

		public void invoke(Intent intent) {
			AUStatus res = new AUStatus(EnvyActivity.this, intent);
			switch(res.STATUS.get()) {
			
				// download failed
				case -7:
					removeWaitingDialog();
					showInfoDialog("Nie udało się pobrać aktualizacji. Spróbuj ponownie później.");
					break;
			
				// checking for updates
				case -6: 
					showWaitingDialog("Szukam aktualizacji...");
					break;
			
				// no update available
				case -4:
					removeWaitingDialog();
					if(res.ERROR.has()) showInfoDialog(res.ERROR.get());
					else showInfoDialog("Brak nowych aktualizacji.");
					break;
					
				// update available
				case -3:
					removeWaitingDialog();
					showDialog(DIALOG_SHOULD_AU);
					break;
			
				// download started
				case -2:
					removeWaitingDialog();
					showProgressDialog("Pobieranie aktualizacji...");
					break;	
					
				// download finished
				case -1:
					removeWaitingDialog();
					app().installUpdate();
					break;	
					
				default:
					// any other value is the download progress
					int progress = res.STATUS.get();
					updateProgressDialog(progress);
				
			}
		}
	});
	addAction(AUStatus.class, new IMmCall() {

		public void invoke(Intent intent) {
			AUStatus res = new AUStatus(EnvyActivity.this, intent);
			switch(res.STATUS.get()) {
			
				case -7:
					removeWaitingDialog();
					break;
			
				case -4:
					removeWaitingDialog();
					break;
			
				case -2:
					removeWaitingDialog();
					break;	
					
				case -1:
					removeWaitingDialog();
					break;	
					
				default:
				
			}
		}
	});
    }

    protected void updateProgressDialog(int progressValue) {
        if (horizontalProgress != null) {
          horizontalProgress.setProgress(progressValue);
        }
    }

    protected void showProgressDialog(String msg) {
    	removeWaitingDialog();
    	mShowingProgress = true;
    	mProgressText = msg;
        horizontalProgress=new ProgressDialog(this);
        horizontalProgress.setMessage(mProgressText);
        horizontalProgress.setIndeterminate(false);
        horizontalProgress.setMax(100);
        horizontalProgress.setCancelable(false);
        horizontalProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        horizontalProgress.show();
    }

    protected App app() {
	return (App) this.getApplication();
    }
    
    protected int getOrientation() {
    	return isPortrait()? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }
    
    protected boolean isPortrait() {
    	return getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT;
    }

    protected void showToast(String message) {
	Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
	toast.show();
    }

    protected void showToast(int messageId) {
	Toast toast = Toast
		.makeText(this, getString(messageId), Toast.LENGTH_SHORT);
	toast.show();
    }

    protected void showToastLong(String message) {
	Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
	toast.show();
    }

    protected void showToastLong(int messageId) {
	Toast toast = Toast.makeText(this, getString(messageId),
		Toast.LENGTH_LONG);
	toast.show();
    }

    protected void show(Class<?> to_open) {
	Intent intent = new Intent(this, to_open);
	this.startActivity(intent);
    }

    protected void showNotifyDialog(String message) {
	showNotifyDialog(null, message);
    }

    protected void showNotifyDialog(String title, String message) {
	mNotifyDialogString = message;
	if (title != null) {
	    mNotifyDialogTitleString = title;
	} else {
	    mNotifyDialogTitleString = getString(R.string.dialog_common_notify_title);
	}
	this.showDialog(DIALOG_NOTIFY);
    }

    protected void showExitQuestionDialog(String message) {
	showExitQuestionDialog(null, message);
    }

    protected void showExitQuestionDialog(String title, String message) {
	mExitQuestionDialogString = message;
	if (title != null) {
	    mExitQuestionDialogTitleString = title;
	} else {
	    mExitQuestionDialogTitleString = getString(R.string.dialog_common_notify_title);
	}
	this.showDialog(DIALOG_SHOULD_EXIT);
    }

    protected void showErrorDialog(String message) {
	showErrorDialog(null, message);
    }

    protected void showErrorDialog(String title, String message) {
	mErrorDialogString = message;
	if (title != null) {
	    mErrorDialogTitleString = title;
	} else {
	    mErrorDialogTitleString = getString(R.string.dialog_common_error_title);
	}
	this.showDialog(DIALOG_ERROR);
    }

    protected void showFatalDialog(String message) {
	mFatalDialogString = message;
	mFatalDialogTitleString = getString(R.string.dialog_common_error_title);
	this.showDialog(DIALOG_FATAL);
    }

    protected void showWarningDialog(String message) {
	showWarningDialog(null, message);
    }

    protected void showWarningDialog(String title, String message) {
	mWarningDialogString = message;
	if (title != null) {
	    mWarningDialogTitleString = title;
	} else {
	    mWarningDialogTitleString = getString(R.string.dialog_common_warning_title);
	}
	this.showDialog(DIALOG_WARNING);
    }

    protected void showInfoDialog(String message) {
	showInfoDialog(null, message);
    }

    protected void showInfoDialog(String title, String message) {
	mInfoDialogString = message;
	if (title != null) {
	    mInfoDialogTitleString = title;
	} else {
	    mInfoDialogTitleString = getString(R.string.dialog_common_info_title);
	}
	this.showDialog(DIALOG_INFO);
    }

  protected void removeDialogSafe(int id) {
      try
      {
          removeDialog(id);
      }
      catch(Exception e)
      {
          Dbg.e("No dialog to remove "+e.getMessage());
      }
  }

 @Override 
  protected void onPrepareDialog(int id, Dialog dialog)
   {
       super.onPrepareDialog(id, dialog);
       AlertDialog ad=(AlertDialog)dialog;
       switch(id) {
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
           case DIALOG_NOTIFY:
               ad.setMessage(mNotifyDialogString);
               ad.setTitle(mNotifyDialogTitleString);
               break;
           case DIALOG_FATAL:
               ad.setMessage(mFatalDialogString);
               ad.setTitle(mFatalDialogTitleString);
               break;
           case DIALOG_SHOULD_EXIT:
               ad.setMessage(mExitQuestionDialogString);
               ad.setTitle(mExitQuestionDialogTitleString);
               break;
       }       
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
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
	   savedInstanceState.putBoolean(SHOWING_SPINNER, mShowingSpinner);
	   savedInstanceState.putString(WAIT_DIALOG_TEXT, mWaitingText);
	   savedInstanceState.putBoolean(SHOWING_PROGRESS, mShowingProgress);
	   savedInstanceState.putString(PROGRESS_DIALOG_TEXT, mProgressText);
	   super.onSaveInstanceState(savedInstanceState);
   }
   
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog=null;
    switch (id) {
    case DIALOG_ERROR:
	dialog = new AlertDialog.Builder(this)
		.setMessage("stub")
		.setTitle("stub")
		.setCancelable(true)
		.setNeutralButton(android.R.string.ok,
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,
				    int whichButton) {				    	
				Dbg.d("Dialog dismissed");
			    }
			}).setIcon(android.R.drawable.ic_dialog_alert).create();
	break;
    case DIALOG_WARNING:
	dialog = new AlertDialog.Builder(this)
		.setMessage("stub")
		.setTitle("stub")
		.setCancelable(true)
		.setNeutralButton(android.R.string.ok,
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,
				    int whichButton) {
				Dbg.d("Dialog dismissed");
			    }
			}).setIcon(android.R.drawable.ic_dialog_info).create();
	break;
    case DIALOG_INFO:
	dialog = new AlertDialog.Builder(this)
		.setMessage("stub")
		.setTitle("stub")
		.setCancelable(true)
		.setNeutralButton(android.R.string.ok,
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,
				    int whichButton) {
				Dbg.d("Dialog dismissed");
			    }
			}).setIcon(android.R.drawable.ic_dialog_map).create();
	break;
    case DIALOG_SHOULD_EXIT:
	dialog = new AlertDialog.Builder(this)
		.setMessage("Czy chcesz wyjść z aplikacji ?")
		.setTitle(getString(R.string.dialog_common_info_title))
		.setCancelable(true)
		.setPositiveButton("Tak",
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,
				    int whichButton) {
				finish();
				System.exit(0);
			    }
			})
		.setNegativeButton("Nie",
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface di, int arg1) {
				di.dismiss();
			    }				
			}).setIcon(android.R.drawable.ic_dialog_email).create();
	break;
    case DIALOG_SHOULD_AU:
	dialog = new AlertDialog.Builder(this)
		.setMessage("Czy chcesz zaktualizować aplikację teraz?")
		.setTitle("Nowa wersja...")
		.setCancelable(true)
		.setPositiveButton("Tak",
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface di,
				    int whichButton) {
				di.dismiss();
				app().downloadUpdate();
			    }
			})
		.setNegativeButton("Nie",
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface di, int arg1) {
				di.dismiss();
			    }				
			}).setIcon(android.R.drawable.ic_dialog_email).create();
	break;
    case DIALOG_NOTIFY:
	dialog = new AlertDialog.Builder(this)
		.setMessage("stub")
		.setTitle("stub")
		.setCancelable(true)
		.setNeutralButton(android.R.string.ok,
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,
				    int whichButton) {
				Dbg.d("Dialog dismissed");
			    }
			}).setIcon(android.R.drawable.ic_dialog_email).create();
	break;
    case DIALOG_FATAL:
	dialog = new AlertDialog.Builder(this)
		.setMessage("stub")
		.setTitle("stub")
		.setCancelable(true)
		.setNeutralButton(android.R.string.ok,
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,
				    int whichButton) {
				Dbg.d("Dialog dismissed");
				finish();
			    }
			}).setIcon(android.R.drawable.ic_dialog_alert).create();
	break;
    default:
	    dialog = super.onCreateDialog(id);
	break;
   }
   return dialog;
  }

  protected boolean isShowingWaiting() {
      return mShowingSpinner;
  }
  
  protected boolean isShowingProgress() {
      return mShowingProgress;
  }

  protected void showWaitingDialog(String msg) {
      removeWaitingDialog();
      mShowingSpinner = true;
      mWaitingText = msg;
      progress = ProgressDialog.show(this, "", mWaitingText,
              false);
  }

  protected void removeWaitingDialog() {
      mShowingSpinner = false;
      mShowingProgress = false;
      if (progress != null) {
          progress.dismiss();
          progress = null;
      }
      if(horizontalProgress!=null) {
          horizontalProgress.dismiss();
          horizontalProgress = null;
      }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
  
      onRegisterActions();
  
      intentFilter.addCategory(BroadcastMessage.CATEGORY);
  
      // the app's own messages: no other app may send them
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
    	  registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
      else
    	  registerReceiver(broadcastReceiver, intentFilter);
      if (savedInstanceState != null) {
    	  mShowingSpinner = savedInstanceState.getBoolean(SHOWING_SPINNER);
    	  mWaitingText = savedInstanceState.getString(WAIT_DIALOG_TEXT);
    	  mShowingProgress = savedInstanceState.getBoolean(SHOWING_PROGRESS);
    	  mProgressText = savedInstanceState.getString(PROGRESS_DIALOG_TEXT);
    	  mErrorDialogString = savedInstanceState
    	  .getString(SAVED_ERROR_DIALOG_STRING);
    	  mWarningDialogString = savedInstanceState
    	  .getString(SAVED_WARNING_DIALOG_STRING);
    	  mInfoDialogString = savedInstanceState
    	  .getString(SAVED_INFO_DIALOG_STRING);
    	  mNotifyDialogString = savedInstanceState
    	  .getString(SAVED_NOTIFY_DIALOG_STRING);
    	  mFatalDialogString = savedInstanceState
    	  .getString(SAVED_FATAL_DIALOG_STRING);
    	  mExitQuestionDialogString = savedInstanceState
    	  .getString(SAVED_EXIT_QUESTION_DIALOG_STRING);
    	  mErrorDialogTitleString = savedInstanceState
    	  .getString(SAVED_ERROR_DIALOG_TITLE_STRING);
    	  mWarningDialogTitleString = savedInstanceState
    	  .getString(SAVED_WARNING_DIALOG_TITLE_STRING);
    	  mInfoDialogTitleString = savedInstanceState
    	  .getString(SAVED_INFO_DIALOG_TITLE_STRING);
    	  mNotifyDialogTitleString = savedInstanceState
    	  .getString(SAVED_NOTIFY_DIALOG_TITLE_STRING);
    	  mFatalDialogTitleString = savedInstanceState
    	  .getString(SAVED_FATAL_DIALOG_TITLE_STRING);
    	  mExitQuestionDialogTitleString = savedInstanceState
    	  .getString(SAVED_EXIT_QUESTION_DIALOG_TITLE_STRING);
      }
      if (isShowingWaiting()) {
    	  showWaitingDialog(mWaitingText);
      }
      if (isShowingProgress()) {
    	  showProgressDialog(mProgressText);
      }
  }
  
  private boolean isForeground;

  @Override
  protected void onPause() {
	  isForeground = false;
	  super.onPause();
	  	  
  }

  @Override
  protected void onResume() {
	  isForeground = true;
	  super.onResume();
	 
  }

private class MmBroadcastReceiver extends BroadcastReceiver {
    
	public void onReceive(Context context, Intent intent) {
	    if (isForeground && foregroundActionsMap.containsKey(intent.getAction())) {
            try {
            	foregroundActionsMap.get(intent.getAction()).invoke(intent);
            } catch (Exception e) {
            	ExceptionHandler.incident(e);
            }	    	
	    } else if (actionsMap.containsKey(intent.getAction())) {
        	try {
        		actionsMap.get(intent.getAction()).invoke(intent);
        	} catch (Exception e) {
        		ExceptionHandler.incident(e);
        	}
        } else {
            Dbg.w("Action \"" + intent.getAction() + "\" is unsupported");
	    }
	    
	}
}

}
