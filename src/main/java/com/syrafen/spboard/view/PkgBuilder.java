/*
 * Builds a package file from a folder given in the PATH intent extra and shows a five-step
 * progress text while the work runs in the background. onCreate shows the first stage and calls
 * load, which fills in a default package name and enables the start button. build hides the name
 * field and starts BuildTask, which loads the folder into a Package, saves it to a timestamped
 * file, opens it again, and reports each stage through publishProgress. The UI side formats each
 * stage from Package's static counters, blocks Back while the progress view is visible, and at the
 * end turns the start button into a close button.
 */
package com.syrafen.spboard.view;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syrafen.spboard.Constants;
import com.syrafen.spboard.Dbg;
import com.syrafen.spboard.demo.R;
import com.syrafen.spboard.fs.Item;
import com.syrafen.spboard.fs.Package;

import java.io.File;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TreeMap;

public class PkgBuilder extends TmfActivity {
        /**
         * Stage codes shared by the activity's setStage and BuildTask; they select both the text
         * and which counters are shown.
         */
        private static final int STAGE_BEFORE=0;
        private static final int STAGE_COUNT=1;
        private static final int STAGE_SAVE=2;
        private static final int STAGE_VERIFY=3;
        private static final int STAGE_DONE=4;
        private static final int STAGE_ERROR=5;
        
        private EditText packetNameView;
        private View progress;
        private Button startButton;
        /**
         * Output file path, written by the background task and shown in the done text.
         */
        private String destName;
        
        public static final String PATH="path";
        
        String pkgPath;
        private String path=null;
        private String name=null;
        
        private static final int RCODE_FOLDER=8;
        
        private TextView logView;

        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.pkg_builder);
                // Folder to pack, passed by the caller in the PATH extra.
                pkgPath=getIntent().getStringExtra(PATH);
                logView=(TextView)findViewById(R.id.BuildLog);
                startButton=(Button) findViewById(R.id.BuildStart);
                // The start button is enabled only after load accepts the path.
                startButton.setEnabled(false);
                startButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                                build();
                        }
                });
                packetNameView=(EditText) findViewById(R.id.BuilderPacketName);
                progress=findViewById(R.id.BuildProgress);
                setStage(STAGE_BEFORE);
                // Called only after packetNameView exists, since load reads and fills it.
                load(pkgPath);
        }
        
        // logging is disabled
        private void log(String message){
        }
        
        private void load(String path) {
                this.path=path;
                log(path+" selected");
                // Suggests a name only when the field is empty, using the last path segment:
                // "/sdcard/Photos" splits to "", "sdcard", "Photos" and gives "Photos".
                if(packetNameView.getText().toString().length()==0){
                        String[] parts=path.split("/");
                        // A path such as "/" splits to no parts, so the build is refused and the
                        // start button stays disabled.
                        if(parts.length<2){
                                showErrorDialog("Nie można konwertować tego katalogu");
                                return;
                        }
                        packetNameView.setText(parts[parts.length-1]);
                }
                startButton.setEnabled(true);
        }
        
        private void build() {
                // Hides the name field so the name cannot change while the task uses it.
                packetNameView.setVisibility(View.GONE);
                findViewById(R.id.BuilderPacketNameHint).setVisibility(View.GONE);
                // Read on the UI thread before the task starts; the background task reads only
                // this copy.
                this.name=packetNameView.getText().toString();
                new BuildTask().execute(this);
        }
        
        /**
         * Formats the status text for a stage; params must hold as many values as the chosen stage
         * uses, otherwise indexing fails.
         */
        private void setStage(int stage, int ...params){
                String text="";
                switch(stage){
                case STAGE_BEFORE:
                        text="1/5 Naciśnij \"Zbuduj\" aby rozpocząć...";
                        break;
                case STAGE_COUNT:
                        text="2/5 Liczę pliki. Znaleziono %d plików i %d folderów.";
                        text=String.format(text, params[0], params[1]);
                        break;
                case STAGE_SAVE:
                        text="3/5 Pakowanie. Dodano %d bajtów w %d plikach...";
                        // Arguments are reversed on purpose: the caller passes files then bytes,
                        // while the text names bytes first. With 12 files and 40960 bytes it reads
                        // "added 40960 bytes in 12 files".
                        text=String.format(text, params[1], params[0]);
                        break;
                case STAGE_VERIFY:
                        text="4/5 Trwa weryfikacja. Poprawnych wpisów %d.";
                        text=String.format(text, params[0]);
                        break;
                case STAGE_DONE:
                        text="5/5 Zrobione!\n\nZbudowany pakiet znajduje się w:\n"+destName;
                        break;
                case STAGE_ERROR:
                        text="5/5 Przepraszamy!";
                        break;
                }
                logView.setText(text);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
                boolean handled=false;
                // Back is refused only while building, that is while the progress shows.
                if(keyCode==KeyEvent.KEYCODE_BACK && progress.getVisibility()==View.VISIBLE){
                        showErrorDialog("Nie można przerwać procesu!");
                        handled=true;
                } else {
                        handled=super.onKeyDown(keyCode, event);
                }
                return handled;
        }

        /**
         * Runs the build off the UI thread; stage is written in the background and read in
         * onProgressUpdate to pick the counters to show.
         */
        protected class BuildTask extends AsyncTask<Context, Integer, Boolean> {
                long time;
                private int stage=STAGE_BEFORE;
                        
                
                Handler updater=new Handler();
                /**
                 * Reposts itself every 50 ms via startUpdating, so the counters refresh
                 * continuously while the background thread works, until onPostExecute removes the
                 * callback.
                 */
                Runnable runner=new Runnable() {
                        @Override
                        public void run() {
                                publishProgress();
                                startUpdating();
                        }
                };
                
                private void setStage(int stage){
                        this.stage=stage;
                        publishProgress();
                }
        
                private void startMeasure(){
                        time=System.nanoTime();
                }
                private String stopMeasure(){
                        // Elapsed time since the last start mark in seconds with three significant
                        // digits: 1,500,000,000 ns gives "1.50 s".
                        return String.format("%.3g s", 1e-9*(System.nanoTime()-time));
                }
                
                @Override
                protected Boolean doInBackground(Context... params) {
                        Timer updater=new Timer();
                        log("starting BUILD...... please wait");                        
                        setStage(STAGE_COUNT);
                        long processTime = System.nanoTime();
                        try{
                                Package newPkg = new Package();
                                // The counters are static, so they are reset before loading,
                                // otherwise a second build would add to the previous totals.
                                Package.resetCounters();
                                log("creating inodes struct of folder");
                                startMeasure();                        
                                newPkg.loadFolder(path);
                                log("done in "+stopMeasure());
                                setStage(STAGE_SAVE);
                                
                                // A millisecond timestamp is appended to the name so that repeated
                                // builds with the same name get distinct files.
                                String outPath=Constants.BUILD_RESULTS+"/"+name+System.currentTimeMillis()+".mpkg";
                                // Set before saving so the done text can show the path.
                                destName=outPath;
                                File outFile=new File(outPath);
                                // Creates the results folder and an empty file before the package
                                // is written to it.
                                log("mkdirs: "+outFile.getParentFile().mkdirs());
                                log("cnf: "+outFile.createNewFile());
                                log("storing");
                                startMeasure();
                                newPkg.savePackage(outPath);                                
                                
                                log("done in "+stopMeasure());
                                
                                setStage(STAGE_VERIFY);
                                log("restoring");
                                startMeasure();
                                
                                SortedMap<String, String> newmap=new TreeMap<String, String>();
                                
                                // Reopens the written file as a check that it can be read back; an
                                // exception here reports the error stage.
                                Package verPkg = new Package();
                                verPkg.open(outPath);                                
                                                                
                                log("found "+newmap.size()+" entries");
                                log("done in "+stopMeasure());
                                setStage(STAGE_DONE);
                                return true;
                        } catch (Exception e){
                                log("ERROR !!!: "+e.getMessage());
                                Dbg.e(e);
                                setStage(STAGE_ERROR);
                                log("error after creating "+Item.ITEMS+" items");
                        } finally {
                                updater.cancel();
                                // Rewinds the start mark to the start of the whole process so the
                                // final measurement covers all stages.
                                time=processTime;
                                publishProgress();
                                log("Process took "+stopMeasure());
                        }
                        return false;
                }

                @Override
                protected void onPreExecute() {
                        super.onPreExecute();
                        startButton.setBackgroundResource(R.drawable.envy_red_button);
                        startButton.setText("Proszę czekać...");
                        startButton.setEnabled(false);
                        // Making progress visible is also what makes onKeyDown refuse Back.
                        progress.setVisibility(View.VISIBLE);
                        // Starts the periodic refresh on the UI thread, where the Handler was
                        // created with the task.
                        startUpdating();
                }

                private void startUpdating() {
                        updater.postDelayed(runner, 50);
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                        super.onProgressUpdate(values);
                        // Chooses counters by the current stage: files and folders while counting,
                        // files and bytes while saving, verified entries while verifying.
                        switch(stage){
                        case STAGE_BEFORE:
                                PkgBuilder.this.setStage(stage);
                                break;
                        case STAGE_COUNT:
                                PkgBuilder.this.setStage(stage, Package.FILES_FOUND_IN_FOLDER, Package.FOLDERS_FOUND_IN_FOLDER);
                                break;
                        case STAGE_SAVE:
                                PkgBuilder.this.setStage(stage, Package.FILES_SAVED, Package.BYTES_SAVED);
                                break;
                        case STAGE_VERIFY:
                                PkgBuilder.this.setStage(stage, Package.FILES_VERIFIED);
                                break;
                        case STAGE_DONE:
                                PkgBuilder.this.setStage(stage);
                                break;
                        case STAGE_ERROR:
                                PkgBuilder.this.setStage(stage);
                                break;
                        }
                }

                @Override
                protected void onCancelled() {
                        super.onCancelled();
                        log("cancelled");
                }

                @Override
                protected void onPostExecute(Boolean result) {                
                        // Stops the 50 ms loop before updating the final state.
                        updater.removeCallbacks(runner);
                        progress.setVisibility(View.GONE);
                        startButton.setEnabled(true);
                        if(result){
                                startButton.setBackgroundResource(R.drawable.envy_green_button);
                                startButton.setText("OK!");
                                // Calls the task's own setStage, which records the stage and
                                // publishes, not the activity's method of the same name.
                                setStage(STAGE_DONE);
                        } else {
                                startButton.setBackgroundResource(R.drawable.envy_red_button);
                                startButton.setText("Błąd...");
                                setStage(STAGE_ERROR);
                        }
                        // After the build the start button becomes a close button, so a second
                        // build cannot be started from this screen.
                        startButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                        finish();
                                }
                        });
                        super.onPostExecute(result);
                }                
        }
        
}
