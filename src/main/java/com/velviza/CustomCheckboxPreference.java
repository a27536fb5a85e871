/*
 * Check box preference that changes only the title's line setting after the library binds its row
 * and leaves all other behaviour to CheckBoxPreference.
 */
package com.velviza;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Check box preference whose title may wrap over several lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {
    /**
     * All four constructors only pass their arguments on to CheckBoxPreference, so each standard
     * signature, including the XML-inflation one, stays available.
     */
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr,
                                    int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public CustomCheckboxPreference(Context context) {
        super(context);
    }
    /**
     * Runs after super so the title view already holds its text. The null check covers row layouts
     * that have no android.R.id.title view, and in that case the row stays as bound.
     */
    @Override public final void onBindViewHolder(PreferenceViewHolder preferenceViewHolder) {
        super.onBindViewHolder(preferenceViewHolder);
        TextView titleTextView =
                (TextView) preferenceViewHolder.findViewById(android.R.id.title);
        if (titleTextView != null) {
            titleTextView.setSingleLine(false);
        }
    }
}
