/*
 * Lets the user pick a category and returns its id as the "cate_id" extra with RESULT_OK.
 * Categories are reloaded from storage on every resume. They are split into a private section
 * (access level 0) and a public section (level 1), each with defaults first and children under
 * their parent, and each shown behind a header row. The id passed in as "cate_id" marks which row
 * is shown as selected.
 */
package com.quararex.inote.lenovo.activity.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.activity.CategoryListActivity;
import com.quararex.inote.lenovo.activity.BaseActivity;
import com.quararex.inote.lenovo.adapter.SimpleCategoryAdapter;
import com.quararex.inote.lenovo.api.MaiKuStorageV2;
import com.quararex.inote.lenovo.model.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryChooseActivity extends BaseActivity {
    private ListView listView;

    private List<Category> categoryList;

    private SimpleCategoryAdapter adapter;

    private final Activity context = this;
    
    /**
     * Id passed in by the caller; it is 0 when absent.
     */
    private long selectedCateID;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_choose_list);
        selectedCateID = getIntent().getLongExtra("cate_id", 0);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here picks up categories added through the add button's edit screen.
        reloadCategoryList();
    }

    // Orders each top-level category followed by its direct children.
    private List<Category> sortCategoryBy_Pid(List<Category> categories) {
        // Only categories with pid 0 and their direct children are kept, in input order; for
        // example A(id 1, pid 0), B(id 2, pid 1), C(id 3, pid 0) gives A, B, C, and a category
        // whose parent is not a root in this list is left out.
        List<Category> rtnList = new ArrayList<Category>();

        for (Category category : categories) {
            if (category.get_pid() == 0) {
                rtnList.add(category);
                for (Category subCategory : categories) {
                    if (subCategory.get_pid() == category.get_ID()) {
                        rtnList.add(subCategory);
                    }
                }
            }
        }
        return rtnList;
    }

    private void initView() {
        this.listView = (ListView) this.findViewById(R.id.listview);
        listView.setEmptyView(this.findViewById(R.id.empty));
        listView.setOnItemClickListener(onItemClickListener);
        // The activity itself answers context-menu creation for the rows.
        listView.setOnCreateContextMenuListener(this);
        listView.setDivider(null);
        View view = context.getLayoutInflater().inflate(R.layout.bottom_mask_view, null);
        // The footer is added as not selectable, so clicks never reach it.
        listView.addFooterView(view, null, false);
        this.findViewById(R.id.nav_back_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CategoryChooseActivity.this.finish();
            }
        });
        this.findViewById(R.id.add_category_btn).setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                // Id 0 and edit mode off open the editor for a new category.
                CategoryEditActivity.show(context, 0, false);
            }
        });
        
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Section headers are rows too; their unset id of 0 is not returned.
            Category category = adapter.getItem(position);
            if (category.get_ID() == 0) {
                return;
            }
            Intent intent = new Intent();
            // The caller reads the chosen id from the "cate_id" extra of the result.
            intent.putExtra("cate_id", category.get_ID());
            CategoryChooseActivity.this.setResult(RESULT_OK, intent);
            CategoryChooseActivity.this.finish();
        }
    };

    public static void show(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, CategoryListActivity.class);
        context.startActivity(intent);
    }

    private void reloadCategoryList() {
        List<Category> categories = MaiKuStorageV2.getCategoryList();
        // A null list from storage leaves the current rows unchanged.
        if (categories == null) {
            return;
        }
        if (categoryList != null && categoryList.size() == categories.size()) {
            showData(categories);
        } else {
            showData(categories);
        }
    }

    private void showData(List<Category> items) {

        List<Category> tmpResultPrivateList = null;
        List<Category> tmpPrivateList = new ArrayList<Category>();
        List<Category> tmpPublicList = new ArrayList<Category>();

        // An empty list returns before categoryList is rebuilt, so the previous rows stay.
        if (null == items || 0 == items.size()) {
            return;
        }

        this.categoryList = new ArrayList<Category>();

        // Default categories come first in each section.
        for (Category cate : items) {

            // Access level 0 goes to the private section and 1 to the public one; any other level
            // appears in neither.
            if ((cate.getAccessLevel() == 0) && cate.getDefault() == 1) {
                tmpPrivateList.add(cate);
            } else if (cate.getAccessLevel() == 1 && cate.getDefault() == 1) {
                tmpPublicList.add(cate);
            }
        }
        for (Category cate : items) {
            if ((cate.getAccessLevel() == 0) && cate.getDefault() != 1) {
                tmpPrivateList.add(cate);
            } else if (cate.getAccessLevel() == 1 && cate.getDefault() != 1) {
                tmpPublicList.add(cate);
            }
        }
        // Sorting after both passes keeps defaults ahead of other roots, and children keep that
        // same order.
        tmpResultPrivateList = sortCategoryBy_Pid(tmpPrivateList);

        tmpPublicList = sortCategoryBy_Pid(tmpPublicList);

        // Header rows are plain Category objects flagged as group names, with only their name and
        // access level set.
        Category category = new Category();
        String privateTitle = getString(R.string.private_category_section_title);
        category.setName(privateTitle);
        category.setIsGroupName(true);
        category.setAccessLevel(0);
        categoryList.add(category);
        categoryList.addAll(tmpResultPrivateList);

        Category publicCategory = new Category();
        String publicTitle = getString(R.string.public_category_section_title);
        publicCategory.setName(publicTitle);
        publicCategory.setIsGroupName(true);
        publicCategory.setAccessLevel(1);
        categoryList.add(publicCategory);
        categoryList.addAll(tmpPublicList);
        
        // Only the first row whose id matches selectedCateID is marked.
        for(Category current : categoryList){
            if(current.get_ID() == selectedCateID){
                current.setSelected(true);
                break;
            }
        }

        // The adapter is built once and later handed the new list, so the ListView keeps the same
        // adapter across reloads.
        if (adapter == null) {
            adapter = new SimpleCategoryAdapter(context, categoryList);
            this.listView.setAdapter(adapter);
        } else {
            adapter.updateCategoryList(categoryList);
        }
    }

}
