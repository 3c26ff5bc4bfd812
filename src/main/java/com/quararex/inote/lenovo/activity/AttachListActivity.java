/*
 * Lists the attachments of one note, loaded from storage by the row ID passed in the intent, and
 * lets the user open, re-download or download all of them, and delete them in edit mode. A row tap
 * or a context-menu choice stores the chosen attachment in selectAttachFile, which the managed
 * dialogs and the download tasks then read. A file that is missing locally, or whose length
 * differs from the recorded size, goes through a confirm dialog, a progress dialog and a
 * DownloadAttachTask, whose result is opened through openFileCheck. Each resume, delete or
 * finished download calls refresh to reload the list, the title count and the footer.
 */
package com.quararex.inote.lenovo.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.inote.lenovo.Inote;
import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.activity.drawpen.DrawPenActivity;
import com.quararex.inote.lenovo.adapter.AttachArrayAdapter;
import com.quararex.inote.lenovo.api.MaiKuStorageV2;
import com.quararex.inote.lenovo.model.AttachFile;
import com.quararex.inote.lenovo.model.Note;
import com.quararex.inote.lenovo.util.IOUtil;
import com.quararex.inote.lenovo.util.StringUtil;
import com.quararex.inote.lenovo.util.UserTask;

import java.io.File;
import java.net.SocketException;
import java.util.List;

/**
 * Runs in one of two modes set by the boolean "edit" extra: edit mode adds delete and routes
 * drawing files to their editors, view mode sends every file to the generic opener.
 */
public class AttachListActivity extends BaseListActivity {
    private enum ListEditMenu {
        OPEN, DELETE, REDOWNLOAD, DOWNLOADALL
    }

    /**
     * Kept as a field so the anonymous listeners and inner tasks can build dialogs and toasts with
     * this activity.
     */
    private Context context = this;
    private View viewLoading;
    private View viewEmpty;
    private View footView;
    /**
     * Loaded once in onCreate; its row ID keys every list reload, and its rid (or the row ID when
     * the rid is empty) names the cache folder for downloads.
     */
    private Note note;
    private AttachArrayAdapter adapter;
    private ListView listView;
    /**
     * True when started through showForEdit; it enables delete, editable rows and the pen,
     * handwriting and scrawl editors.
     */
    private boolean isEditAction;
    private TextView titleTextView;
    private Toast mToast;
    /**
     * IDs of the managed dialogs passed to showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_DOWNLOAD = 0;
    private static final int DIALOG_DOWNLOAD_LOADING = 1;
    private static final int DIALOG_DELETE = 2;
    /**
     * The attachment the current dialog or download acts on; set by a row tap or the context menu
     * and saved across recreation.
     */
    private AttachFile selectAttachFile;
    /**
     * Held so the progress dialog's cancel listener can cancel the single-file download.
     */
    private DownloadAttachTask task;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attachlist);
        // A missing extra gives 0, which is passed straight to the storage lookup.
        long noteID = getIntent().getLongExtra("noteID", 0);
        note = MaiKuStorageV2.getNoteBy_ID(noteID);
        initView();
        // Read after initView but before onResume, whose refresh hands it to the adapter when the
        // adapter is first built.
        isEditAction = getIntent().getBooleanExtra("edit", false);
        overridePendingTransition(R.anim.flyupcommon, R.anim.still);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restored before the super call because that call rebuilds any managed dialog that was
        // showing, and the download dialog reads selectAttachFile while it is built.
        selectAttachFile = (AttachFile) savedInstanceState
                .getSerializable("select_attach");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only stored when a selection exists, so a restore without one leaves the field null.
        if (selectAttachFile != null) {
            outState.putSerializable("select_attach", selectAttachFile);
        }
        super.onSaveInstanceState(outState);
    }

    private void initView() {
        viewLoading = findViewById(R.id.load);
        viewEmpty = this.findViewById(R.id.empty);
        listView = getListView();
        listView.setDivider(null);
        // The loading view stands in until refresh finds the list empty and swaps in viewEmpty.
        listView.setEmptyView(viewLoading);
        listView.setOnItemClickListener(onCursorItemClickListener);
        // The activity itself builds the menu in onCreateContextMenu.
        listView.setOnCreateContextMenuListener(this);
        titleTextView = (TextView) findViewById(R.id.nav_title_label);
        footView = findViewById(R.id.footview);
        this.findViewById(R.id.nav_back_btn).setOnClickListener(
                btnClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume makes changes saved by the drawing editors show up on return.
        refresh();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
        // Indeterminate spinner shown during both single and bulk downloads; cancelling it cancels
        // the single-file task held in task.
        case DIALOG_DOWNLOAD_LOADING: {
            ProgressDialog progressDialog = new ProgressDialog(context);
            dialog = progressDialog;
            progressDialog
                    .setMessage(getString(R.string.sync_downloading));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    if (task != null && !task.isCancelled()) {
                        task.cancel(true);
                    }
                }
            });
            break;
        }
        case DIALOG_DOWNLOAD: {
            // In edit mode the confirm message names the rendered image instead of the source
            // file: pen1.pen becomes pen1.png, hw_2.hw becomes hw_2.jpg and scrawl_3.scrawl
            // becomes scrawl_3.jpg, each in the same folder; the substring cuts of 4, 3 and 7 are
            // the lengths of the .pen, .hw and .scrawl suffixes.
            File file = selectAttachFile.getFile();
            if (isEditAction) {
                String fileName_tmp = selectAttachFile.getFileName()
                        .toLowerCase();
                String fileName = selectAttachFile.getFileName();
                if (fileName_tmp != null && fileName_tmp.startsWith("pen")
                        && fileName_tmp.endsWith(".pen")) {
                    fileName = fileName.substring(0, fileName.length() - 4)
                            + ".png";
                    file = new File(file.getParentFile(), fileName);
                } else if (fileName_tmp != null
                        && fileName_tmp.startsWith("hw_")
                        && fileName_tmp.endsWith(".hw")) {
                    fileName = fileName.substring(0, fileName.length() - 3)
                            + ".jpg";
                    file = new File(file.getParentFile(), fileName);
                } else if (fileName_tmp != null
                        && fileName_tmp.startsWith("scrawl_")
                        && fileName_tmp.endsWith(".scrawl")) {
                    fileName = fileName.substring(0, fileName.length() - 7)
                            + ".jpg";
                    file = new File(file.getParentFile(), fileName);
                }
            }
            dialog = new AlertDialog.Builder(context).setMessage(
                    getString(R.string.title_note_downTip,
                            file.getName()))
                    .setPositiveButton(R.string.down,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface noteDialog,
                                        int which) {
                                    noteDialog.dismiss();
                                    // The SD card and network are checked again at confirm time,
                                    // since either may have changed while the dialog was open.
                                    if (validatdSDcardAndNetworkStatus()) {
                                        showDialog(DIALOG_DOWNLOAD_LOADING);
                                        task = new DownloadAttachTask();
                                        task.execute(selectAttachFile);
                                    }
                                }
                            }).setNegativeButton(R.string.cancel, null)
                    .create();
            break;
        }
        case DIALOG_DELETE:
            // Deleting goes through storage and is followed by refresh so the list, title count
            // and footer match at once.
            dialog = new AlertDialog.Builder(context).setMessage(
                    getString(R.string.title_attach_delete))
                    .setPositiveButton(R.string.alert_delete,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface noteDialog,
                                        int which) {
                                    MaiKuStorageV2.deleteAttachByStatus(
                                            selectAttachFile, false);
                                    refresh();
                                }
                            }).setNegativeButton(R.string.cancel, null)
                    .create();
            break;

        default:
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

        // onCreateDialog runs only once per ID, so the message is reset here on each show to name
        // the file of the current selection.
        case DIALOG_DOWNLOAD:
            AlertDialog alertDialog = (AlertDialog) dialog;
            alertDialog.setMessage(getString(
                    R.string.title_note_downTip,
                    selectAttachFile.getFileName()));
            break;
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu conMenu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        // The long-pressed row's attachment becomes the selection that the delete and re-download
        // dialogs use.
        AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Adapter xadapter = getListView().getAdapter();
        selectAttachFile = (AttachFile) xadapter
                .getItem(aInfo.position);
        // Item IDs and order are the enum ordinals, so DELETE is 1, REDOWNLOAD 2 and DOWNLOADALL
        // 3; delete appears only in edit mode.
        if (getIntent().getBooleanExtra("edit", false)) {
            conMenu.add(Menu.FIRST, ListEditMenu.DELETE.ordinal(),
                    ListEditMenu.DELETE.ordinal(),
                    getString(R.string.delete));
        }
        // Re-download is offered only for attachments that have a remote rid.
        if (selectAttachFile.getRid() != null) {
            conMenu.add(Menu.FIRST, ListEditMenu.REDOWNLOAD.ordinal(),
                    ListEditMenu.REDOWNLOAD.ordinal(),
                    getString(R.string.attach_download_tip_again));
        }
        conMenu.add(Menu.FIRST, ListEditMenu.DOWNLOADALL.ordinal(),
                ListEditMenu.DOWNLOADALL.ordinal(),
                getString(R.string.download_all_attach_file));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each branch matches an ordinal set in onCreateContextMenu; the bulk branch shows the
        // progress dialog and runs a new DownloadAllAttachFiles over the adapter's current list.
        if (item.getItemId() == ListEditMenu.DELETE.ordinal()) {
            showDialog(DIALOG_DELETE);
        } else if (item.getItemId() == ListEditMenu.DOWNLOADALL.ordinal()) {
            if (validatdSDcardAndNetworkStatus()) {
                showDialog(DIALOG_DOWNLOAD_LOADING);
                DownloadAllAttachFiles downloadAllAttachFiles = new DownloadAllAttachFiles();
                downloadAllAttachFiles.execute();
            }
        } else if (item.getItemId() == ListEditMenu.REDOWNLOAD.ordinal()) {
            if (validatdSDcardAndNetworkStatus()) {
                showDialog(DIALOG_DOWNLOAD);
            }
        }
        return super.onContextItemSelected(item);
    }

    // =================private==============

    private boolean validatdSDcardAndNetworkStatus() {
        // The SD card is checked before the network and only the first problem is toasted; the
        // result is true only when both pass.
        boolean isValid = false;
        if (IOUtil.isRemovedSDCard()) {
            showToast(getString(R.string.attach_download_tip));
        } else if (!Inote.isConnected()) {
            showToast(getString(R.string.connection_error));
        } else {
            isValid = true;
        }
        return isValid;
    }

    private void openAttach(AttachFile attachFile) {
        selectAttachFile = attachFile;
        try {
            File file = attachFile.getFile();
            // A cached file is opened only when it exists and its length equals the recorded size;
            // a recorded 2048 against 1024 local bytes leads to the download prompt instead. Any
            // exception shows the open-failed toast.
            double expectSize = attachFile.getFileSize();
            if (file != null && file.exists() && expectSize == file.length()) {
                openFileCheck(attachFile, file);
            } else {
                if (validatdSDcardAndNetworkStatus()) {
                    showDialog(DIALOG_DOWNLOAD);
                }
            }
        } catch (Exception e) {
            showToast(getString(R.string.open_attach_fail));
        }
    }

    private void openFileCheck(AttachFile attachFile, File file) {
        // Rejects a missing file, or an empty one when a non-zero size was expected; an empty file
        // with recorded size 0 still opens.
        if (file == null || !file.exists() || (file.length() == 0 && attachFile.getFileSize() != 0)) {
            showToast(getString(R.string.attach_download_failed_error));
            return;
        }
        String fileName = file.getName();
        // In edit mode, names matched case-sensitively by prefix and suffix open the drawing
        // editors with the note and attachment IDs; every other file, and every file in view mode,
        // goes to the app's generic opener.
        if (fileName != null && fileName.startsWith("pen")
                && fileName.endsWith(".pen") && isEditAction) {
            DrawNoteActivity.show4Edit(context, note.get_ID(),
                    selectAttachFile.getId(), selectAttachFile.getFile()
                            .getPath());
        } else if (fileName != null && fileName.startsWith("hw_")
                && fileName.endsWith(".hw") && isEditAction) {
            DrawPenActivity.show4Edit(context, note.get_ID(),
                    selectAttachFile.getId(), selectAttachFile.getFile()
                            .getPath());
        } else if (fileName != null && fileName.startsWith("scrawl_")
                && fileName.endsWith(".scrawl") && isEditAction) {
            DrawPenActivity.show4Edit(context, note.get_ID(),
                    selectAttachFile.getId(), selectAttachFile.getFile()
                            .getPath());
        } else {
            Inote.instance.openAttachFile(file, this);
        }
    }

    private void refresh() {
        // Same value as View.GONE.
        final int GONE = 8;
        List<AttachFile> attachFileList = MaiKuStorageV2
                .getAttachFileListByNote_ID(note.get_ID());
        // The adapter is built once, so its edit flag is set only at creation; later calls just
        // swap in the new list.
        if (adapter == null) {
            adapter = new AttachArrayAdapter(context, attachFileList);
            adapter.setEditable(isEditAction);
            listView.setAdapter(adapter);
        } else {
            adapter.setAttachFileList(attachFileList);
        }
        int num = attachFileList.size();
        // Only a zero count replaces the loading view with the empty view; a non-empty list keeps
        // the loading view as the list's empty view.
        if (num == 0) {
            viewLoading.setVisibility(View.GONE);
            listView.setEmptyView(viewEmpty);
        }
        // The title format takes the attachment count, and the footer hides when there are none.
        titleTextView.setText(String.format(
                getString(R.string.attachlist_title), num));
        footView.setVisibility(num == 0 ? GONE : View.VISIBLE);
    }

    // ============================static

    /**
     * 编辑状态。
     * 
     * @param context
     * @param _noteID
     */
    public static void showForEdit(Context context, long _noteID) {
        // Both extras are read in onCreate; edit=true also enables delete and the drawing editors.
        Intent intent = new Intent();
        intent.setClass(context, AttachListActivity.class);
        intent.putExtra("noteID", _noteID);
        intent.putExtra("edit", true);
        context.startActivity(intent);
    }

    /**
     * 查阅状态。
     * 
     * @param context
     * @param _noteID
     */
    public static void showForView(Context context, long _noteID) {
        // Same launch with edit=false, so delete is hidden and every file goes to the generic
        // opener.
        Intent intent = new Intent();
        intent.setClass(context, AttachListActivity.class);
        intent.putExtra("noteID", _noteID);
        intent.putExtra("edit", false);
        context.startActivity(intent);
    }

    // ===========================listener

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes with the slide-down animation that mirrors onCreate's fly-up; the event is
        // still passed to super afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            this.overridePendingTransition(R.anim.still,
                    R.anim.flydowncommon);
        }
        return super.onKeyDown(keyCode, event);
    }

    private AdapterView.OnItemClickListener onCursorItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // Reads the row's attachment from the adapter and routes it through openAttach's size
            // check.
            Adapter adapter = parent.getAdapter();
            AttachFile attach = (AttachFile) adapter.getItem(position);
            openAttach(attach);
        }
    };

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            AttachListActivity.this.finish();
            AttachListActivity.this.overridePendingTransition(R.anim.still,
                    R.anim.flydowncommon);
        }
    };

    private void showToast(String message) {
        // Cancels the previous toast so a new message replaces it instead of queueing behind it.
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        mToast.show();
    }

    // ----------inner class--------------

    private class DownloadAttachTask extends UserTask<AttachFile, Void, String> {

        @SuppressWarnings("unchecked")
        @Override
        public String doInBackground(AttachFile... params) {
            // Returns the saved path, or null when the attachment is null, has no download path,
            // or any exception occurs.
            String filePath = null;
            try {
                AttachFile attachFile = params[0];
                if (attachFile != null) {
                    // The cache folder is keyed by the note's remote rid, falling back to its
                    // local row ID as text when the rid is empty.
                    String notePath = note.getRid();
                    if (!StringUtil.hasText(notePath)) {
                        notePath = String.valueOf(note.get_ID());
                    }
                    String fileName = attachFile.getFileName();
                    String downPath = attachFile.getFileDownPath();
                    if (downPath != null) {
                        try {
                            filePath = IOUtil.saveAttachFile2CacheFolder(
                                    attachFile.getFileDownPath(), fileName,
                                    notePath, true);
                        } catch (SocketException se) { // /retry
                            if (!isCancelled()) {
                                filePath = IOUtil.saveAttachFile2CacheFolder(
                                        attachFile.getFileDownPath(), fileName,
                                        notePath, true);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return filePath;
        }

        @Override
        public void onCancelled() {
            dismissDialog(DIALOG_DOWNLOAD_LOADING);
            super.onCancelled();
        }

        @Override
        public void onPostExecute(String filePath) {
            // Removed rather than dismissed, so the next showDialog builds it afresh; a cancelled
            // run stops here.
            removeDialog(DIALOG_DOWNLOAD_LOADING);
            if (isCancelled()) {
                return;
            }
            if (filePath != null) {
                File file = new File(filePath);
                // On success the file is set on the selection, opened through the same checks as a
                // cached file, and the list is refreshed.
                if (!file.exists()) {
                    showToast(getString(R.string.alert_download_attach_error));
                } else {
                    selectAttachFile.setFile(file);
                    openFileCheck(selectAttachFile, file);
                    refresh();
                }
            } else {
                showToast(getString(R.string.alert_download_attach_error));
            }
        }
    }

    private class DownloadAllAttachFiles extends
            UserTask<AttachFile, Void, String> {

        // Returns null on success, otherwise the error description.
        @SuppressWarnings("unchecked")
        @Override
        public String doInBackground(AttachFile... params) {
            String filePath = null;
            try {
                List<AttachFile> attachList = adapter.getAttachFileList();
                // Cancellation is checked before each file, and entries without a remote rid are
                // skipped.
                for (AttachFile attach : attachList) {
                    if (isCancelled()) {
                        return filePath;
                    }
                    if (attach != null && attach.getRid() != null) {
                        String notePath = note.getRid();
                        if (!StringUtil.hasText(notePath)) {
                            notePath = String.valueOf(note.get_ID());
                        }
                        String fileName = attach.getFileName();
                        try {
                            IOUtil.saveAttachFile2CacheFolder(
                                    attach.getFileDownPath(), fileName,
                                    notePath, false);
                        } catch (SocketException se) { // /retry
                            if (!isCancelled()) {
                                IOUtil.saveAttachFile2CacheFolder(
                                        attach.getFileDownPath(), fileName,
                                        notePath, false);
                            } else {
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                filePath = e.toString();
            }
            return filePath;
        }

        @Override
        public void onCancelled() {
            removeDialog(DIALOG_DOWNLOAD_LOADING);
            super.onCancelled();
        }

        @Override
        public void onPostExecute(String filePath) {
            removeDialog(DIALOG_DOWNLOAD_LOADING);
            if (isCancelled()) {
                return;
            }
            // The list is refreshed before the toast on both the success and the error path.
            refresh();
            if (filePath != null) {
                showToast(getString(R.string.alert_download_attach_error));
            } else {
                showToast(getString(R.string.alert_all_download_attach_finish));
            }
        }
    }
}
