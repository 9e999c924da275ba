// Stand-in for the crash-report kit's start-up call (obfuscated name): no crash is reported anywhere.
package a.a.a.a;

import android.content.Context;

import com.a.a.a_2;

public class c {

	public static void a(Context context, a_2 kit) {
	}
}
