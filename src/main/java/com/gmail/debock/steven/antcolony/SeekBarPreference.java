/*
 * Integer preference edited with a seek bar. The constructors read max, the custom min and
 * interval attributes and android:defaultValue from XML, then build a SeekBar and set the widget
 * layout. progressValue is the state every step shares. onSetInitialValue loads it from storage or
 * the default, onBindView copies it and the min and max labels into the bound view,
 * onProgressChanged tracks drags, and onStopTrackingTouch persists it and refreshes the view.
 */
package com.gmail.debock.steven.antcolony;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private static final String TAG = SeekBarPreference.class.getSimpleName();

    private SeekBar seekBar;
    private int maxValue = 255;
    private int minValue = 0;
    /**
     * Stays 1 when the interval attribute is absent or not a number.
     */
    private int intervalValue = 1;

    private int progressValue = 0;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpSeekBar(context, attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUpSeekBar(context, attrs);
    }

    /**
     * Returns the raw attribute text, or defaultValue when the attribute is absent.
     */
    private String getAttributeOrDefault(AttributeSet attrs, String namespaceUri,
                                         String attrName, String defaultValue) {
        String attr = attrs.getAttributeValue(namespaceUri, attrName);
        if (attr == null) {
            attr = defaultValue;
        }
        return attr;
    }

    private void setUpSeekBar(Context context, AttributeSet attrs) {
        readAttributes(attrs);
        // Receives the same attributes, so seek bar settings in the XML apply to it too.
        seekBar = new SeekBar(context, attrs);
        seekBar.setMax(maxValue);
        seekBar.setOnSeekBarChangeListener(this);

        // Starts at android:defaultValue, or 0 when that is missing or not an int.
        seekBar.setProgress(attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android",
                "defaultValue", 0));

        setWidgetLayoutResource(R.layout.preference_seek_bar);
    }

    private void readAttributes(AttributeSet attrs) {
        maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 255);
        // min comes from a custom namespace and is only shown as label text in onBindView.
        minValue = attrs.getAttributeIntValue("http://stemo.ro", "min", 0);

        getAttributeOrDefault(attrs, "http://stemo.ro", "units", "");

        try {
            String intervalString = attrs.getAttributeValue("http://stemo.ro", "interval");
            if (intervalString != null)
                intervalValue = Integer.parseInt(intervalString);
        } catch (Exception e) {
            // A non-numeric interval is logged and the previous value kept.
            Log.e(TAG, "Invalid interval value", e);
        }
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);

        // Progress and listener are set on the view's seek bar at each bind, since the bound view
        // may be a new object.
        SeekBar sb = (SeekBar) view.findViewById(R.id.seekBarPrefSeekBar);
        sb.setProgress(progressValue);

        TextView minText = (TextView) view.findViewById(R.id.seekbarMinLabel);
        minText.setText(String.valueOf(minValue));

        TextView maxText = (TextView) view.findViewById(R.id.seekbarMaxLabel);
        maxText.setText(String.valueOf(maxValue));

        sb.setOnSeekBarChangeListener(this);
    }

    /**
     * 创建控件
     */
    @Override
    protected View onCreateView(ViewGroup parent) {
        // Requires the default root view to be a LinearLayout, which is switched to vertical
        // layout.
        View view = super.onCreateView(parent);
        LinearLayout linearLayout = (LinearLayout) view;
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) {
        super.onDependencyChanged(dependency, disableDependent);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only records the value; storage is written once the touch ends.
        progressValue = progress;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Hands android:defaultValue on to onSetInitialValue as an Integer.
        return a.getInt(index, 0);
    }

    /**
     * 初始化控件的值
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);

        // Restoring reads the stored int, falling back to the current progressValue; otherwise the
        // default is cast, logged and replaced by 0 if not an Integer, then persisted.
        if (restoreValue)
            progressValue = getPersistedInt(progressValue);
        else {
            try {
                progressValue = (Integer) defaultValue;
            } catch (Exception ex) {
                Log.e(TAG, "Invalid default value: " + defaultValue.toString());
                progressValue = 0;
            }
            persistInt(progressValue);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // not used
    }

    /**
     * seekBar的点击事件
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // persistInt writes the preference manager's SharedPreferences, so change listeners on
        // that file fire; notifyChanged then asks for the view to be refreshed.
        persistInt(progressValue);
        notifyChanged();
    }

    /**
     * 改变控件是否可用
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

    }

}
