/*
 * Tab container that pushes the search list as its root child under the id "search", leaving the
 * base room for one more screen above it.
 */
package com.quararex.inote.lenovo.activity.tabgroup;

import android.content.Intent;
import android.os.Bundle;

import com.quararex.inote.lenovo.activity.SearchListActivity;

public class SearchTabGroupActivity extends TabGroupActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startChildActivity("search", new Intent(this, SearchListActivity.class));
    }
}
