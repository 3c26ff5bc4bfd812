/*
 * Screen for creating a category or for renaming and moving an existing one. A spinner lists a
 * private header, the parent categories, and a public header placed before the public parents. The
 * chosen row supplies the access level and, when it is a real category, the parent id. Saving
 * validates the name, writes through MaiKuStorageV2, broadcasts "REFRESH_CATEGORY_LIST" and starts
 * a sync. The keyboard is raised on setup and hidden on pause.
 */
package com.quararex.inote.lenovo.activity.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.inote.lenovo.Inote;
import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.activity.BaseActivity;
import com.quararex.inote.lenovo.api.MaiKuStorageV2;
import com.quararex.inote.lenovo.model.Category;
import com.quararex.inote.lenovo.util.UIUtil;

import java.util.ArrayList;
import java.util.List;

public class CategoryEditActivity extends BaseActivity {
    private Activity context = this;

    private EditText categoryNameEditText;

    private Spinner categoryTypeSpinner;

    private ArrayAdapter<Category> adapter;

    private Category oldCategory;

    private Toast mToast;

    /**
     * True when any "isEdit" string extra is present; show adds one only when its flag is set.
     */
    boolean isEdit = false;

    /**
     * Set on the first valid save, so further taps on save do nothing.
     */
    boolean isEditFinish = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_edit_activity);
        // An id of 0 loads no category, so oldCategory stays null and saving creates a new
        // category.
        long id = getIntent().getLongExtra("cate_id", 0);
        String category_isEdit = getIntent().getStringExtra("isEdit");
        isEdit = (null != category_isEdit);
        if (id != 0) {
            oldCategory = MaiKuStorageV2.getCategoryBy_ID(id);
        }
        initView();

    }
    
    @Override
    protected void onPause(){
        super.onPause();
        // Hiding the keyboard here undoes the pop done at the end of initView.
        UIUtil.hideKeyboardWithEditText(categoryNameEditText, context);
    }

    /**
     * Passing a non-zero id with isEdit false proposes that category as the parent of a new one.
     */
    public static void show(Context context, long cate_id, boolean isEdit) {
        Intent intent = new Intent();
        intent.setClass(context, CategoryEditActivity.class);
        intent.putExtra("cate_id", cate_id);

        if (isEdit) {
            intent.putExtra("isEdit", "isEdit");
        }
        context.startActivity(intent);
    }

    private void initView() {
        categoryTypeSpinner = (Spinner) findViewById(R.id.categoryType);
        categoryNameEditText = (EditText) findViewById(R.id.category_edit_text);
        View saveButton = findViewById(R.id.category_edit_save_btn);

        saveButton.setOnClickListener(btnClickListener);

        View cancelButton = findViewById(R.id.category_edit_cancel_btn);
        cancelButton.setOnClickListener(btnClickListener);
        categoryNameEditText.setText("");

        // Outside edit mode a loaded category is the proposed parent, so its own id preselects it;
        // edit mode replaces this with the category's current pid.
        long pid = 0;
        if (oldCategory != null) {
            pid = oldCategory.get_ID();
        }
        List<Category> categoryList = getParentCategoryList();
        adapter = new ArrayAdapter<Category>(context, R.layout.spinner_item, categoryList);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        categoryTypeSpinner.setAdapter(adapter);
        if (isEdit) {
            categoryNameEditText.setText(oldCategory.getName());
            pid = oldCategory.get_pid();

            TextView titleView = (TextView) findViewById(R.id.nav_title_label);
            titleView.setText(R.string.edit_category_header_title);
        }
        if (0 == pid) {
            // Select the section header matching the category's access level.
            int idx = 0;
            if (oldCategory != null) {
                for (Category category : categoryList) {
                    if (!(category.getAccessLevel().equals(oldCategory.getAccessLevel()))) {
                        idx++;
                    } else {
                        break;
                    }
                }
            }
            categoryTypeSpinner.setSelection(idx);
        } else {
            Category parentCategory = MaiKuStorageV2.getCategoryBy_ID(pid);
            // indexOf finds the parent row through Category.equals.
            int index = categoryList.indexOf(parentCategory);
            categoryTypeSpinner.setSelection(index);
        }
        UIUtil.popKeyboardWithEditText(categoryNameEditText, context);
    }

    private List<Category> getParentCategoryList() {
        List<Category> parentCategoryList = MaiKuStorageV2.getParentCategoryList();
        List<Category> resultArray = new ArrayList<Category>();

        // The private header is always first; the public header is added once, just before the
        // first parent with access level 1, and the storage order of the parents is kept.
        Category privateCategory = new Category();
        String privateTitle = getString(R.string.private_category_section_title);
        privateCategory.setName(privateTitle);
        privateCategory.setIsGroupName(true);
        privateCategory.setAccessLevel(0);
        resultArray.add(privateCategory);

        Category publicCategory = new Category();
        String publicTitle = getString(R.string.public_category_section_title);
        publicCategory.setName(publicTitle);
        publicCategory.setIsGroupName(true);
        publicCategory.setAccessLevel(1);
        boolean isAdd = false;
        for (Category category : parentCategoryList) {
            Integer level = category.getAccessLevel();
            if (level == 1) {
                if (!isAdd) {
                    resultArray.add(publicCategory);
                    isAdd = true;
                }
            }
            resultArray.add(category);
        }
        return resultArray;
    }

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int savedid = v.getId();
            switch (savedid) {
            case R.id.category_edit_cancel_btn:
                finish();
                break;
            case R.id.category_edit_save_btn:
                if (!isEditFinish) {
                    String name = categoryNameEditText.getText().toString();
                    int length = name.trim().length();
                    // The trimmed length must be 2 to 20 and the untrimmed text at most 20; for
                    // example "  ab  " passes (2 and 6), while "a" and a 21-character name fail.
                    if (length < 2 || length > 20 || name.length() > 20) {
                        showToast(getString(R.string.category_length_error));
                        break;
                    }
                    Integer selectIndex = categoryTypeSpinner.getSelectedItemPosition();
                    Category category = oldCategory;
                    if (category == null) {
                        category = new Category();
                    }
                    adapter = (ArrayAdapter<Category>) categoryTypeSpinner.getAdapter();
                    Category selectCategory = adapter.getItem(selectIndex);
                    // Headers and parents both carry an access level, so a new subcategory takes
                    // its parent's level.
                    category.setAccessLevel(selectCategory.getAccessLevel());
                    category.setName(name);
                    // Headers have id 0, so choosing one sets only the access level and leaves pid
                    // as it was.
                    if (selectCategory.get_ID() != 0) {
                        category.set_pid(selectCategory.get_ID());
                    }
                    isEditFinish = true;
                    // An existing category is updated, then updateSubCategoryByParent and
                    // updateCategoryByStatus are applied to it; a new one is only added.
                    if (oldCategory != null) {
                        MaiKuStorageV2.updateCategory(category);
                        MaiKuStorageV2.updateSubCategoryByParent(category);
                        MaiKuStorageV2.updateCategoryByStatus(category, false);
                    } else {
                        MaiKuStorageV2.addCategory(category);
                    }
                    CategoryEditActivity.this.sendBroadcast(new Intent("REFRESH_CATEGORY_LIST"));
                    Inote.instance.startSync();
                    finish();
                }
                break;
            }
        }
    };

    private void showToast(String str) {
        // Cancelling the previous toast makes rapid errors replace each other instead of queuing.
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(this, str, Toast.LENGTH_LONG);
        mToast.show();
    }
}
