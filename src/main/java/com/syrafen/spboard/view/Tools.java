/*
 * A menu screen with three buttons, each of which opens another screen: ToolsBuildCat starts
 * Builder, ToolsEdit starts EditorBoard and ToolsMangler starts Mangler. Each listener builds its
 * intent from Tools.this, because inside an anonymous listener this refers to the listener, not
 * the activity.
 */
package com.syrafen.spboard.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.syrafen.spboard.demo.R;

public class Tools  extends TmfActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before findViewById, which otherwise returns null for the
        // button ids.
        setContentView(R.layout.tools);
        //-----------------------------------------------------------------------//
        findViewById(R.id.ToolsBuildCat).setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(Tools.this, Builder.class));
                }
            });
        //-----------------------------------------------------------------------//
        findViewById(R.id.ToolsEdit).setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(Tools.this, EditorBoard.class));
                }
            });
        //-----------------------------------------------------------------------//
        findViewById(R.id.ToolsMangler).setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(Tools.this, Mangler.class));
                }
            });

    }
}
