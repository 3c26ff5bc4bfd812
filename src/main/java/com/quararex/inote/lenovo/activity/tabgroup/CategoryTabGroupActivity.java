/*
 * Tab container that opens the category list as its root child under the id "categorylist", which
 * the base refreshes when it is returned to.
 */
package com.quararex.inote.lenovo.activity.tabgroup;

import android.content.Intent;
import android.os.Bundle;

import com.quararex.inote.lenovo.activity.CategoryListActivity;

public class CategoryTabGroupActivity extends TabGroupActivity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        startChildActivity("categorylist", new Intent(this, CategoryListActivity.class));
    }
}
