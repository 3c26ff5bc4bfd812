/*
 * Tab container that pushes the note list as its root child under the id "notelist" as soon as it
 * is created.
 */
package com.quararex.inote.lenovo.activity.tabgroup;

import android.content.Intent;
import android.os.Bundle;

import com.quararex.inote.lenovo.activity.NoteListActivity;

public class NoteListTabGroupActivity extends TabGroupActivity {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        startChildActivity("notelist", new Intent(this, NoteListActivity.class));
    }
}
