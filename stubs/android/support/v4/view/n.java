// Replacement for the support library's motion event helper (obfuscated name): gives the masked action.
package android.support.v4.view;

import android.view.MotionEvent;

public class n {

	public static int a(MotionEvent event) {
		return event.getAction() & MotionEvent.ACTION_MASK;
	}
}
