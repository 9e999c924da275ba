// Stand-in for the StartApp ad network's ad request options: the stand-in ads take none.
package com.startapp.android.publish.model;

public class AdPreferences {
}
