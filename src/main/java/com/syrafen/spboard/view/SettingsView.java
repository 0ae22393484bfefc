/*
 * Shows the app's stored settings for viewing and editing. onCreate reads each value from the
 * shared AppSettings instance into radio buttons, checkboxes, spinners, seek bars and size views.
 * onPause calls save, which reads every widget back and writes it to the same instance. Colors and
 * PINs are chosen in separate activities started for a result, and onActivityResult routes each
 * reply by its request code. Picked colors stay in fields until save, while PIN changes are
 * written to the settings at once. Moving the volume bar sets the music stream volume as it moves.
 */
package com.syrafen.spboard.view;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrafen.inspect.ExceptionHandler;
import com.syrafen.spboard.App;
import com.syrafen.spboard.AppSettings;
import com.syrafen.spboard.Dbg;
import com.syrafen.spboard.demo.R;
import com.syrafen.spboard.view.common.FontSizeView;

import java.util.ArrayList;

/**
 * Messages are shown through showErrorDialog and showToast, which are not defined in this class.
 */
public class SettingsView extends TmfActivity {

  /**
   * Request codes passed to startActivityForResult. onActivityResult tells replies apart only by
   * these codes, so all seven must stay distinct.
   */
  private static final int RCODE_SET_PIN_FOR_SETTINGS = 7;
  private static final int RCODE_RESET_PIN_FOR_SETTINGS = 9;
  private static final int RCODE_SET_PIN_FOR_EDIT = 6;
  private static final int RCODE_RESET_PIN_FOR_EDIT = 8;

  /**
   * The three color pickers all start the same ColorSelect activity and differ only in the request
   * code.
   */
  private static final int RCODE_FONT = 3;
  private static final int RCODE_BKG = 5;
  private static final int RCODE_APP_BKG = 10;
  private FontSizeView mDialogFont;
  private ImageButton mDialogFontColor;
  /**
   * Holds the dialog font color from load or from a picker reply until save writes it. The preview
   * layout is kept showing the same value.
   */
  private int mDialogFontColorData;
  private LinearLayout mDialogFontColorPrev;
  
  private ImageButton mAppBkgColor;
  /**
   * Loaded and saved even though its section is hidden in onCreate, so the stored app background
   * color is written back unchanged.
   */
  private int mAppBkgColorData;
  private LinearLayout mAppBkgColorPrev;
  
  private ImageButton mDialogBkgColor;
  private int mDialogBkgColorData;
  private LinearLayout mDialogBkgColorPrev;
  
  /**
   * Each group maps to a display type: both is 1, symbols is 2 and texts is 3.
   */
  private RadioButton mDialTypeBoth, mDialTypeSymb, mDialTypeTexts;
  private RadioButton mBoardTypeBoth, mBoardTypeSymb, mBoardTypeTexts;
  private FontSizeView mBoardFont;
  private FontSizeView mBoardColsVert;
  private FontSizeView mBoardColsHor;

  private CheckBox backVisible;
  private CheckBox keyboardVisible;

  private Spinner symbolTouchSound;
  private CheckBox symbolTouchVibr;
  private Spinner delay;
  private SeekBar volBar;
  private SeekBar spaceBar;
  private CheckBox pinForSettings;
  private CheckBox pinForEdit;

  private CheckBox autoReports;

  /**
   * Dialog size options in percent. The 300 and 400 buttons and their labels are hidden in
   * onCreate, but a stored 300 or 400 still checks them and save writes it back.
   */
  private RadioButton mDialMul100;
  private RadioButton mDialMul150;
  private RadioButton mDialMul200;
  private RadioButton mDialMul300;
  private RadioButton mDialMul400;
  private View mDialMul300Text;
  private View mDialMul400Text;

  private RadioButton mBackspaceMul100;
  private RadioButton mBackspaceMul150;
  private RadioButton mBackspaceMul200;
  private RadioButton mBackspaceMul300;
  private View mBackspaceMul300Text;
  private RadioButton mBackspaceMul400;
  private View mBackspaceMul400Text;

  private App app;

  private AppSettings conf;

  private RadioButton keyboardMul100;

  private RadioButton keyboardMul150;

  private RadioButton keyboardMul200;
  private RadioButton boardTextAbove;
  private RadioButton boardTextBelow;

  /**
   * Resyncs both PIN boxes with the stored PINs each time the screen comes back, for example after
   * the PIN pad closes. Android delivers onActivityResult before onResume, so this sync already
   * sees any PIN the result changed.
   */
  @Override
  protected void onResume() {
    updatePinForSettings();
    updatePinForEdit();
    super.onResume();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.settings);

    conf = AppSettings.getInstance();
    app = (App)getApplication();

    mDialTypeBoth = (RadioButton)findViewById(R.id.DialogBoxBoth);
    mDialTypeSymb = (RadioButton)findViewById(R.id.DialogBoxSymbols);
    mDialTypeTexts = (RadioButton)findViewById(R.id.DialogBoxTexts);

    // Stored 2 checks symbols and 3 checks texts. Any other value, such as 0 or 5, falls to both,
    // which save then writes back as 1.
    switch(conf.getDialogDispType()) {
      case 2:
        mDialTypeSymb.setChecked(true);
        break;
      case 3:
        mDialTypeTexts.setChecked(true);
        break;
      default:
        mDialTypeBoth.setChecked(true);
        break;
    }

    mDialogFont = (FontSizeView)findViewById(R.id.DialogBoxFontSize);
    mDialogFont.setSize(conf.getDialogFontSize());
    mDialogFontColor = (ImageButton)findViewById(R.id.DialogBoxFontColor);
    mDialogFontColor.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        pickDialogFontColor();
      }
    });
    mDialogFontColorPrev = (LinearLayout)findViewById(R.id.DialogBoxFontColorPreview);
    mDialogFontColorData = conf.getDialogFontColor();
    mDialogFontColorPrev.setBackgroundColor(mDialogFontColorData);

    {
      // The app background color section is hidden, but its widgets below are still set up.
      findViewById(R.id.AppBackgroundColorSection).setVisibility(View.GONE);
    }

    mAppBkgColor = (ImageButton)findViewById(R.id.AppBackgroundColor);
    mAppBkgColor.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        pickAppBkgColor();
      }
    });
    mAppBkgColorPrev = (LinearLayout)findViewById(R.id.AppBackgroundColorPreview);
    mAppBkgColorData = conf.getAppBkgColor();
    mAppBkgColorPrev.setBackgroundColor(mAppBkgColorData);
    
    mDialogBkgColor = (ImageButton)findViewById(R.id.DialogBoxBkgColor);
    mDialogBkgColor.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        pickDialogBkgColor();
      }
    });
    mDialogBkgColorPrev = (LinearLayout)findViewById(R.id.DialogBoxBkgColorPreview);
    mDialogBkgColorData = conf.getDialogBkgColor();
    mDialogBkgColorPrev.setBackgroundColor(mDialogBkgColorData);
    
    mBoardTypeBoth = (RadioButton)findViewById(R.id.BoardBoth);
    mBoardTypeSymb = (RadioButton)findViewById(R.id.BoardSymbols);
    mBoardTypeTexts = (RadioButton)findViewById(R.id.BoardTexts);

    switch(conf.getBoardDispType()) {
      case 2:
        mBoardTypeSymb.setChecked(true);
        break;
      case 3:
        mBoardTypeTexts.setChecked(true);
        break;
      default:
        mBoardTypeBoth.setChecked(true);
        break;
    }

    mDialMul100 = (RadioButton)findViewById(R.id.DialogSize100);
    mDialMul150 = (RadioButton)findViewById(R.id.DialogSize150);
    mDialMul200 = (RadioButton)findViewById(R.id.DialogSize200);
    mDialMul300 = (RadioButton)findViewById(R.id.DialogSize300);
    mDialMul400 = (RadioButton)findViewById(R.id.DialogSize400);
    mDialMul300Text = findViewById(R.id.DialogSize300Text);
    mDialMul400Text = findViewById(R.id.DialogSize400Text);

    // Hidden here only. The switch below can still check them from a stored value.
    mDialMul300.setVisibility(View.GONE);
    mDialMul400.setVisibility(View.GONE);
    mDialMul300Text.setVisibility(View.GONE);
    mDialMul400Text.setVisibility(View.GONE);

    // An unlisted multiplier such as 125 checks 100, so the next save stores 100.
    switch(conf.getDialogMul()) {
      case 150:
        mDialMul150.setChecked(true);
        break;
      case 200:
        mDialMul200.setChecked(true);
        break;
      case 300:
        mDialMul300.setChecked(true);
        break;
      case 400:
        mDialMul400.setChecked(true);
        break;
      case 100:
      default:
        mDialMul100.setChecked(true);
        break;
    }

    mBackspaceMul100 = (RadioButton)findViewById(R.id.BackspaceSize100);
    mBackspaceMul150 = (RadioButton)findViewById(R.id.BackspaceSize150);
    mBackspaceMul200 = (RadioButton)findViewById(R.id.BackspaceSize200);
    mBackspaceMul300 = (RadioButton)findViewById(R.id.BackspaceSize300);
    mBackspaceMul400 = (RadioButton)findViewById(R.id.BackspaceSize400);
    mBackspaceMul300Text = findViewById(R.id.BackspaceSize300Text);
    mBackspaceMul400Text = findViewById(R.id.BackspaceSize400Text);

    mBackspaceMul300.setVisibility(View.GONE);
    mBackspaceMul400.setVisibility(View.GONE);
    mBackspaceMul300Text.setVisibility(View.GONE);
    mBackspaceMul400Text.setVisibility(View.GONE);

    // Same mapping as the dialog sizes: 300 and 400 can be checked while hidden, and any unlisted
    // value becomes 100.
    switch(conf.getBackspaceMul()) {
      case 150:
        mBackspaceMul150.setChecked(true);
        break;
      case 200:
        mBackspaceMul200.setChecked(true);
        break;
      case 300:
        mBackspaceMul300.setChecked(true);
        break;
      case 400:
        mBackspaceMul400.setChecked(true);
        break;
      case 100:
      default:
        mBackspaceMul100.setChecked(true);
        break;
    }

    keyboardMul100 = (RadioButton)findViewById(R.id.KeyboardSize100);
    keyboardMul150 = (RadioButton)findViewById(R.id.KeyboardSize150);
    keyboardMul200 = (RadioButton)findViewById(R.id.KeyboardSize200);

    // Only three keyboard sizes exist, so a stored 300 checks 100 and is saved as 100.
    switch(conf.getKeyboardMul()) {
      case 150:
        keyboardMul150.setChecked(true);
        break;
      case 200:
        keyboardMul200.setChecked(true);
        break;
      case 100:
      default:
        keyboardMul100.setChecked(true);
        break;
    }

    boardTextAbove = (RadioButton)findViewById(R.id.BoardTextAbove);
    boardTextBelow = (RadioButton)findViewById(R.id.BoardTextBelow);
    // Exactly one of the two buttons is checked. save stores only whether the above button is
    // checked.
    if(conf.getTextOnTop()) {
      boardTextAbove.setChecked(true);
    }
    else {
      boardTextBelow.setChecked(true);
    }

    mBoardFont = (FontSizeView)findViewById(R.id.BoardFontSize);
    mBoardFont.setSize(conf.getBoardFontSize());
    // The same size view is reused for column counts. save casts their sizes to int.
    mBoardColsVert = (FontSizeView)findViewById(R.id.BoardVerticalColumns);
    mBoardColsVert.setSize(conf.getBoardColsVert());
    mBoardColsHor = (FontSizeView)findViewById(R.id.BoardHorizontalColumns);
    mBoardColsHor.setSize(conf.getBoardColsHor());

    // The listener is attached before the sync. updatePinForEdit detaches it around setChecked, so
    // loading the stored state does not open the PIN pad.
    pinForEdit = (CheckBox)findViewById(R.id.SettPinForEdit);
    pinForEdit.setOnCheckedChangeListener(pinForEditListener);
    updatePinForEdit();

    // Same order as the edit PIN box, for the same reason.
    pinForSettings = (CheckBox)findViewById(R.id.SettPinForSett);
    pinForSettings.setOnCheckedChangeListener(pinForSettingsListener);
    updatePinForSettings();

    backVisible = (CheckBox)findViewById(R.id.SettBackVisible);
    backVisible.setChecked(conf.getBackVisibility());

    keyboardVisible = (CheckBox)findViewById(R.id.SettKeyboardVisible);
    keyboardVisible.setChecked(conf.getKeyboardVisibility());

    symbolTouchSound = (Spinner)findViewById(R.id.SettSymbolTouchSound);

    // The position in this list is what gets stored. Positions 0 and 1 are the two fixed entries,
    // and the numbered sounds start at 2. With three sounds, position 4 is the third, labelled
    // "Dźwięk 3".
    ArrayList<CharSequence> sounds = new ArrayList<CharSequence>();
    sounds.add("Brak");
    sounds.add("Wymów nazwę");
    for(int i = 0; i < app().SOUNDS.size(); i++) {
      sounds.add("Dźwięk " + (i + 1));
    }

    ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, sounds);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    symbolTouchSound.setAdapter(adapter);

    // The stored position must fall inside the list built above, whose size depends on the number
    // of sounds.
    symbolTouchSound.setSelection(conf.getSymbolTouchSound());

    // This listener is set after the box is filled from conf, so the initial setChecked does not
    // trigger it. Any later change by the user shows the message and unticks the box, with the
    // listener off so the unticking does not show the message again.
    keyboardVisible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        unavailable();
        buttonView.setOnCheckedChangeListener(null);
        buttonView.setChecked(false);
        buttonView.setOnCheckedChangeListener(this);
      }
    });

    symbolTouchVibr = (CheckBox)findViewById(R.id.SettSymbolTouchVibr);
    symbolTouchVibr.setChecked(conf.getSymbolTouchVibr());

    // Five fixed entries, stored by position 0 to 4. For example, position 2 is the one-second
    // entry.
    delay = (Spinner)findViewById(R.id.SettDelay);
    ArrayList<CharSequence> delays = new ArrayList<CharSequence>();
    delays.add("Brak");
    delays.add("0.5 sekundy");
    delays.add("1 sekunda");
    delays.add("1,5 sekundy");
    delays.add("2 sekundy");
    ArrayAdapter<CharSequence> delayAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, delays);
    delayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    delay.setAdapter(delayAdapter);
    delay.setSelection(conf.getDelay());

    volBar = (SeekBar)findViewById(R.id.SettVolBar);
    // Set before the change listener is attached, so loading the stored value does not change the
    // system volume.
    volBar.setProgress(conf.getInitVol());

    findViewById(R.id.SettVolTestButton).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        volumeTest();
      }
    });

    // Every progress change, not only a drag, calls setVolume. That call sets the stream volume
    // and stores the progress at once.
    volBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
      public void onStartTrackingTouch(SeekBar seekBar) {
      }
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        setVolume(progress);
      }
    });

    // The space section is hidden, but spaceBar is still loaded here and saved in save, so the
    // stored percent round-trips.
    findViewById(R.id.SettSpace).setVisibility(View.GONE);
    spaceBar = (SeekBar)findViewById(R.id.SettSpaceBar);
    spaceBar.setProgress(conf.getSpacePercent());

    {
      findViewById(R.id.SettDbgReset).setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
        }
      });
    }

    {
      // The box is loaded here and read back in save. The send button below sends pending reports
      // on demand.
      autoReports = (CheckBox)findViewById(R.id.SettRepoAuto);
      autoReports.setChecked(conf.getAutoReports());

      findViewById(R.id.SettRepoSend).setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          sendReports();
        }
      });
    }

    // The debug section and the start screen chooser are hidden, with no values read from them.
    View debug = findViewById(R.id.SettingsDebug);
    debug.setVisibility(View.GONE);

    {
      findViewById(R.id.ChooseStartScreen).setVisibility(View.GONE);
    }

    TextView version = (TextView)findViewById(R.id.SettingsVersion);
    version.setText("MÓWik Demo (Tomek) 1.2A r93  i2");
  }

  /**
   * Shows an error dialog with a fixed message. The keyboard visibility listener calls it on any
   * user change.
   */
  protected void unavailable() {
    showErrorDialog("Ta funkcja dostępna jest w pełnej wersji programu.");
  }

  /**
   * The count returned by ExceptionHandler.register picks the toast. Zero shows the no-reports
   * message, and any other count is shown in the sending message.
   */
  protected void sendReports() {
    int togo = ExceptionHandler.register(this, false);
    if(togo == 0) {
      showToast("Brak oczekujących raportów.");
    } else {
      showToast("Wysyłam raporty (" + togo + ")");
    }
  }

  /**
   * Scales bar progress to the stream's maximum and truncates. With max 15, progress 50 gives
   * 50/99 × 15 ≈ 7.57, which becomes 7, and progress 99 gives 15. The progress is stored right
   * away, not only in onPause.
   */
  protected void setVolume(int progress) {
    AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
    int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    // The float divisor keeps the fraction. Integer division of progress by 99 would give 0 for
    // anything below 99.
    int vol = (int)((progress / 99.f) * max);

    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
    Dbg.d("VOL => " + vol + ", max => " + max);
    conf.setInitVol(progress);
  }

  protected void volumeTest() {
    // Shows the stored progress plus one as a percent, so 49 shows "50%", then speaks a fixed
    // sentence through app.say.
    String volString = "głośność " + (conf.getInitVol() + 1) + "%";
    showToast(volString);
    app.say("Mam MÓWika i mogę mówić.");
  }

  /**
   * Opens the PIN pad with the current settings PIN as "oldpin". onActivityResult compares the
   * reply's "newpin" against the stored PIN before removing it.
   */
  protected void resetPinForSettings() {
    Intent i = new Intent(this, Pinpad.class);
    i.putExtra("label", "Wprowadź aktualny PIN dla ustawień");
    i.putExtra("oldpin", conf.getPinForSettings());
    startActivityForResult(i, RCODE_RESET_PIN_FOR_SETTINGS);
  }

  /**
   * Opens the PIN pad to choose a new settings PIN. The reply's "newpin" is stored as it is.
   */
  protected void setPinForSettings() {
    Intent i = new Intent(this, Pinpad.class);
    i.putExtra("label", "Wprowadź nowy PIN dla ustawień");
    i.putExtra("oldpin", conf.getPinForSettings());
    startActivityForResult(i, RCODE_SET_PIN_FOR_SETTINGS);
  }

  /**
   * Same flow as resetPinForSettings, but for the edit-mode PIN and its own request code.
   */
  private void resetPinForEdit() {
    Intent i = new Intent(this, Pinpad.class);
    i.putExtra("label", "Wprowadź aktualny PIN dla trybu edycji");
    i.putExtra("oldpin", conf.getPinForEdit());
    startActivityForResult(i, RCODE_RESET_PIN_FOR_EDIT);
  }

  /**
   * Same flow as setPinForSettings, but for the edit-mode PIN.
   */
  private void setPinForEdit() {
    Intent i = new Intent(this, Pinpad.class);
    i.putExtra("label", "Wprowadź nowy PIN dla trybu edycji");
    i.putExtra("oldpin", conf.getPinForEdit());
    startActivityForResult(i, RCODE_SET_PIN_FOR_EDIT);
  }

  /**
   * When the box is ticked, the user is asking for a new edit PIN. When it is unticked, the
   * current PIN must be entered before it is removed. The box is synced again right away, so it
   * shows the stored state until the Pinpad's result changes it.
   */
  CompoundButton.OnCheckedChangeListener pinForEditListener = new CompoundButton.OnCheckedChangeListener() {
    public void onCheckedChanged(CompoundButton buttonView, boolean pinset) {
      updatePinForEdit();
      if(pinset == true) {
        setPinForEdit();
      }
      else {
        resetPinForEdit();
      }
    }
  };

  /**
   * Works like pinForEditListener for the settings PIN. The box is put back to the stored state
   * first, then ticking asks for a new PIN and unticking asks for the current one.
   */
  CompoundButton.OnCheckedChangeListener pinForSettingsListener = new CompoundButton.OnCheckedChangeListener() {
    public void onCheckedChanged(CompoundButton buttonView, boolean pinset) {
      updatePinForSettings();
      if(pinset == true) {
        setPinForSettings();
      }
      else {
        resetPinForSettings();
      }
    }
  };

  /**
   * The listener is detached around setChecked so that syncing does not fire it and start another
   * PIN pad. The label switches between the remove and set texts to match.
   */
  private void updatePinForSettings() {
    if(conf.hasPinForSettings()) {
      pinForSettings.setOnCheckedChangeListener(null);
      pinForSettings.setChecked(true);
      pinForSettings.setOnCheckedChangeListener(pinForSettingsListener);
      pinForSettings.setText("Usuń PIN");
    }
    else {
      pinForSettings.setOnCheckedChangeListener(null);
      pinForSettings.setChecked(false);
      pinForSettings.setOnCheckedChangeListener(pinForSettingsListener);
      pinForSettings.setText("Ustaw PIN");
    }
  }

  /**
   * Same sync as updatePinForSettings, applied to the edit PIN box and its listener.
   */
  private void updatePinForEdit() {
    if(conf.hasPinForEdit()) {
      pinForEdit.setOnCheckedChangeListener(null);
      pinForEdit.setChecked(true);
      pinForEdit.setOnCheckedChangeListener(pinForEditListener);
      pinForEdit.setText("Usuń PIN");
    }
    else {
      pinForEdit.setOnCheckedChangeListener(null);
      pinForEdit.setChecked(false);
      pinForEdit.setOnCheckedChangeListener(pinForEditListener);
      pinForEdit.setText("Ustaw PIN");
    }
  }

  /**
   * All three pickers open ColorSelect. Only the request code decides which color the reply
   * updates.
   */
  protected void pickDialogFontColor() {
    startActivityForResult(new Intent(this, ColorSelect.class), RCODE_FONT);
  }

  protected void pickAppBkgColor() {
    startActivityForResult(new Intent(this, ColorSelect.class), RCODE_APP_BKG);
  }
  
  protected void pickDialogBkgColor() {
    startActivityForResult(new Intent(this, ColorSelect.class), RCODE_BKG);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only RESULT_OK replies are handled. On cancel nothing changes, and the PIN boxes already
    // show the stored state because their listeners resynced them.
    if(resultCode == RESULT_OK) {
      switch(requestCode) {
        case RCODE_FONT: {
          // A reply without a "result" extra yields 0xffffffff, opaque white. The color only
          // reaches the settings when save runs.
          int color = data.getIntExtra("result", 0xffffffff);
          Dbg.i("setting font color to " + Integer.toHexString(color));
          mDialogFontColorData = color;
          mDialogFontColorPrev.setBackgroundColor(mDialogFontColorData);
          break;
        }
        case RCODE_APP_BKG: {
          int color = data.getIntExtra("result", 0xffffffff);
          Dbg.i("setting app bkg color to " + Integer.toHexString(color));
          mAppBkgColorData = color;
          mAppBkgColorPrev.setBackgroundColor(mAppBkgColorData);
          break;
        }
        case RCODE_BKG: {
          int color = data.getIntExtra("result", 0xffffffff);
          Dbg.i("setting button color to " + Integer.toHexString(color));
          mDialogBkgColorData = color;
          mDialogBkgColorPrev.setBackgroundColor(mDialogBkgColorData);
          break;
        }
        case RCODE_SET_PIN_FOR_SETTINGS:
          // The new PIN is written to the settings immediately, without waiting for save. The box
          // is then resynced to show it.
          conf.setPinForSettings(data.getStringExtra("newpin"));
          updatePinForSettings();
          break;
        case RCODE_SET_PIN_FOR_EDIT:
          conf.setPinForEdit(data.getStringExtra("newpin"));
          updatePinForEdit();
          break;
        case RCODE_RESET_PIN_FOR_SETTINGS:
          // Only an entered PIN equal to the stored one clears it. A mismatch shows an error
          // dialog. Either way the box is resynced to the stored state.
          if(data.getStringExtra("newpin").equals(conf.getPinForSettings()) == true) {
            conf.resetPinForSettings();
          }
          else {
            showErrorDialog("Podano nieprawidłowy PIN!");
          }
          updatePinForSettings();
          break;
        case RCODE_RESET_PIN_FOR_EDIT:
          if(data.getStringExtra("newpin").equals(conf.getPinForEdit()) == true) {
            conf.resetPinForEdit();
          }
          else {
            showErrorDialog("Podano nieprawidłowy PIN!");
          }
          updatePinForEdit();
          break;
      }
    }

    // Called for every request and result code, handled or not.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    // Runs on every pause, including when the PIN pad or a color picker opens over this screen.
    // The settings therefore hold the current widget values before those activities start.
    save();
    super.onPause();
  }

  private void save() {
    // Reverses the mapping used in onCreate. If neither texts nor symbols is checked, both is
    // stored as 1.
    if(mDialTypeTexts.isChecked()) {
      conf.setDialogDispType(3);
    } else if(mDialTypeSymb.isChecked()) {
      conf.setDialogDispType(2);
    } else {
      conf.setDialogDispType(1);
    }

    conf.setDialogFontSize(mDialogFont.getSize());
    conf.setDialogFontColor(mDialogFontColorData);
    conf.setDialogBkgColor(mDialogBkgColorData);
    conf.setAppBkgColor(mAppBkgColorData);

    if(mBoardTypeTexts.isChecked()) {
      conf.setBoardDispType(3);
    } else if(mBoardTypeSymb.isChecked()) {
      conf.setBoardDispType(2);
    } else {
      conf.setBoardDispType(1);
    }

    // Checks the options in order. If none of 150 to 400 is checked, 100 is stored.
    if(mDialMul150.isChecked()) {
      conf.setDialogMul(150);
    }
    else if(mDialMul200.isChecked()) {
      conf.setDialogMul(200);
    }
    else if(mDialMul300.isChecked()) {
      conf.setDialogMul(300);
    }
    else if(mDialMul400.isChecked()) {
      conf.setDialogMul(400);
    }
    else {
      conf.setDialogMul(100);
    }

    if(mBackspaceMul150.isChecked()) {
      conf.setBackspaceMul(150);
    }
    else if(mBackspaceMul200.isChecked()) {
      conf.setBackspaceMul(200);
    }
    else if(mBackspaceMul300.isChecked()) {
      conf.setBackspaceMul(300);
    }
    else if(mBackspaceMul400.isChecked()) {
      conf.setBackspaceMul(400);
    }
    else {
      conf.setBackspaceMul(100);
    }

    if(keyboardMul150.isChecked()) {
      conf.setKeyboardMul(150);
    }
    else if(keyboardMul200.isChecked()) {
      conf.setKeyboardMul(200);
    }
    else {
      conf.setKeyboardMul(100);
    }

    conf.setBoardFontSize(mBoardFont.getSize());
    // Any fractional part of the column sizes is dropped by the int cast.
    conf.setBoardColsVert((int)mBoardColsVert.getSize());
    conf.setBoardColsHor((int)mBoardColsHor.getSize());

    conf.setTextOnTop(boardTextAbove.isChecked());
    // The keyboard visibility box can only end up ticked from its stored value, because any user
    // change is undone by its listener.
    conf.setKeyboardVisibility(keyboardVisible.isChecked());
    conf.setBackVisibility(backVisible.isChecked());
    conf.setSymbolTouchVibr(symbolTouchVibr.isChecked());
    conf.setSymbolTouchSound(symbolTouchSound.getSelectedItemPosition());
    conf.setDelay(delay.getSelectedItemPosition());
    // Stores the bar progress again, matching what setVolume already stored while the bar moved.
    conf.setInitVol(volBar.getProgress());
    conf.setSpacePercent(spaceBar.getProgress());

    conf.setAutoReports(autoReports.isChecked());

    // Called once, after every setter above.
    conf.setChanged();
  }

}
