/*
 * Tab container that starts no child, so the base never sets any content view.
 */
package com.quararex.inote.lenovo.activity.tabgroup;

import android.os.Bundle;

public class EmptyTabGroupActivity extends TabGroupActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
