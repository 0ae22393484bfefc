package com.syrafen.spboard;

import android.content.Context;

interface ISpeaker {
	void say(String text);
	void cancel();
	
    void onCreate(Context cntx) throws Exception;
    
    void destroy();

    /**
     * Returns true if speaker/saying is running right now
     */
    boolean isSaying();
}
