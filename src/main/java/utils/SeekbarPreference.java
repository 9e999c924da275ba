/*
 * A dialog preference whose dialog, built in code, shows a message, a large value label and a seek
 * bar holding an integer from 0 to the max attribute. The constructor reads the message, suffix,
 * default and max from android-namespace XML attributes. Each time the dialog opens, the view is
 * built and the persisted value is loaded into the bar. Every bar movement persists the value at
 * once and notifies the change listener. Both dialog buttons then report a change to the
 * registered preference change listener.
 */
package utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekbarPreference extends DialogPreference implements
		SeekBar.OnSeekBarChangeListener, DialogInterface.OnClickListener {

	private SeekBar seekBar;
	private TextView valueView;
	private TextView messageView;
	private String dialogMessage, suffix;
	private int currentValue = 0, defaultValue, maxValue;
	private Context context;
	

	public SeekbarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		
		dialogMessage = attrs.getAttributeValue(
				"http://schemas.android.com/apk/res/android", "dialogMessage");
		// The suffix comes from android:text and is appended to the shown value; a missing
		// attribute gives null, which the label code handles.
		suffix = attrs.getAttributeValue(
				"http://schemas.android.com/apk/res/android", "text");
		defaultValue = attrs.getAttributeIntValue(
				"http://schemas.android.com/apk/res/android", "defaultValue", 0);
		Log.d("Preference Init", "Preference init, mDefault has value " +   defaultValue );
		
		// Defaults to 10 when android:max is absent, giving bar positions 0 to 10.
		maxValue = attrs.getAttributeIntValue(
				"http://schemas.android.com/apk/res/android", "max", 10);
  
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout.LayoutParams layoutParams = null;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6, 6, 6, 6);

		messageView = new TextView(context);
		if (dialogMessage != null)
			messageView.setText(dialogMessage);

		layout.addView(messageView);

		valueView = new TextView(context);
		valueView.setGravity(Gravity.CENTER_HORIZONTAL);
		valueView.setTextSize(20f);
		layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layout.addView(valueView, layoutParams);

		seekBar = new SeekBar(context);
		seekBar.setOnSeekBarChangeListener(this);
		layout.addView(seekBar, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// Re-reads the stored value each time the dialog opens, so the bar starts at the last
		// persisted position; when not persisting, the value from onSetInitialValue is kept.
		if (shouldPersist())
			currentValue = getPersistedInt(defaultValue);

		seekBar.setMax(maxValue);
		seekBar.setProgress(currentValue);
		
		return layout;
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		seekBar.setMax(maxValue);
		seekBar.setProgress(currentValue);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);
		// When restoring, the XML default read in the constructor is the fallback, not the passed
		// argument; otherwise the passed default must be an Integer or the cast fails.
		if (restore)
			currentValue = shouldPersist() ? getPersistedInt(this.defaultValue)
					: 0;
		else
			currentValue = (Integer) defaultValue;
	}

	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		// The label shows one more than the position: position 0 reads "1", and position 10 with
		// suffix " s" reads "11 s".
		String t = String.valueOf(value + 1);
		valueView.setText( suffix == null ? t : t.concat(suffix) );
		if (shouldPersist())
			persistInt(value);
		callChangeListener(new Integer(value));
	}

	public void onStartTrackingTouch(SeekBar seek) {
	}

	public void onStopTrackingTouch(SeekBar seek) {
	}

	public int getValue() {
		return currentValue;
	}

	public void onClick(DialogInterface dialog, int which) {

		if (which == DialogInterface.BUTTON_NEGATIVE) {
			
			// The negative button stores currentValue under "duration", as last set when the
			// dialog view was built or the initial value was set.
			SharedPreferences mySharedPreferences = context.getSharedPreferences("gogonea",
					Activity.MODE_PRIVATE);
			
			SharedPreferences.Editor myEditor =  mySharedPreferences.edit();
			myEditor.putInt("duration", getValue());
			myEditor.commit();
			
			// A preference change listener must be set before the dialog is closed with a button,
			// since it is called without a null check.
			getOnPreferenceChangeListener().onPreferenceChange(this, true);
			
		} else if (which == DialogInterface.BUTTON_POSITIVE) {

			getOnPreferenceChangeListener().onPreferenceChange(this, true);

		}

	}

}
