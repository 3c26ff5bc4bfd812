/*
 * Tab container that opens the tag list as its root child under the id "taglist", which the base
 * refreshes when it is returned to.
 */
package com.quararex.inote.lenovo.activity.tabgroup;

import android.content.Intent;
import android.os.Bundle;

import com.quararex.inote.lenovo.activity.TagsListActivity;

public class TagListTabGroupActivity extends TabGroupActivity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        startChildActivity("taglist", new Intent(this, TagsListActivity.class));
    }
}
