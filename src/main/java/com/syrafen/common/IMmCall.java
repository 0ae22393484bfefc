/*
 * Single-method callback that receives an Intent to act on.
 */
package com.syrafen.common;

import android.content.Intent;

public interface IMmCall {
	void invoke(Intent it);
}
