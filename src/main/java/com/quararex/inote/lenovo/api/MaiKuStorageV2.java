/*
 * Stores and reads the signed-in user's categories, notes, attachments and tags in SQLite, and
 * keeps the row flags that a sync step reads later. Every database call goes through
 * getInstance(), which creates the single DataHelper and hands out its read-only or writable
 * handle. Writers set the isDelete, isUpdate, isFinish and operate columns, and the get*List
 * methods select rows by those columns, with a null rid marking a row that has never been
 * uploaded. The private mapping helpers turn a cursor row into a model object by column position,
 * so they depend on the order of the three selection arrays and the raw select strings. Methods
 * that return a Cursor leave it open for the caller to close.
 */
package com.quararex.inote.lenovo.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quararex.inote.lenovo.Inote;
import com.quararex.inote.lenovo.model.AttachFile;
import com.quararex.inote.lenovo.model.Category;
import com.quararex.inote.lenovo.model.Note;
import com.quararex.inote.lenovo.model.Tag;
import com.quararex.inote.lenovo.util.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * MaiKuStorageV2 封装数据库操作的相关一些方法
 */
public class MaiKuStorageV2 {
    /**
     * dateFormat 日期格式的转换
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    /**
     * dataHelper 数据库帮助类
     */
    private static DataHelper dataHelper;

    /**
     * instance 单例
     */
    private static MaiKuStorageV2 instance;

    /**
     * 获得单例
     *
     * @return MaiKuStorageV2
     */
    public static MaiKuStorageV2 getInstance() {
        // Creation is lazy, and the constructor assigns the static dataHelper. The static methods
        // therefore call getInstance() before each database access, so that the helper exists by
        // the time a handle is requested.
        if (instance == null) {
            instance = new MaiKuStorageV2(Inote.instance);
        }
        return instance;
    }

    /**
     * Writes the static dataHelper field, so a second instance would replace the helper that all
     * static methods share.
     */
    private MaiKuStorageV2(Context context) {
        dataHelper = new DataHelper(context);
    }

    /**
     * Used by every query method in this class. The returned handle is not closed by any caller
     * here.
     */
    public SQLiteDatabase getReadOnlyDb() {
        return dataHelper.getReadOnlyDb();
    }

    /**
     * Used by every insert, update and delete here, and also by getNoteTotalCountWithDelete for
     * its count query.
     */
    public SQLiteDatabase getWriteableDb() {
        return dataHelper.getWriteableDb();
    }

    /**
     * 添加分类
     *
     * @param category Category
     * @return Category
     */
    public static Category addCategory(Category category) {
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails. That value is
        // stored on the category so that later updates keyed by _id address this row.
        SQLiteDatabase db = MaiKuStorageV2.getInstance().getWriteableDb();
        long _id = db.insert(DataHelper.CATEGORY_TABLE, null,
                category.toContentValue());
        category.set_ID(_id);
        return category;
    }

    /**
     * deleteCategoryByStatus 根据分类的条件将删除逻辑信息存到数据库，不添加版本号
     *
     * @param category Category
     * @param isAdd    boolean
     */
    public static void deleteCategoryByStatus(Category category, boolean isAdd) {
        // Soft delete: the row stays in the table. When isAdd is true, isFinish becomes 0, which
        // keeps the row out of getDeleteCategoryList, because that list requires isFinish = 1.
        // When isAdd is false, the values are isDelete=1 and isFinish=1, so the category is listed
        // for deletion.
        ContentValues cv = new ContentValues();
        cv.put("isDelete", 0x1);
        cv.put("isFinish", isAdd ? 0x0 : 0x1);
        SQLiteDatabase db = MaiKuStorageV2.getInstance().getWriteableDb();
        db.update(DataHelper.CATEGORY_TABLE, cv, "_id = ?", new String[]{
                String.valueOf(category.get_ID())
        });

        // Cascades only to notes whose cate_id equals this category. Only their isDelete is set
        // and their isFinish is left as it was, so getDeleteNoteList picks them up only if
        // isFinish was already 1. Child categories (p_id) are not marked here.
        ContentValues cv2 = new ContentValues();
        cv2.put("isDelete", 0x1);
        db.update(DataHelper.NOTE_TABLE, cv2, "cate_id = ?",
                new String[]{String.valueOf(category.get_ID())});
    }

    /**
     * 更新分类，直接将分类的信息update
     *
     * @param category Category
     */
    public static void updateCategory(Category category) {
        // Overwrites every column that Category.toContentValue supplies, keyed by the local _id
        // rather than by rid.
        SQLiteDatabase db = MaiKuStorageV2.getInstance().getWriteableDb();
        db.update(DataHelper.CATEGORY_TABLE, category.toContentValue(),
                "_id = ?", new String[]{
                        String.valueOf(category.get_ID())
                });
    }

    /**
     * 更新子分类
     *
     * @param category Category
     */
    public static void updateSubCategoryByParent(Category category) {
        // Pushes the parent's accessLevel onto direct children only (p_id = parent _id). Deeper
        // descendants are not reached by this single update.
        ContentValues cv = new ContentValues();
        cv.put("accessLevel", category.getAccessLevel());
        SQLiteDatabase db = MaiKuStorageV2.getInstance().getWriteableDb();
        db.update(DataHelper.CATEGORY_TABLE, cv, "p_id = ?", new String[]{
                String.valueOf(category.get_ID())
        });
    }

    /**
     * 根据分类的条件将更新逻辑信息存到数据库，不添加版本号
     *
     * @param category Category
     * @param isAdd    boolean
     */
    public static void updateCategoryByStatus(Category category, boolean isAdd) {
        // The same values go to the category itself and then to its direct children. For example,
        // with isAdd false on _id 7, row 7 and every row with p_id 7 get isUpdate=1 and
        // isFinish=1, so getUpdateCategoryList returns all of them.
        ContentValues cv = new ContentValues();
        cv.put("isUpdate", 0x1);
        cv.put("isFinish", isAdd ? 0x0 : 0x1);
        MaiKuStorageV2.getInstance().getWriteableDb().update(
                DataHelper.CATEGORY_TABLE, cv, "_id = ?", new String[]{
                        String.valueOf(category.get_ID())
                });
        MaiKuStorageV2.getInstance().getWriteableDb().update(
                DataHelper.CATEGORY_TABLE, cv, "p_id = ?", new String[]{
                        String.valueOf(category.get_ID())
                });
    }

    /**
     * getSyncCategoryList 获取同步到服务器的分类
     *
     * @return List
     */
    public static List<Category> getSyncCategoryList() {
        // Each where fragment passed to getCategoryList must start with " and", because it is
        // appended directly after the uid clause.
        String where = " and isDelete = 0 and rid not null";
        return getCategoryList(where);
    }

    /**
     * getCategoryList 获取分类
     *
     * @return List
     */
    public static List<Category> getCategoryList() {
        // This exact string is the only one that makes getCategoryList recount each category's
        // notes. Changing its text, even its spacing, turns the recount off.
        StringBuilder sbu = new StringBuilder();
        sbu.append(" and isDelete = 0");
        return getCategoryList(sbu.toString());
    }

    /**
     * getDeleteCategoryList 获取分类
     *
     * @return List
     */
    public static List<Category> getDeleteCategoryList() {
        StringBuilder sbu = new StringBuilder();
        // The concatenation produces " and isDelete = 1 and isFinish = 1": soft-deleted categories
        // whose deletion is ready to report.
        sbu.append(" and isDelete = " + 1 + " and isFinish = " + 1);
        return getCategoryList(sbu.toString());
    }

    /**
     * Selects categories marked by updateCategoryByStatus with isAdd false, meaning isUpdate = 1
     * and isFinish = 1.
     */
    public static List<Category> getUpdateCategoryList() {
        StringBuilder sbu = new StringBuilder();
        sbu.append(" and isUpdate = " + 1 + " and isFinish = " + 1);
        return getCategoryList(sbu.toString());
    }

    /**
     * getCreateCategoryList 获取分类,用来存储没有上传到服务器的
     *
     * @return List
     */
    public static List<Category> getCreateCategoryList() {
        // Selects live categories that have no rid yet, i.e. ones created locally and not yet
        // uploaded.
        StringBuilder sbu = new StringBuilder();
        sbu.append(" and isDelete =" + 0);
        sbu.append(" and rid is null");
        return getCategoryList(sbu.toString());
    }

    /**
     * getParentCategoryList 获取一级分类
     *
     * @return List
     */
    public static List<Category> getParentCategoryList() {

        List<Category> categoryList = new ArrayList<Category>();
        SQLiteDatabase dbHelport = MaiKuStorageV2.getInstance()
                .getReadOnlyDb();

        // Returns only top-level rows (p_id = 0) of the current user that are not deleted. They
        // are sorted by ascending accessLevel, then by ndefault descending so the default category
        // leads within its level, then by name.
        Cursor cursor = dbHelport.query(DataHelper.CATEGORY_TABLE,
                categorySelection, "uid = ? and isDelete = 0 and p_id = 0",
                new String[]{Inote.getUserSndaID()}, null, null,
                "accessLevel,ndefault desc,name");
        // Passes false, so noteCount comes from the stored count column instead of a fresh count
        // query.
        if (cursor.moveToFirst()) {
            do {
                Category category = mappingCursor2Category(cursor,
                        false);
                categoryList.add(category);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        return categoryList;
    }

    /**
     * getCategoryList( 获取分类
     *
     * @param where 查询条件，应用于预发布的解释 sql语句
     * @return List
     */
    private static List<Category> getCategoryList(String where) {
        List<Category> categoryList = new ArrayList<Category>();
        SQLiteDatabase dbHelport = MaiKuStorageV2.getInstance()
                .getReadOnlyDb();
        // The where text is joined raw after "uid=<current id>". For example,
        // getCreateCategoryList yields "uid=<id> and isDelete =0 and rid is null". Results are
        // ordered by name.
        Cursor cursor = dbHelport.query(DataHelper.CATEGORY_TABLE,
                categorySelection, "uid=" + Inote.getUserSndaID() + where, null, null, null, "name");
        if (cursor.moveToFirst()) {
            do {
                // Recounts notes only when where is exactly " and isDelete = 0", which only
                // getCategoryList() passes. getSyncCategoryList's longer string keeps the stored
                // count. Each recount is an extra count query per category row.
                Category category = mappingCursor2Category(cursor,
                        " and isDelete = 0".equals(where));
                categoryList.add(category);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        return categoryList;
    }

    /**
     * getCategoryList( 获取简单的分类
     *
     * @return List
     */
    public static List<Category> getSimpleCategoryList() {
        List<Category> categoryList = new ArrayList<Category>();
        SQLiteDatabase dbHelport = MaiKuStorageV2.getInstance()
                .getReadOnlyDb();
        // Uses the full categorySelection but maps it with mappingCursor2CategorySimple, which
        // reads only some of the columns.
        Cursor cursor = dbHelport.query(DataHelper.CATEGORY_TABLE,
                categorySelection, "isDelete = 0 and uid=" + Inote.getUserSndaID(),
                null, null, null, "name");
        if (cursor.moveToFirst()) {
            do {
                Category category = mappingCursor2CategorySimple(cursor);
                categoryList.add(category);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        return categoryList;
    }

    /**
     * getCategoryBy_ID 根据主键取得分类
     * @param _id 主键
     * @return Category
     */
    public static Category getCategoryBy_ID(long _id) {
        Category category = null;
        SQLiteDatabase dbHelport = MaiKuStorageV2.getInstance()
                .getReadOnlyDb();
        // Both _id and the current uid must match. A row that belongs to another user yields null,
        // the same as a missing row.
        Cursor cursor = dbHelport.query(DataHelper.CATEGORY_TABLE,
                categorySelection, "_id=? and uid = ?", new String[]{
                        String.valueOf(_id), Inote.getUserSndaID()
                }, null, null, null);
        if (cursor.moveToFirst()) {
            category = mappingCursor2Category(cursor, false);
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        return category;
    }

    /**
     * getCategoryhasSubCategory 判断分类下是否有子分类
     *
     * @param _pid 父分类id
     * @return boolean
     */
    public static boolean getCategoryhasSubCategory(long _pid) {

        SQLiteDatabase dbHelport = MaiKuStorageV2.getInstance()
                .getReadOnlyDb();
        // Has no isDelete filter, so soft-deleted children still make this return true. Only the
        // existence of a first row is checked.
        Cursor cursor = dbHelport.query(DataHelper.CATEGORY_TABLE,
                categorySelection, "p_id = ? and uid= ?", new String[]{
                        String.valueOf(_pid), Inote.getUserSndaID()
                }, null, null, "name");

        boolean flag = cursor.moveToFirst();
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        return flag;
    }

    /**
     * MaiKuStorage getCategoryByRid 根据远程的id取得分类信息
     *
     * @param rid 远程分类id
     * @return Category
     */
    public static Category getCategoryByRid(String rid) {
        Category category = null;
        SQLiteDatabase dbHelport = MaiKuStorageV2.getInstance()
                .getReadOnlyDb();
        // Has no uid filter. The first row with this rid is returned whatever its owner or delete
        // state, and null is returned when there is none.
        Cursor cursor = dbHelport.query(DataHelper.CATEGORY_TABLE,
                categorySelection, "rid = ?", new String[]{rid}, null,
                null, null);
        if (cursor.moveToFirst()) {
            category = mappingCursor2Category(cursor, false);
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        return category;
    }

    /**
     * MaiKuStorage addNote 添加取得Note到数据库
     *
     * @param note Note
     * @return Note
     */
    public static Note addNote(Note note) {
        SQLiteDatabase db = MaiKuStorageV2.getInstance().getWriteableDb();
        // As in addCategory, the id returned by insert (-1 on failure) is written back so that
        // updates by _id hit the new row.
        long _id = db.insert(DataHelper.NOTE_TABLE, null,
                note.toContentValue());
        note.set_ID(_id);
        return note;
    }

    /**
     * MaiKuStorage updateNote更新笔记到数据库
     *
     * @param note Note
     * @return Note
     */
    public static Note updateNote(Note note) {
        SQLiteDatabase db = MaiKuStorageV2.getInstance().getWriteableDb();
        // Writes every value from Note.toContentValue keyed by _id. The same object is returned
        // unchanged.
        db.update(DataHelper.NOTE_TABLE, note.toContentValue(), "_id = ?",
                new String[]{String.valueOf(note.get_ID())});
        return note;
    }

    /**
     * Importance is stored as the text "1" or "0" and also set on the passed note, so the caller's
     * object matches the row. Setting isUpdate=1 and isFinish=1 puts the note into
     * getUpdateNoteList and into the pending count of getNoteCountBySyncStatus.
     */
    public static Note updateNoteStar(Note note, boolean isStar) {
        ContentValues cv = new ContentValues();
        String importance = "0";
        if (isStar)
            importance = "1";
        note.setMkimportance(importance);

        cv.put("mkimportance", importance);
        cv.put("isUpdate", 1);
        cv.put("isFinish", 1);

        MaiKuStorageV2.getInstance().getWriteableDb()
                .update(DataHelper.NOTE_TABLE, cv, "_id = ?",
                        new String[]{String.valueOf(note.get_ID())});
        return note;
    }


    public static Note updateNoteLastViewTime(Note note) {
        ContentValues cv = new ContentValues();
        // The timestamp is written in the shared yyyy-MM-dd HH:mm:ss format. Because that format
        // is fixed-width and year-first, ordering the column as text in
        // getNoteListCursorBylastViewTime gives chronological order. The note object itself is not
        // modified.
        cv.put("lastviewtime", dateFormat.format(new Date()));
        MaiKuStorageV2.getInstance().getWriteableDb()
                .update(DataHelper.NOTE_TABLE, cv, "_id = ?",
                        new String[]{String.valueOf(note.get_ID())});
        return note;
    }

    /**
     * getNoteBy_ID 根据主键获取笔记
     *
     * @param _id long
     * @return Note
     */
    public static Note getNoteBy_ID(long _id) {
        Note note = null;
        Cursor cursor = null;
        // The column order matches noteSelections, so the indices in mappingCursor2Note apply.
        // SUBSTR caps how much content is loaded, so a very long note comes back shortened. There
        // is no uid filter.
        String sql = "select rid,title,SUBSTR(content,0,350000),tags,_id,cate_id,updateTime,createTime,version,encrypted,passwordHint,checksum,isDelete,sourceUrl,mkimportance from "
                + DataHelper.NOTE_TABLE + " where _id = ?";
        try {
            cursor = MaiKuStorageV2.getInstance().getReadOnlyDb()
                    .rawQuery(sql, new String[]{String.valueOf(_id)});
            if (cursor.moveToFirst()) {
                note = mappingCursor2Note(cursor);
            }
        } catch (Exception e) {
            // Any failure is printed and swallowed, so the caller sees null exactly as for a
            // missing row.
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return note;
    }

    /**
     * getNoteByRid 根据远程rid获取note
     *
     * @param rid String
     * @return Note
     */
    public static Note getNoteByRid(String rid) {
        Note note = null;

        // Loads the full content column through noteSelections. There is no uid filter, and null
        // is returned when no row has this rid.
        Cursor cursor = MaiKuStorageV2.getInstance().getReadOnlyDb()
                .query(DataHelper.NOTE_TABLE, noteSelections,
                        "rid = ?", new String[]{rid}, null, null,
                        null);
        if (cursor.moveToFirst()) {
            note = mappingCursor2Note(cursor);
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        return note;
    }

    /**
     * 根据远程id和note版本判断Note是否存在
     *
     * @param rid     远程id
     * @param version 远程版本号
     * @return boolean
     */
    public static boolean getNoteExistByRidandVersion(String rid, String version) {
        // Starts at true and flips to false only when the count is 0. For example, one stored row
        // with the same rid, version and uid gives count 1 and returns true.
        boolean isExist = true;
        Cursor cursor = MaiKuStorageV2
                .getInstance()
                .getReadOnlyDb()
                .rawQuery(
                        "select count(_id) from " + DataHelper.NOTE_TABLE
                                + " where rid = ? and version = ? and uid = ?",
                        new String[]{rid, version, Inote.getUserSndaID()});
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        if (count == 0)
            isExist = false;
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        return isExist;
    }

    /**
     * 获取没有同步的笔记数量
     *
     * @return int
     */
    public static int getNoteCountBySyncStatus() {
        int count = 0;

        // Counts a note as pending when it was never uploaded (rid null) or was updated and
        // finished (isUpdate = 1, isFinish = 1). Deleted notes are excluded. The filter is the
        // same as getNoteListCursorBySyncStatus, so the count matches that cursor's rows.
        Cursor cursor = MaiKuStorageV2
                .getInstance()
                .getReadOnlyDb()
                .rawQuery(
                        "select count(_id) from "
                                + DataHelper.NOTE_TABLE
                                + " where uid = ? and (rid is null or (isUpdate = 1 and isFinish = 1)) and isDelete = 0 ",
                        new String[]{Inote.getUserSndaID()});

        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }

        if (cursor != null && !cursor.isClosed())
            cursor.close();
        return count;
    }

    /**
     * Builds a map of rid to version over all of the user's notes, deleted ones included. All rows
     * with a null rid share HashMap's single null key, and a duplicate rid keeps the version of
     * the last row read.
     */
    public static Map<String, String> getNotesRidandVersionByUserID() {
        Map<String, String> ridandversion = new HashMap<String, String>();

        Cursor cursor = null;
        try {
            cursor = MaiKuStorageV2.getInstance().getReadOnlyDb()
                    .rawQuery(
                            "select rid,version from "
                                    + DataHelper.NOTE_TABLE
                                    + " where uid = ?",
                            new String[]{Inote.getUserSndaID()});
            if (cursor.moveToFirst()) {
                do {
                    ridandversion.put(cursor.getString(0),
                            cursor.getString(1));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // A failure part-way through is swallowed, and the entries read so far are still
            // returned.
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return ridandversion;
    }

    /**
     * getDeleteForeverNoteList 获取彻底删除笔记的信息，即本地存在但不在给定远程id列表中的笔记
     *
     * @param arrs List
     * @return List
     */
    public static List<Note> getDeleteForeverNoteList(List<String> arrs) {
        List<Note> notes = null;
        StringBuilder conditon = new StringBuilder();
        // Turns each id into a quoted, comma-separated list item. For example, ["a1","b2"] becomes
        // 'a1','b2', with a trailing comma that is removed below.
        for (String arr : arrs) {
            // 转义单引号，避免破坏 SQL 语句
            conditon.append("'").append(arr == null ? null : arr.replace("'", "''")).append("'").append(",");
        }
        // Empty input returns null rather than an empty list, so callers must check for null
        // before iterating.
        if (conditon.length() == 0) {
            return null;
        }
        conditon.deleteCharAt(conditon.length() - 1);
        notes = new ArrayList<Note>();
        // Finds the user's live local notes whose rid is set but missing from the given list. Only
        // rid, _id and version are filled on the returned Note objects.
        Cursor cursor = MaiKuStorageV2
                .getInstance()
                .getReadOnlyDb()
                .rawQuery(
                        "select rid,_id,version from "
                                + DataHelper.NOTE_TABLE
                                + " where uid = ? and rid NOT IN ("
                                + conditon.toString()
                                + ") and rid not null and isDelete = 0",
                        new String[]{Inote.getUserSndaID()});

        if (cursor.moveToFirst()) {
            do {
                Note note = new Note();
                note.setRid(cursor.getString(0));
                note.set_ID(cursor.getLong(1));
                note.setVersion(cursor.getString(2));
                notes.add(note);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        return notes;
    }

    /**
     * getDeleteNoteList 获取删除的笔记
     *
     * @return List
     */
    public static List<Note> getDeleteNoteList() {
        // Via getNoteList, returns soft-deleted notes whose deletion is ready to report (isFinish
        // = 1), with full content.
        StringBuilder sbu = new StringBuilder();
        sbu.append(" and isDelete = 1 and isFinish = 1");
        return getNoteList(sbu.toString());
    }

    /**
     * getUpdateNoteList 获取更新的笔记
     *
     * @return List
     */
    public static List<Note> getUpdateNoteList() {
        // Notes marked by updateNoteByStatus with isAdd false, or by updateNoteStar, which always
        // sets both flags to 1.
        StringBuilder sbu = new StringBuilder();
        sbu.append(" and isUpdate = 1 and isFinish = 1");
        return getNoteList(sbu.toString());
    }

    /**
     * getCreateNoteList 获取新建的笔记
     *
     * @return List
     */
    public static List<Note> getCreateNoteList() {
        // Live notes that have no rid yet, i.e. created locally and not yet uploaded.
        StringBuilder sbu = new StringBuilder();
        sbu.append(" and isDelete = 0 and rid is null");
        return getNoteList(sbu.toString());
    }

    /**
     * getNoteList 根据条件查询笔记
     *
     * @param where String
     * @return List
     */
    private static List<Note> getNoteList(String where) {
        List<Note> notes = new ArrayList<Note>();
        // The where text is appended after "uid = ? " and must begin with " and". Rows are
        // returned in the database's order, since no sort is given.
        Cursor cursor = MaiKuStorageV2.getInstance().getReadOnlyDb()
                .query(DataHelper.NOTE_TABLE, noteSelections,
                        "uid = ? " + where, new String[]{Inote.getUserSndaID()},
                        null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                Note note = mappingCursor2Note(cursor);
                notes.add(note);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        return notes;
    }

    /**
     * getNearlyNoteList 获取最近更新的笔记
     *
     * @param limitUnmber String
     * @return List
     */
    public static List<Note> getNearlyNoteList(String limitUnmber) {
        List<Note> notes = new ArrayList<Note>();
        Cursor cursor = null;
        try {
            // limitUnmber is inserted as the LIMIT text. For example, "20" returns the 20 most
            // recently updated live notes. Content is shortened with SUBSTR because the rows serve
            // as previews.
            cursor = MaiKuStorageV2
                    .getInstance()
                    .getReadOnlyDb()
                    .rawQuery(
                            "select rid,title,SUBSTR(content,0,140),tags,_id,cate_id,updateTime,createTime,version,encrypted,passwordHint,checksum,isDelete,sourceUrl,mkimportance  from "
                                    + DataHelper.NOTE_TABLE + " where uid = ? and isDelete = 0 order by updateTime desc limit "
                                    + limitUnmber,
                            new String[]{Inote.getUserSndaID()});
            if (cursor.moveToFirst()) {
                do {
                    Note note = mappingCursor2Note(cursor);
                    notes.add(note);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Errors are swallowed, and the list read so far is returned.
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return notes;
    }

    /**
     * MaiKuStorage deleteNoteByStatus 根据条件将删除笔记信息存到database
     *
     * @param note  Note
     * @param isAdd boolean
     */
    public static void deleteNoteByStatus(Note note, boolean isAdd) {
        // Same isAdd rule as for categories: true leaves isFinish 0, so getDeleteNoteList skips
        // the note. The note's attachments are not marked here.
        ContentValues cv = new ContentValues();
        cv.put("isDelete", 0x1);
        cv.put("isFinish", isAdd ? 0x0 : 0x1);
        SQLiteDatabase db = MaiKuStorageV2.getInstance().getWriteableDb();
        db.update(DataHelper.NOTE_TABLE, cv, "_id = ?", new String[]{
                String.valueOf(note.get_ID())
        });
    }

    /**
     * MaiKuStorage updateNoteByStatus 根据条件将更新笔记信息存到database
     *
     * @param note  Note
     * @param isAdd boolean
     */
    public static void updateNoteByStatus(Note note, boolean isAdd) {
        // With isAdd false, the note gets isUpdate=1 and isFinish=1 and appears in
        // getUpdateNoteList and in the pending count.
        ContentValues cv = new ContentValues();
        cv.put("isUpdate", 0x1);
        cv.put("isFinish", isAdd ? 0x0 : 0x1);
        MaiKuStorageV2.getInstance()
                .getWriteableDb()
                .update(DataHelper.NOTE_TABLE, cv, "_id = ?",
                        new String[]{String.valueOf(note.get_ID())});
    }

    /**
     * 更新笔记的标签
     *
     * @param note Note
     */
    public static void updateNoteTag(Note note) {
        // Writes only the tags column, leaving the sync flags untouched.
        ContentValues cv = new ContentValues();
        cv.put("tags", note.getTags());
        SQLiteDatabase db = MaiKuStorageV2.getInstance().getWriteableDb();
        db.update(DataHelper.NOTE_TABLE, cv, "_id = ?", new String[]{
                String.valueOf(note.get_ID())
        });
    }

    /**
     * addAttachFile 添加附件
     *
     * @param attachFile AttachFile
     */
    public static void addAttachFile(AttachFile attachFile) {
        // Only an attachment whose id is 0 is inserted. The new row id is not written back, so
        // getId() stays 0 on this object after the insert.
        if (attachFile.getId() == 0) {
            SQLiteDatabase db = MaiKuStorageV2.getInstance().getWriteableDb();
            db.insert(DataHelper.ATTACH_TABLE, null,
                    attachFile.toContentValue());
        }
    }

    /**
     * Keyed by getId(), so an attachment that still has id 0 matches no stored row.
     */
    public static void updateAttachFile(AttachFile attachFile) {
        SQLiteDatabase db = MaiKuStorageV2.getInstance().getWriteableDb();
        db.update(DataHelper.ATTACH_TABLE, attachFile.toContentValue(),
                "_id = ?", new String[]{
                        String.valueOf(attachFile.getId())
                });
    }

    /**
     * 为了clean修改的附件
     *
     * @param note_id 笔记主键
     * @param doSave  是否保存修改
     */
    public static void updateAttachForEdit(long note_id, boolean doSave) {
        // The save branch removes the disk files of attachments that deleteAttachByStatus marked
        // (isDelete = 1, operate = 1). It then clears operate on every changed attachment of the
        // note. The rows keep isDelete = 1, so the deletion can still be reported later.
        if (doSave) {
            // 用于删除原有数据文件
            Cursor deleteCursor = MaiKuStorageV2
                    .getInstance()
                    .getReadOnlyDb()
                    .query(DataHelper.ATTACH_TABLE, new String[]{
                                    "_id"
                            },
                            "note_id = ? and isDelete = 1 and operate = 1",
                            new String[]{String.valueOf(note_id)},
                            null, null, "_id");
            if (deleteCursor != null) {
                // Each id is looked up again to reach its file. This must happen before any row is
                // changed or deleted, so that the lookup still finds the attachment.
                while (deleteCursor.moveToNext()) {
                    getAttachFileBy_id(deleteCursor.getInt(0)).getFile()
                            .delete();
                }
            }
            deleteCursor.close();

            // 更新附件的状态
            ContentValues values = new ContentValues();
            // Resets every non-zero operate to 0, covering rows with operate 1 and rows with
            // operate 2, so they become ordinary rows again.
            values.put("operate", 0x0);
            MaiKuStorageV2
                    .getInstance()
                    .getWriteableDb()
                    .update(DataHelper.ATTACH_TABLE, values,
                            "note_id = ? and operate != 0",
                            new String[]{String.valueOf(note_id)});

        } else {
            // The discard branch first deletes the disk files of rows with operate 2 and no rid,
            // while those rows still exist to be looked up.
            Cursor deleteCursor = MaiKuStorageV2.getInstance()
                    .getReadOnlyDb()
                    .query(DataHelper.ATTACH_TABLE, new String[]{
                                    "_id"
                            },
                            "rid is null and note_id = ? and operate = 2",
                            new String[]{String.valueOf(note_id)}, null,
                            null, null);
            if (deleteCursor != null) {
                while (deleteCursor.moveToNext()) {
                    getAttachFileBy_id(deleteCursor.getInt(0)).getFile()
                            .delete();
                }
            }
            deleteCursor.close();
            // Then removes all rows of the note with operate 2, whether or not they have a rid.
            MaiKuStorageV2.getInstance().getWriteableDb()
                    .delete(DataHelper.ATTACH_TABLE,
                            "note_id = ? and operate = 2",
                            new String[]{String.valueOf(note_id)});
            // Rows marked deleted during the edit (isDelete = 1 with non-zero operate) are
            // restored by resetting isDelete, operate and isFinish to 0, undoing
            // deleteAttachByStatus.
            ContentValues values = new ContentValues();
            values.put("isDelete", 0x0);
            values.put("operate", 0x0);
            values.put("isFinish", 0x0);
            MaiKuStorageV2
                    .getInstance()
                    .getWriteableDb()
                    .update(DataHelper.ATTACH_TABLE, values,
                            "note_id = ? and operate != 0 and isDelete = 1",
                            new String[]{String.valueOf(note_id)});
        }
    }

    /**
     * deleteAttachByStatus 根据条件将删除附件信息存到database
     *
     * @param attachFile AttachFile
     * @param isAdd      boolean
     */
    public static void deleteAttachByStatus(AttachFile attachFile, boolean isAdd) {
        // Soft delete that sets operate to 1 for updateAttachForEdit to act on. isFinish becomes 1
        // only when the attachment has a rid and isAdd is false. For example, an attachment with a
        // null rid always gets isFinish 0, so getDeleteAttachFileList never returns it.
        ContentValues cv = new ContentValues();
        cv.put("isDelete", 0x1);
        cv.put("operate", 0x1);
        cv.put("isFinish", attachFile.getRid() == null ? 0x0
                : isAdd ? 0x0 : 0x1);
        SQLiteDatabase db = MaiKuStorageV2.getInstance().getWriteableDb();
        db.update(DataHelper.ATTACH_TABLE, cv, "_id = ?", new String[]{
                String.valueOf(attachFile.getId())
        });

        // A .pen attachment also marks its companion image with the same values. For example,
        // "sketch.pen" gives len 6 and the companion "sketch.png". The match is by filename only,
        // across all notes.
        if (attachFile.getFileName().endsWith(".pen")) {
            int len = attachFile.getFileName().lastIndexOf(".pen");
            String fileName = attachFile.getFileName().substring(0, len)
                    + ".png";
            db.update(DataHelper.ATTACH_TABLE, cv, "filename = ?",
                    new String[]{fileName});

        }
        // Same companion rule: "x.hw" also marks the row named "x.jpg".
        if (attachFile.getFileName().endsWith(".hw")) {
            int len = attachFile.getFileName().lastIndexOf(".hw");
            String fileName = attachFile.getFileName().substring(0, len)
                    + ".jpg";
            db.update(DataHelper.ATTACH_TABLE, cv, "filename = ?",
                    new String[]{fileName});

        }
        // Same companion rule: "x.scrawl" also marks the row named "x.jpg".
        if (attachFile.getFileName().endsWith(".scrawl")) {
            int len = attachFile.getFileName().lastIndexOf(".scrawl");
            String fileName = attachFile.getFileName().substring(0, len)
                    + ".jpg";
            db.update(DataHelper.ATTACH_TABLE, cv, "filename = ?",
                    new String[]{fileName});

        }
    }

    /**
     * MaiKuStorage getAttachByNote_idAndName 根据note主键和附件名称获取对应的附件
     *
     * @param fileName String
     * @param note_id  long
     * @return AttachFile
     */
    public static AttachFile getAttachByNote_idAndName(String fileName,
                                                       long note_id) {
        AttachFile attachFile = null;
        // Only non-deleted rows match. When several rows share the name within the note, the first
        // one returned is used.
        Cursor cursor = MaiKuStorageV2
                .getInstance()
                .getReadOnlyDb()
                .query(DataHelper.ATTACH_TABLE, attachQeurySelection,
                        " filename = ? and note_id = ? and isDelete = 0",
                        new String[]{fileName, String.valueOf(note_id)}, null,
                        null, null);
        if (cursor.moveToFirst()) {
            attachFile = mappingCursor2AttachFile(cursor);
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        return attachFile;
    }

    /**
     * 根据远程id获得附件
     *
     * @param rid
     * @return AttachFile
     */
    public static AttachFile getAttachFileByRid(String rid) {
        AttachFile attachFile = null;
        // Has no uid or isDelete filter. The first row with this rid is returned, or null when
        // there is none.
        Cursor cursor = MaiKuStorageV2
                .getInstance()
                .getReadOnlyDb()
                .query(DataHelper.ATTACH_TABLE, attachQeurySelection, "rid = ? ",
                        new String[]{rid}, null, null, null);
        if (cursor.moveToFirst()) {
            attachFile = mappingCursor2AttachFile(cursor);
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        return attachFile;
    }

    /**
     * getAttachFileBy_id 根据主键获取附件
     *
     * @param _id long
     * @return AttachFile
     */
    public static AttachFile getAttachFileBy_id(long _id) {
        AttachFile attachFile = null;
        // Looks up by primary key and includes deleted rows, which updateAttachForEdit relies on
        // to find files of rows marked deleted.
        Cursor cursor = MaiKuStorageV2
                .getInstance()
                .getReadOnlyDb()
                .query(DataHelper.ATTACH_TABLE, attachQeurySelection,
                        "_id = ? ", new String[]{String.valueOf(_id)}, null,
                        null, null);
        if (cursor.moveToFirst()) {
            attachFile = mappingCursor2AttachFile(cursor);
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        return attachFile;
    }

    /**
     * getAttachFileListByNote_ID 根据note主键获取对应的附件列表
     *
     * @param _id long
     * @return List
     */
    public static List<AttachFile> getAttachFileListByNote_ID(long _id) {
        List<AttachFile> attachFiles = new ArrayList<AttachFile>();
        Cursor cursor = null;
        try {
            // Lists only live attachments with filetype 0, in _id order, which is insertion order.
            // Errors are swallowed, and the rows read so far are returned.
            cursor = MaiKuStorageV2
                    .getInstance()
                    .getReadOnlyDb()
                    .query(DataHelper.ATTACH_TABLE, attachQeurySelection,
                            "note_id = ? and isDelete = 0  and filetype = 0 ",
                            new String[]{String.valueOf(_id)},
                            null, null, "_id");
            if (cursor.moveToFirst()) {
                do {
                    AttachFile attachFile = mappingCursor2AttachFile(cursor);
                    attachFiles.add(attachFile);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return attachFiles;
    }

    /**
     * getAttachFileListCountByNote_ID 根据note主键获取对应的附件个数
     *
     * @param _id long
     * @return int
     */
    public static int getAttachFileListCountByNote_ID(long _id) {
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = MaiKuStorageV2
                    .getInstance()
                    .getReadOnlyDb()
                    .query(DataHelper.ATTACH_TABLE,
                            new String[]{
                                    "_id"
                            },
                            "note_id = ? and isDelete =0  and filetype = 0",
                            new String[]{String.valueOf(_id)},
                            null, null, "_id");
            // getCount returns the number of matching rows. The filter is the same as
            // getAttachFileListByNote_ID, without a uid condition, unlike getAttachCountByNote_id.
            count = cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return count;
    }

    /**
     * getDeleteAttachFileList 获取删除的附件
     *
     * @return List
     */
    public static List<AttachFile> getDeleteAttachFileList() {
        List<AttachFile> attachFiles = new ArrayList<AttachFile>();
        // Uploaded attachments (rid present) that were soft-deleted with isFinish = 1, i.e.
        // deletions ready to report.
        Cursor cursor = MaiKuStorageV2
                .getInstance()
                .getReadOnlyDb()
                .query(DataHelper.ATTACH_TABLE,
                        attachQeurySelection,
                        "uid = ? and isDelete = 1 and isFinish = 1 and rid not null",
                        new String[]{Inote.getUserSndaID()}, null,
                        null, null);

        if (cursor.moveToFirst()) {
            do {
                AttachFile attachFile = mappingCursor2AttachFile(cursor);
                attachFiles.add(attachFile);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        return attachFiles;
    }

    /**
     * getCreateAttachFileList 获取增加的附件
     *
     * @return List
     */
    public static List<AttachFile> getCreateAttachFileList() {
        List<AttachFile> attachFiles = new ArrayList<AttachFile>();
        // Requiring operate = 0 leaves out attachments that are still inside an unsaved edit.
        Cursor cursor = MaiKuStorageV2
                .getInstance()
                .getReadOnlyDb()
                .query(DataHelper.ATTACH_TABLE,
                        attachQeurySelection,
                        "uid = ? and rid is null and operate = 0 and isDelete = 0",
                        new String[]{Inote.getUserSndaID()}, null,
                        null, null);
        if (cursor.moveToFirst()) {
            do {
                AttachFile attachFile = mappingCursor2AttachFile(cursor);
                attachFiles.add(attachFile);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        return attachFiles;
    }

    /**
     * 添加标签
     *
     * @param tag Tag
     */
    public static void addTag(Tag tag) {
        // A null tag, a null name or a whitespace-only name is ignored without any signal.
        String name = tag == null ? null : tag.getName();
        if (tag == null || name == null || name.trim().length() == 0)
            return;
        // A name that checkTagExist reports as present is not inserted again, and the caller is
        // not told which case happened.
        boolean isExist = checkTagExist(name);
        if (!isExist) {
            ContentValues values = tag.toContentValue();
            MaiKuStorageV2.getInstance().getWriteableDb()
                    .insert(DataHelper.TAG_TABLE, null, values);
        }
    }

    /**
     * 删除标签
     *
     * @param tag Tag
     */
    public static void deleteTag(Tag tag) {
        // Hard delete by id. Notes' tags columns are not changed here.
        MaiKuStorageV2
                .getInstance()
                .getWriteableDb()
                .delete(DataHelper.TAG_TABLE, "_id = ? ",
                        new String[]{String.valueOf(tag.getId())});
    }

    /**
     * 判断是否有重复的标签
     *
     * @param tagName
     * @return boolean
     */
    public static boolean checkTagExist(String tagName) {
        boolean isExist = true;

        // LIKE without wildcards compares the whole name, and SQLite's LIKE ignores ASCII case, so
        // "Work" and "work" count as the same tag.
        Cursor cursor = MaiKuStorageV2
                .getInstance()
                .getReadOnlyDb()
                .rawQuery(
                        "select count(_id) from " + DataHelper.TAG_TABLE
                                + " where name like ? and uid = ?",
                        new String[]{tagName, Inote.getUserSndaID()});
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        if (count == 0)
            isExist = false;
        return isExist;
    }

    /**
     * MaiKuStorage getDefaultCategory 获取默认笔记分类
     *
     * @return Category
     */
    public static Category getDefaultCategory() {

        Cursor cursor = null;
        Category category = null;
        try {
            // The default category is the user's row with ndefault = 1 and accessLevel = 0. The
            // lowest _id wins when several match.
            cursor = MaiKuStorageV2
                    .getInstance()
                    .getReadOnlyDb()
                    .query(DataHelper.CATEGORY_TABLE,
                            new String[]{
                                    "rid", "name", "accessLevel", "count",
                                    "_id", "p_id"
                            },
                            "uid = ? and ndefault = 1 and accessLevel = 0",
                            new String[]{Inote.getUserSndaID()},
                            null, null, "_id");
            // The Category is created before the row check, so a missing row, or a query error
            // after this point, returns an empty Category rather than null.
            category = new Category();
            if (cursor != null && cursor.moveToFirst()) {
                // Indices follow the six-column projection above, not categorySelection. For
                // example, _id is index 4 here but index 5 there.
                category.setRid(cursor.getString(0));
                category.setName(cursor.getString(1));
                category.setAccessLevel(cursor.getInt(2));
                category.setNoteCount(cursor.getInt(3));
                category.set_ID(cursor.getInt(4));
                category.set_pid(cursor.getLong(5));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return category;
    }

    /**
     * MaiKuStorage getNoteListCountByCate_id 根据分类的主键计算分类下笔记的数量
     *
     * @param cate_id long
     * @return int
     */
    public static int getNoteListCountByCate_id(long cate_id) {
        int count = 0;

        // A live count, not the stored count column. mappingCursor2Category uses it when a recount
        // is requested.
        Cursor cursor = MaiKuStorageV2
                .getInstance()
                .getReadOnlyDb()
                .rawQuery(
                        "select count(_id) from " + DataHelper.NOTE_TABLE
                                + " where cate_id = ? and isDelete = 0 and uid = ?",
                        new String[]{String.valueOf(cate_id), Inote.getUserSndaID()});

        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }

        if (cursor != null && !cursor.isClosed())
            cursor.close();
        return count;
    }

    /**
     * MaiKuStorage getNoteTotalCount 获取当前用户未删除笔记的总数
     *
     * @return int
     */
    public static int getNoteTotalCount() {
        int count = 0;

        // Counts the current user's notes that are not soft-deleted.
        Cursor cursor = MaiKuStorageV2
                .getInstance()
                .getReadOnlyDb()
                .rawQuery(
                        "select count(_id) from " + DataHelper.NOTE_TABLE
                                + " where isDelete = 0 and uid = ?",
                        new String[]{Inote.getUserSndaID()});

        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }

        if (cursor != null && !cursor.isClosed())
            cursor.close();

        return count;
    }


    public static int getNoteLastViewTimeCount() {
        int count = 0;

        // Only notes that updateNoteLastViewTime has stamped have a non-null lastviewtime.
        Cursor cursor = MaiKuStorageV2
                .getInstance()
                .getReadOnlyDb()
                .rawQuery(
                        "select count(_id) from " + DataHelper.NOTE_TABLE
                                + " where isDelete = 0 and uid = ? and lastviewtime not null",
                        new String[]{Inote.getUserSndaID()});

        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }

        if (cursor != null && !cursor.isClosed())
            cursor.close();

        return count;
    }


    public static int getNoteStarCount() {
        int count = 0;
        // Counts live notes whose mkimportance was set to "1" by updateNoteStar.
        Cursor cursor = MaiKuStorageV2
                .getInstance()
                .getReadOnlyDb()
                .rawQuery(
                        "select count(_id) from " + DataHelper.NOTE_TABLE
                                + " where isDelete = 0 and uid = ? and mkimportance= 1 ",
                        new String[]{Inote.getUserSndaID()});

        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }

        if (cursor != null && !cursor.isClosed())
            cursor.close();

        return count;
    }


    /**
     * MaiKuStorage getNoteTotalCountWithDelete 获取用户的全部笔记数量，包括已删除的
     *
     * @param uid 用户id
     * @return int
     */
    public static int getNoteTotalCountWithDelete(String uid) {
        int count = 0;
        Cursor cursor = null;
        try {
            // Counts every row for the given uid, deleted ones included. This query uses the
            // writable handle.
            cursor = MaiKuStorageV2
                    .getInstance()
                    .getWriteableDb()
                    .rawQuery(
                            "select count(_id),title from "
                                    + DataHelper.NOTE_TABLE
                                    + " where uid = ?",
                            new String[]{uid});

            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return count;
    }

    /**
     * MaiKuStorage getAttachCountByNote_id 根据主键计算附件的个数
     *
     * @param _id long
     * @return int
     */
    public static int getAttachCountByNote_id(long _id) {
        int count = 0;
        Cursor cursor = MaiKuStorageV2
                .getInstance()
                .getReadOnlyDb()
                .rawQuery(
                        "select count(1) from " + DataHelper.ATTACH_TABLE
                                + " where isDelete = 0 and  note_id = ? and uid = ? and filetype = 0",
                        new String[]{String.valueOf(_id), Inote.getUserSndaID()});

        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();

        return count;
    }

    /**
     * MaiKuStorage getNoteListByKey 根据关键字获取笔记的信息
     *
     * @param key String
     * @return Cursor
     */
    public static Cursor getNoteListCursorByKey(String key) {

        // The key is wrapped in % so it matches anywhere in title, content or tags. The returned
        // cursor has its own column layout (content aliased, shortened with substr) and is not
        // meant for mappingCursor2Note. The caller must close it.
        key = "%" + key + "%";
        Cursor cursor = MaiKuStorageV2
                .getInstance()
                .getReadOnlyDb()
                .rawQuery(
                        "select rid,title,updateTime, _id, cate_id ,isDelete,version,encrypted,substr(content,0,400) as content ,tags  from "
                                + DataHelper.NOTE_TABLE
                                + " where uid = ? and (title like ? or content like ? or tags like ?) and isDelete = 0 order by updateTime desc",
                        new String[]{Inote.getUserSndaID(), key, key, key});
        return cursor;
    }

    public static Cursor getNoteListCursorBySyncStatus() {
        // Same pending filter as getNoteCountBySyncStatus, newest update first. The caller closes
        // the cursor.
        Cursor cursor = MaiKuStorageV2
                .getInstance()
                .getReadOnlyDb()
                .rawQuery(
                        "select rid,title,updateTime, _id, cate_id ,isDelete,version,encrypted,substr(content,0,400) as content ,tags  from "
                                + DataHelper.NOTE_TABLE
                                + " where uid = ? and (rid is null or (isUpdate = 1 and isFinish = 1)) and isDelete = 0 order by updateTime desc",
                        new String[]{Inote.getUserSndaID()});

        return cursor;
    }


    public static Cursor getNoteListCursorBylastViewTime() {
        // Lists notes that have been opened at least once, most recently viewed first. Text order
        // is chronological thanks to the fixed timestamp format.
        Cursor cursor = MaiKuStorageV2
                .getInstance()
                .getReadOnlyDb()
                .rawQuery(
                        "select rid,title,updateTime, _id, cate_id ,isDelete,version,encrypted,substr(content,0,400) as content ,tags  from "
                                + DataHelper.NOTE_TABLE
                                + " where uid = ? and lastviewtime not null and isDelete = 0 order by lastViewTime desc",
                        new String[]{Inote.getUserSndaID()});

        return cursor;
    }


    /**
     * MaiKuStorage getNoteListByCate_id 获取笔记的基本信息
     *
     * @param cate_id 分类主键
     * @return Cursor
     */
    public static Cursor getNoteListCursorByCate_id(long cate_id) {
        Cursor cursor = null;
        // A cate_id of 0 selects all live notes of the user. That branch also returns uid as an
        // eleventh column.
        if (cate_id != 0) {
            cursor = MaiKuStorageV2
                    .getInstance()
                    .getReadOnlyDb()
                    .rawQuery(
                            "select rid,title,updateTime, _id, cate_id ,isDelete,version,encrypted,substr(content,0,400) as content ,tags from notes where uid = ? and cate_id = ? and isDelete = 0 order by updateTime desc",
                            new String[]{Inote.getUserSndaID(),
                                    String.valueOf(cate_id)});
        } else {
            cursor = MaiKuStorageV2
                    .getInstance()
                    .getReadOnlyDb()
                    .rawQuery(
                            "select rid,title,updateTime, _id, cate_id ,isDelete,version,encrypted,substr(content,0,400) as content ,tags ,uid  from "
                                    + DataHelper.NOTE_TABLE
                                    + " where uid = ? and isDelete = 0 order by updateTime desc ",
                            new String[]{Inote.getUserSndaID()});
        }
        return cursor;
    }


    /**
     * getNoteListByTag 根据标签获取笔记的基本信息
     *
     * @param tag String
     * @return Cursor
     */
    public static Cursor getNoteListCursorByTags(String tag) {

        // Substring match, so the tag "work" also matches notes whose tags contain "homework".
        String conditon = "%" + tag + "%";

        Cursor cursor = MaiKuStorageV2
                .getInstance()
                .getReadOnlyDb()
                .rawQuery(
                        "select rid,title,updateTime, _id, cate_id ,isDelete,version,encrypted,substr(content,0,400) as content,tags from "
                                + DataHelper.NOTE_TABLE
                                + " where uid = ? and tags like ? and isDelete = 0 order by updateTime desc",
                        new String[]{Inote.getUserSndaID(), conditon});
        return cursor;
    }

    /**
     * Lists starred live notes, newest update first. The caller closes the cursor.
     */
    public static Cursor getNoteListCursorByStar() {
        Cursor cursor = MaiKuStorageV2
                .getInstance()
                .getReadOnlyDb()
                .rawQuery(
                        "select rid,title,updateTime, _id, cate_id ,isDelete,version,encrypted,substr(content,0,400) as content,tags from "
                                + DataHelper.NOTE_TABLE
                                + " where uid = ? and isDelete = 0 and mkimportance = 1 order by updateTime desc",
                        new String[]{Inote.getUserSndaID()});
        return cursor;
    }


    /**
     * MaiKuStorage getTagListCursor 根据用户id获取标签
     *
     * @return Cursor
     */
    public static Cursor getTagListCursor() {
        // Newest tags first by _id. Deleted notes do not affect this list, since tags live in
        // their own table.
        Cursor cursor = MaiKuStorageV2
                .getInstance()
                .getReadOnlyDb()
                .rawQuery(
                        "select _id,name,color from " + DataHelper.TAG_TABLE
                                + " where uid = ? order by _id desc",
                        new String[]{Inote.getUserSndaID()});
        return cursor;
    }

    public static String getTagByNote_id(Note note) {
        Cursor cursor = MaiKuStorageV2
                .getInstance()
                .getReadOnlyDb()
                .rawQuery(
                        "select tags from " + DataHelper.NOTE_TABLE
                                + " where uid = ? and _id = ?",
                        new String[]{Inote.getUserSndaID(),
                                String.valueOf(note.get_ID())});
        // Returns "" when no row matches, but null when the row exists with a null tags column.
        String tag = "";
        if (cursor.moveToFirst()) {
            tag = cursor.getString(0);
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        return tag;
    }

    /**
     * 构造note
     *
     * @return Note
     */
    private static Note mappingCursor2Note(Cursor cursor) {
        // Indices 0 to 14 must match the column order of noteSelections and of the raw selects in
        // getNoteBy_ID and getNearlyNoteList.
        Note note = new Note();
        note.setRid(cursor.getString(0));
        note.setTitle(cursor.getString(1));
        note.setContent(cursor.getString(2));
        note.setTags(cursor.getString(3));
        note.set_ID(cursor.getLong(4));
        note.setCate_id(cursor.getLong(5));
        // If parsing updateTime fails, createTime is not attempted, and both stay unset on the
        // note.
        try {
            note.setUpdateTime(dateFormat.parse(cursor.getString(6)));
            note.setCreateTime(dateFormat.parse(cursor.getString(7)));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        note.setVersion(cursor.getString(8));
        note.setEncrypted(cursor.getInt(9));
        note.setPasswordHint(cursor.getString(10));
        note.setCheckSum(cursor.getString(11));
        note.setDelete(cursor.getInt(12));
        note.setSourceUrl(cursor.getString(13));
        note.setMkimportance(cursor.getString(14));
        return note;
    }

    /**
     * attachQeurySelection 附件查询字段
     */
    private static final String[] attachQeurySelection = new String[]{
            "_id", "filename", "filepath", "filesize", "filetype",
            "uploadTime", "note_id", "rid", "isUpdate", "isDelete",
            "isFinish", "version"
    };
    /**
     * noteSelections 记事本查询字段
     */
    private static final String[] noteSelections = new String[]{
            "rid", "title", "content", "tags", "_id", "cate_id",
            "updateTime", "createTime", "version", "encrypted",
            "passwordHint", "checksum", "isDelete", "sourceUrl","mkimportance"
    };
    /**
     * categorySelection 分类查询字段
     */
    private static final String[] categorySelection = new String[]{
            "rid", "name", "accessLevel", "ndefault", "count",
            "_id", "version", "p_id", "isDelete", "uid"
    };

    /**
     * 构造分类
     *
     * @return Category
     */
    private static Category mappingCursor2Category(Cursor cursor,
                                                   boolean isCountNeeded) {
        // Indices 0 to 9 follow categorySelection. Reordering that array silently shifts every
        // field.
        Category category = new Category();
        category.setRid(cursor.getString(0));
        category.setName(cursor.getString(1));
        category.setAccessLevel(cursor.getInt(2));
        int isDefault = cursor.getInt(3);
        category.setDefault(isDefault);
        category.setNoteCount(cursor.getInt(4));
        category.set_ID(cursor.getInt(5));
        category.setVersion(cursor.getString(6));
        category.set_pid(cursor.getLong(7));
        category.setDelete(cursor.getInt(8));
        category.setUserID(cursor.getString(9));

        // Replaces the stored count from index 4 with a fresh count of the category's live notes,
        // at the cost of one extra query.
        if (isCountNeeded)
            category.setNoteCount(getNoteListCountByCate_id(category
                    .get_ID()));
        return category;
    }

    /**
     * 构造分类
     *
     * @return Category
     */
    private static Category mappingCursor2CategorySimple(Cursor cursor) {
        // Reads only rid, name, accessLevel, ndefault, _id and p_id. Count, version, isDelete and
        // uid (indices 4, 6, 8, 9) keep Category's defaults.
        Category category = new Category();
        category.setRid(cursor.getString(0));
        category.setName(cursor.getString(1));
        category.setAccessLevel(cursor.getInt(2));
        int isDefault = cursor.getInt(3);
        category.setDefault(isDefault);

        category.set_ID(cursor.getInt(5));

        category.set_pid(cursor.getLong(7));
        return category;
    }

    /**
     * 构造附件
     *
     * @return AttachFile
     */
    private static AttachFile mappingCursor2AttachFile(Cursor cursor) {
        // Indices 0 to 11 follow attachQeurySelection. A parse failure leaves uploadTime unset,
        // and mapping continues.
        AttachFile attachFile = new AttachFile();
        attachFile.setId(cursor.getInt(0));
        attachFile.setFileName(cursor.getString(1));
        attachFile.setFileDownPath(cursor.getString(2));
        attachFile.setFileSize(cursor.getInt(3));
        attachFile.setFileType(cursor.getInt(4));
        try {
            attachFile.setUploadTime(dateFormat.parse(cursor.getString(5)));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        attachFile.setNote_id(cursor.getInt(6));
        attachFile.setRid(cursor.getString(7));
        attachFile.setUpdate(cursor.getInt(8));
        attachFile.setDelete(cursor.getInt(9));
        attachFile.setFinish(cursor.getInt(10));
        attachFile.setVersion(cursor.getString(11));
        return attachFile;
    }

    /**
     * getAllTagListByUserId 获取所有标签
     *
     * @return List
     */
    public static List<String> getAllTagListByUserId() {
        // The HashSet removes duplicates across notes, so the returned list has no fixed order.
        Set<String> tags = new HashSet<String>();
        Cursor cursor = MaiKuStorageV2
                .getInstance()
                .getReadOnlyDb()
                .rawQuery(
                        "select tags from " + DataHelper.NOTE_TABLE
                                + " where uid = ? and isDelete = 0",
                        new String[]{Inote.getUserSndaID()});
        if (cursor.moveToFirst()) {
            do {
                String tagList = cursor.getString(0);
                if (tagList != null) {
                    // Tags are stored comma-separated. For example, "a,b,,a" adds a and b, since
                    // the empty piece fails StringUtil.hasText and the second "a" is a duplicate.
                    String[] tag = tagList.split(",");
                    for (String string : tag) {
                        if (StringUtil.hasText(string)) {
                            tags.add(string);
                        }
                    }
                }

            } while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed())
            cursor.close();
        return new ArrayList<String>(tags);
    }

    /**
     * getNoteCountByTag 根据标签获取笔记的数量
     *
     * @return int
     */
    public static int getNoteCountByTag(String tag) {
        int count = 0;

        // Same substring matching as getNoteListCursorByTags, so the count and that cursor's rows
        // agree.
        String conditon = "%" + tag + "%";
        Cursor cursor = MaiKuStorageV2
                .getInstance()
                .getReadOnlyDb()
                .rawQuery(
                        "select count(_id) from " + DataHelper.NOTE_TABLE
                                + " where tags like ? and isDelete = 0 and uid = ?",
                        new String[]{conditon, Inote.getUserSndaID()});

        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }

        if (cursor != null && !cursor.isClosed())
            cursor.close();
        return count;
    }

    /**
     * generateNoteCheckSum 生成笔记的checksum信息
     */
    public static void generateNoteCheckSum() {
        // Only rows whose checksum is still null are selected, so repeated calls skip notes
        // already processed.
        Cursor cursor = MaiKuStorageV2
                .getInstance()
                .getReadOnlyDb()
                .rawQuery(
                        "select content,_id from "
                                + DataHelper.NOTE_TABLE
                                + " where content not null and content != '' and checksum is null and uid = ?",
                        new String[]{Inote.getUserSndaID()});
        // Each row is updated one at a time while the read cursor is open. The finally block
        // closes the cursor even when an update throws.
        try {
            if (cursor.moveToFirst()) {
                do {
                    ContentValues values = new ContentValues();

                    String content = cursor.getString(0);
                    long _id = cursor.getLong(1);
                    values.put("checksum", StringUtil.md5(content));
                    MaiKuStorageV2
                            .getInstance()
                            .getWriteableDb()
                            .update(DataHelper.NOTE_TABLE, values,
                                    "_id = ?",
                                    new String[]{String.valueOf(_id)});
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    public static void updateLocalNoteInfo2Remote() {
        // 将 uid 为 -1 的本地数据归属到当前用户
        ContentValues cv = new ContentValues();
        // The four tables are updated one after another as separate statements, each taking the
        // current user id.
        cv.put("uid", Inote.getUserSndaID());
        SQLiteDatabase db = MaiKuStorageV2.getInstance().getWriteableDb();
        db.update(DataHelper.CATEGORY_TABLE, cv, "uid = -1", null);
        db.update(DataHelper.NOTE_TABLE, cv, "uid = -1", null);
        db.update(DataHelper.ATTACH_TABLE, cv, "uid = -1", null);
        db.update(DataHelper.TAG_TABLE, cv, "uid = -1", null);
    }

    /**
     * Removes only the row. Any file on disk is left in place.
     */
    public static void deleteAttachById(long _id) {
        MaiKuStorageV2
                .getInstance()
                .getWriteableDb()
                .delete(DataHelper.ATTACH_TABLE, "_id = ?",
                        new String[]{String.valueOf(_id)});
    }

    public static Cursor getNotesByTag(String tag) {
        // Has no uid or isDelete filter, so it matches every user's notes, deleted ones included.
        // The caller must close the cursor.
        String sql = "select _id,tags from " + DataHelper.NOTE_TABLE
                + " where tags like ?";
        return MaiKuStorageV2.getInstance().getReadOnlyDb()
                .rawQuery(sql, new String[]{"%" + tag + "%"});
    }

    /**
     * An instance method, unlike the static updateNoteTag(Note), so it needs an object from
     * getInstance(). It writes only the tags column.
     */
    public void updateNoteTag(long _id, String tag) {
        ContentValues cvm = new ContentValues();
        cvm.put("tags", tag);
        MaiKuStorageV2
                .getInstance()
                .getWriteableDb()
                .update(DataHelper.NOTE_TABLE, cvm, "_id = ?",
                        new String[]{String.valueOf(_id)});
    }


    /**
     * Returns null when no row matches or when the row's rid is null. Unlike the cursor-returning
     * methods, it closes its own cursor.
     */
    public static String getNoteRidById(long _id){
        Cursor cursor = MaiKuStorageV2.getInstance().getReadOnlyDb().query(DataHelper.NOTE_TABLE, new String[]{"rid"}, "_id = ?", new String[]{String.valueOf(_id)}, null,null,null);
        String rid = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                rid = cursor.getString(0);
            }
            cursor.close();
        }
       return  rid;
    }

}
