/*
 * Shows read-only details of one note whose id arrives as the "id" extra, which show() sets when
 * it starts the activity. onCreate loads the note and closes at once if none is found. Otherwise
 * it precomputes the category, tag count, attachment count and date format. The list adapter then
 * builds the screen through the delegate methods: one section of six rows with the note title as
 * its header. Tapping a row does nothing.
 */
package com.quararex.inote.lenovo.activity.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.activity.BaseActivity;
import com.quararex.inote.lenovo.adapter.SectionListAdapter;
import com.quararex.inote.lenovo.api.MaiKuStorageV2;
import com.quararex.inote.lenovo.model.Category;
import com.quararex.inote.lenovo.model.Note;
import com.quararex.inote.lenovo.util.Setting;
import com.quararex.inote.lenovo.util.StringUtil;

import java.text.SimpleDateFormat;

public class NoteInfoActivity extends BaseActivity implements
        SectionListAdapter.SectionListAdapterAdapterDelegate {

    private ListView listView;
    private SectionListAdapter adapter;
    private Note note;
    private Category category;
    private SimpleDateFormat dateFormat;
    private LayoutInflater inflater;
    private long attachCount;
    private String tagcount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_info_view);

        // A missing extra gives 0, which is then looked up like any other id.
        long id = getIntent().getLongExtra("id", 0L);

        note = MaiKuStorageV2.getNoteBy_ID(id);
        // Returning right after finish keeps the rest of setup from using a null note.
        if (note == null) {
            finish();
            return;
        }

        attachCount = MaiKuStorageV2.getAttachCountByNote_id(id);
        dateFormat = Setting.getSystemDateFormat(this);
        category = MaiKuStorageV2.getCategoryBy_ID(note.getCate_id());

        // A note without a stored category shows the default category name.
        if (category == null) {
            category = new Category();
            category.setName(getString(R.string.default_category));
        }
        String tag = note.getTags();
        // Counts comma-separated parts; "a,b,c" gives 3, and because split drops trailing empty
        // parts, "a,b," gives 2.
        if (StringUtil.hasText(tag)) {
            tagcount = new StringBuilder(String.valueOf(tag.split(",").length))
                    .toString();
        } else {
            tagcount = "0";
        }

        listView = (ListView) findViewById(R.id.info_list);
        listView.setDivider(null);

        adapter = new SectionListAdapter();
        // The adapter gets its header and rows from this activity through the delegate methods.
        adapter.delegate = this;
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter.itemClickListener);
        inflater = LayoutInflater.from(this);

        findViewById(R.id.nav_back_btn).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public static void show(Context context, long _id) {
        Intent intent = new Intent();
        intent.putExtra("id", _id);
        intent.setClass(context, NoteInfoActivity.class);
        context.startActivity(intent);
    }

    @Override
    public int sectionCount() {
        return 1;
    }

    @Override
    public int rowsInSection(int aSection) {
        return 6;
    }

    @Override
    public View viewForHeaderInSection(int aSection) {
        View view = inflater.inflate(R.layout.setting_header, null);
        TextView textView = (TextView) view.findViewById(R.id.text);
        textView.setText(note.getTitle());
        return view;
    }

    @Override
    public void itemSelectedAtIndexPath(SectionListAdapter.IndexPath aIndexPath) {

    }

    @Override
    public View viewForRowAtIndexPath(SectionListAdapter.IndexPath aIndexPath) {
        View view = inflater.inflate(R.layout.setting_row, null);
        TextView textView = (TextView) view.findViewById(R.id.text);
        TextView detailTextView = (TextView) view
                .findViewById(R.id.detailtext);

        // Row order is category, last update, creation time, source, tag count and attachment
        // count.
        switch (aIndexPath.row) {
        case 0: {
            textView.setText(getString(R.string.note_info_category));
            detailTextView.setText(category.getName());
            break;
        }
        case 1: {
            textView.setText(getString(R.string.note_info_last_update));
            detailTextView.setText(dateFormat.format(note.getUpdateTime()));
            break;
        }
        case 2: {

            textView.setText(getString(R.string.note_info_create_time));
            detailTextView.setText(dateFormat.format(note.getCreateTime()));
            break;
        }
        case 3: {

            textView.setText(getString(R.string.note_info_from));
            String url = note.getSourceUrl();
            // A null or empty source address shows a fixed placeholder text.
            if (url == null || "".equals(url))
                url = "无";
            detailTextView.setText(url);
            break;
        }
        case 4: {
            textView.setText(getString(R.string.note_info_tag_count));
            detailTextView.setText(tagcount);
            break;
        }
        case 5: {

            textView.setText(getString(R.string.note_info_attach_count));
            // The count is turned into text because setText with an int would be read as a
            // resource id.
            detailTextView.setText(new StringBuilder(String
                    .valueOf(attachCount)).toString());
            break;
        }
        default:
            break;
        }
        return view;
    }
}
