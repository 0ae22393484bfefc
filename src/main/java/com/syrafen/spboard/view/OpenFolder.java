/*
 * Lets the user pick a folder, starting from a remembered location, and returns its absolute path
 * to the caller. setPath is the single refresh point: it stores the path, rebuilds the row of
 * breadcrumb buttons and relists the subfolders that match the name filter into mFiles, which
 * FilesAdapter then draws. Tapping a listed folder, tapping a breadcrumb or typing in the filter
 * field all go back through setPath. The path is saved to preferences only when OK is pressed, and
 * it is also kept in the instance state with the filter across recreation.
 */
package com.syrafen.spboard.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrafen.spboard.Dbg;
import com.syrafen.spboard.demo.R;

import java.io.File;
import java.io.FileFilter;

public class OpenFolder extends TmfActivity {
        /**
         * Extra key under which the OK result intent carries the chosen folder path.
         */
        public static final String RESULT="path";
        /**
         * Bundle key for the lowercase filter; unlike SAVE_PATH it is never written to
         * preferences.
         */
        private static final String SAVE_FILTER="filterFolder";
        private static final String SAVE_PATH="pathFolder";
        private EditText mFilterView;
        private SharedPreferences mPrefs;
        /**
         * Lowercase name prefix; an empty string disables filtering.
         */
        private String mFilter="";
        LayoutInflater mInflater;

        /**
         * Each breadcrumb button's tag holds the full path up to and including its segment, so a
         * click jumps straight to that ancestor.
         */
        final View.OnClickListener mButtonClicker=new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        
                        Dbg.i("clicked -> "+v.getTag());
                        setPath((String)v.getTag());
                }
        };
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(R.layout.open_folder);
                // Reports cancel by default, so leaving by Back gives RESULT_CANCELED and only the
                // OK button replaces it with RESULT_OK.
                setResult(RESULT_CANCELED);
                
                mInflater=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mAdapter = new FilesAdapter();
                final ListView lv = (ListView) findViewById(R.id.OFList);
                lv.setAdapter(mAdapter);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                                onItemClicked(position);
                        }
                });
                
                mPrefs=getPreferences(MODE_PRIVATE);
                
                // Restore order: the saved instance state (path and filter) wins, then the last
                // path confirmed with OK, and otherwise the "/sdcard" default of mPath.
                if(savedInstanceState!=null){
                        mPath=savedInstanceState.getString(SAVE_PATH);
                        mFilter=savedInstanceState.getString(SAVE_FILTER);
                } else if(mPrefs.contains(SAVE_PATH)){
                        mPath=mPrefs.getString(SAVE_PATH, mPath);
                }
                
                // Must run after mAdapter is created, because setPath ends by notifying the
                // adapter.
                setPath(mPath);
                
                findViewById(R.id.OFClearFilter).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                clearFilter();
                        }
                });
                
                findViewById(R.id.OpenFolderOk).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                // Stores the path only on OK, so the next opening starts at the
                                // last confirmed folder rather than the last one browsed.
                                mPrefs.edit().putString(SAVE_PATH, mPath).commit();
                                Intent i=new Intent();
                                i.putExtra(RESULT, mPath);
                                setResult(RESULT_OK, i);
                                finish();
                        }
                });
                mFilterView=(EditText) findViewById(R.id.OFFilter);
                mFilterView.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Each edit of the field relists the current folder with the new
                                // prefix.
                                onFilterChanged(s.toString());
                        }
                        
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        
                        @Override
                        public void afterTextChanged(Editable s) {}
                });
        }
        
        protected void onFilterChanged(String text) {
                // Lowercased here and compared with lowercased names, so matching ignores case:
                // "Dow" matches "Download".
                mFilter=text.toLowerCase();
                Dbg.d("filter changed to "+mFilter);
                setPath(mPath);
        }

        protected void clearFilter() {
                // Emptying the text fires the watcher, which sets the filter to "" and relists; no
                // explicit refresh is needed.
                mFilterView.getText().clear();
        }

        protected void onItemClicked(int position) {
                // Position indexes the same mFiles array the adapter shows; entries that are not
                // folders are ignored.
                File file=mFiles[position];
                String path=mPath+File.separator+file.getName();
                if(file.isDirectory()){
                        setPath(path);
                }
        }

        /**
         * Rebuilds the breadcrumbs from mPath. For "/sdcard/Download" the split gives "",
         * "sdcard", "Download"; the empty part is skipped and the buttons become "sdcard/" ->
         * "/sdcard" and "Download/" -> "/sdcard/Download".
         */
        private void updateButtons() {
                LinearLayout holder=(LinearLayout) findViewById(R.id.OFButtonsHolder);
                holder.removeAllViews();
                String[] parts=mPath.split(File.separator);
                StringBuffer sb=new StringBuffer(128);
                for(String p: parts){
                        // Skips the empty parts produced by the leading separator and by doubled
                        // separators.
                        if(p.length()==0){
                                continue;
                        }
                        sb.append(File.separator);
                        sb.append(p);
                        addButton(holder, p+"/", sb.toString());
                }
        }

        private void addButton(LinearLayout holder, String name, String path) {
                // Inflated without a parent and then added to the holder, one view per path
                // segment.
                View v=mInflater.inflate(R.layout.open_file_button, null);
                Button btn=(Button) v.findViewById(R.id.OFButtonText);
                Dbg.i("setting btn "+name+" "+path);
                btn.setText(name);
                btn.setTag(path);
                btn.setOnClickListener(mButtonClicker);
                holder.addView(v);
        }

        /**
         * Order matters: mPath is set first because updateButtons and the filter read it, and the
         * adapter is notified only after mFiles is replaced.
         */
        protected void setPath(String newPath) {
                this.mPath=newPath;
                updateButtons();
                String path=mPath+"/";
                Dbg.d("Path="+path);
                File f=new File(path);
                // only folders matching the filter prefix are listed
                FileFilter fnf=new FileFilter() {
                        @Override
                        public boolean accept(File file) {
                                boolean accepted=false;
                                String name=file.getName();
                                // An entry is kept only when the filter is empty or the name
                                // starts with it, and it is a directory.
                                if(mFilter.length()==0 || name.toLowerCase().startsWith(mFilter)){
                                        if(file.isDirectory()){
                                                accepted=true;
                                        } else if(file.canRead()){
                                        }
                                }
                                return accepted;
                        }
                };
                mFiles=f.listFiles(fnf);
                // listFiles returns null when the path is not a readable directory; an empty array
                // keeps getCount and onItemClicked from failing.
                if(mFiles==null){
                        Dbg.w("file selection os invalid");
                        mFiles=new File[0];
                }
                mAdapter.notifyDataSetChanged();
        }


        FilesAdapter mAdapter;
        /**
         * Starts empty so the adapter reports zero rows before the first setPath.
         */
        File[] mFiles=new File[0];
        String mPath="/sdcard";
        
        /**
         * Draws mFiles directly; row ids are the positions.
         */
        public class FilesAdapter extends BaseAdapter {
                @Override
                public int getCount() {
                        return mFiles.length;
                }

                @Override
                public Object getItem(int position) {
                        return null;
                }

                @Override
                public long getItemId(int position) {
                        return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                        View v=convertView;
                        // Reuses the recycled row when given one and inflates a new row only when
                        // there is none.
                        if(v==null){
                                LayoutInflater vi=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                v=vi.inflate(R.layout.open_file_item, null);
                        }
                        final File file=mFiles[position];
                        ImageView symbol=(ImageView) v.findViewById(R.id.OFIImage);
                        // Picks the icon: folder first, then by the case-sensitive name ending, so
                        // "a.PNG" gets the unknown-file icon.
                        if(file.isDirectory()){
                                symbol.setImageResource(R.drawable.folder);
                        } else if(file.getName().endsWith(".png")){
                                symbol.setImageResource(R.drawable.png_file);
                        } else if(file.getName().endsWith(".jpg") || file.getName().endsWith(".jpeg")){
                                symbol.setImageResource(R.drawable.jpeg_file);
                        } else {
                                symbol.setImageResource(R.drawable.unkn_file);
                        }
                        TextView text=(TextView) v.findViewById(R.id.OFIText);
                        text.setText(file.getName());
                        return v;
                }
        }
        
        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
                // Saves path and filter so onCreate can restore both before its first setPath.
                savedInstanceState.putString(SAVE_PATH, mPath);
                savedInstanceState.putString(SAVE_FILTER, mFilter);
                super.onSaveInstanceState(savedInstanceState);
        }
}
