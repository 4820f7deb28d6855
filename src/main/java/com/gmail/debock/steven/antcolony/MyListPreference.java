/*
 * ListPreference subclass that adds no behaviour; both constructors pass straight to the platform
 * list preference.
 */
package com.gmail.debock.steven.antcolony;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class MyListPreference extends ListPreference {

    public MyListPreference(Context context) {
        super(context);
    }

    public MyListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
