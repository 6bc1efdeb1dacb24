package com.jaldevio.airport;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Empty body, so a() does nothing in this fragment.
     */
    @Override
    public final void a() {
    }
}
