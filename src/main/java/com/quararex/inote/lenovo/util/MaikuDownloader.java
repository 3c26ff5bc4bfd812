/*
 * Downloads an APK in the background, reports progress in a status-bar notification and opens the
 * package installer when the file is complete. download checks the storage, an already finished
 * file, a download in progress and the network. It then records the file name in downloading and
 * starts a DownloadAsyncTask. The task writes to the save_path file, whose name ends in tmp,
 * renames it to end in apk on success, and removes the name from downloading when done. A separate
 * UpdateThread copies the latest percentage into the notification every half second while the
 * transfer publishes it.
 */
package com.quararex.inote.lenovo.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.quararex.inote.lenovo.Inote;
import com.quararex.inote.lenovo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

final public class MaikuDownloader {
    // 已经在下载升级APK的列表
    public static ArrayList<String> downloading = new ArrayList<String>();

    public static void download(String tag, Bundle softWareInfo, Context context) {
        // 判断SD卡的状态
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast toast = Toast.makeText(context, R.string.rc_nosdcardOrProtocted, Toast.LENGTH_LONG);
            toast.show();
        } else {
            // 文件路径中含有/
            String savePath = softWareInfo.getString("save_path");
            // Everything after the last slash: "/sdcard/x/app.tmp" gives "app.tmp". This name keys
            // the downloading list.
            String fileName = savePath.substring(savePath.lastIndexOf("/") + 1);
            // A trailing tmp becomes apk, so "/sdcard/x/app.tmp" is checked as
            // "/sdcard/x/app.apk", the name a finished download is renamed to.
            File file = new File(savePath.replaceAll("tmp$", "apk"));
            if (fileName != null && file.exists()) {
                Intent _intent = new Intent(Intent.ACTION_VIEW);
                _intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                _intent.setDataAndType(Uri.fromFile(file),
                        "application/vnd.android.package-archive");
                context.startActivity(_intent);
                Inote.newApplicationIsDownloading = false;
            } else {
                if (downloading.contains(fileName)) {
                    Toast.makeText(context, R.string.rc_downloading, Toast.LENGTH_SHORT).show();
                } else {
                    ConnectivityManager cm;
                    NetworkInfo ni;
                    cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    ni = cm.getActiveNetworkInfo();
                    // With no active network no task is started and the name is not added, so a
                    // later call can try again.
                    if (ni == null) {
                        Toast.makeText(context, R.string.rc_no_network, Toast.LENGTH_SHORT).show();
                    } else {
                        downloading.add(fileName);
                        // The application context serves the task for the notification and the
                        // installer launch, so the task does not keep the caller's context.
                        DownloadAsyncTask dat = new DownloadAsyncTask(context.getApplicationContext(),
                                tag, softWareInfo);
                        dat.execute();
                    }                    
                }              
            }
        }
    }

    final static class DownloadAsyncTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Guards notifyId and notifyCount, which are shared by all tasks.
         */
        private static Object sync_obj = new Object();
        private static int notifyId = 0;
        private static int notifyCount = 0;
        
        /**
         * Written by onProgressUpdate on the main thread and read by UpdateThread, hence the
         * atomic.
         */
        private AtomicInteger ratio = new AtomicInteger(0);  // 下载百分比

        private final static int DOWNLOAD_BUFFER_SIZE = 4096;
        private final static int MAX_PROGRESS = 100;
        private static final int CONNECTTIMEOUT = 30000;         // 连接超时
        private static final int READTIMEOUT = 30000;            // 读取超时

        private Context mContext;
        private NotificationManager nm;
        private Notification mNotification;
        private String downloadUrl;
        private String downloadPath;
        private String fileName;
        private String mTag;
        private int mNotifyId;
        private UpdateThread mUpdateThread;

        DownloadAsyncTask(Context c, String tag, Bundle softWareInfo) {
            mContext = c;
            mTag = tag;
            this.downloadPath = softWareInfo.getString("save_path");
            this.fileName = downloadPath.substring(downloadPath.lastIndexOf("/") + 1);
            this.downloadUrl = softWareInfo.getString("download_url");

            // Ids are handed out in order while any task is active and restart at 0 once none is.
            // For example, two overlapping tasks get 0 and 1, and after both finish the next gets
            // 0 again.
            synchronized (sync_obj) {
                if (notifyCount == 0)
                    notifyId = 0;
                mNotifyId = notifyId++;
                ++notifyCount;
            }
            
            mUpdateThread = new UpdateThread();
        }

        @Override
        protected void onPreExecute() {
            nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification init
            long when = System.currentTimeMillis();

            mNotification = new Notification(android.R.drawable.stat_sys_download, mContext.getString(R.string.rc_downloading), when);
            mNotification.icon = android.R.drawable.stat_sys_download;
            // Marked ongoing while the transfer runs; onPostExecute later replaces the flags with
            // auto-cancel.
            mNotification.flags |= Notification.FLAG_ONGOING_EVENT;

            RemoteViews mRemoteViews = new RemoteViews(mContext.getPackageName(), R.layout.sdw_recommend_notification);
            mNotification.contentView = mRemoteViews;
            mNotification.contentView.setTextViewText(R.id.rc_title, fileName);

            Intent notificationIntent = new Intent();
            PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
            mNotification.contentIntent = contentIntent;   

            nm.notify(mNotifyId, mNotification);
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            boolean ret = false;
            HttpURLConnection conn = null;
            try {
                URL url = new URL(downloadUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(CONNECTTIMEOUT);   
                conn.setReadTimeout(READTIMEOUT);         
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // getContentLength gives -1 when the server sends no length. Progress is then
                    // never published and the size check below is skipped.
                    int fileLen = conn.getContentLength();
                    File file = new File(downloadPath);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    byte[] buff = new byte[DOWNLOAD_BUFFER_SIZE];
                    int total = 0;
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    InputStream inputStream = conn.getInputStream();
                    int numread;
                    // The refresher starts only once the body is being read, so a failed
                    // connection or a non-200 response leaves it unstarted and isAlive false.
                    mUpdateThread.start();
                    while ((numread = inputStream.read(buff)) > 0) {
                        fileOutputStream.write(buff, 0, numread);
                        
                        total += numread;
                        // The product is taken in long to avoid int overflow. For a
                        // 30,000,000-byte file, 30,000,000 * 100 exceeds the int range, while the
                        // long result divided by the length gives 0 to 100.
                        if (fileLen > 0)
                            publishProgress((int) ((long) total * MAX_PROGRESS / fileLen));
                    }
                    fileOutputStream.close();
                    inputStream.close();
                    // A transfer counts as complete when the length was unknown or exactly the
                    // announced number of bytes arrived. A short read deletes the partial tmp file
                    // and returns false.
                    if (fileLen < 0 || total == fileLen) {
                        File newFile = new File(downloadPath.replaceAll("tmp$", "apk"));
                        file.renameTo(newFile);
                        file.delete();
                        // downloadPath now names the apk file, so onPostExecute opens the renamed
                        // file.
                        downloadPath = newFile.getAbsolutePath();
                        ret = true;
                    } else {
                        file.delete();
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
            
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Stops the refresher so it cannot overwrite the final text. Its loop exits only
            // through this interrupt, since the percentage never exceeds MAX_PROGRESS.
            if (mUpdateThread.isAlive())
                mUpdateThread.interrupt();
            mNotification.contentView.setViewVisibility(R.id.rc_progress_bar, View.GONE);
            // Shows the last percentage received: 100% after a full download of known length, or
            // the point reached before a failure.
            mNotification.contentView.setTextViewText(R.id.rc_progress_text, new StringBuilder().append(ratio.get()).append("%").toString());
            mNotification.contentView.setViewVisibility(R.id.rc_paused_text, View.VISIBLE);
            if (result) {
                mNotification.tickerText = mContext.getString(R.string.rc_download_success);
                mNotification.contentView.setTextViewText(R.id.rc_paused_text, mContext.getString(R.string.rc_download_success));
            } else {
                mNotification.tickerText = mContext.getString(R.string.rc_download_fail);
                mNotification.contentView.setTextViewText(R.id.rc_paused_text, mContext.getString(R.string.rc_download_fail));
            }
            
            mNotification.flags = Notification.FLAG_AUTO_CANCEL;
            nm.notify(mNotifyId, mNotification);
            
            if (result) {
                File file = new File(downloadPath);
                if (file != null && fileName != null) { 
                    Intent _intent = new Intent(Intent.ACTION_VIEW);
                    _intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    _intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    mContext.startActivity(_intent);
                }
            } 
            // The notification is removed at the end either way. After that the name is released,
            // so the same file can be requested again.
            nm.cancel(mNotifyId);
            downloading.remove(fileName);
            // Decrementing under the lock lets the next constructor see zero and restart ids at 0
            // once all tasks are done.
            synchronized (sync_obj) {
                --notifyCount;
            }
            Inote.newApplicationIsDownloading = false;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            ratio.set(values[0]);
        }

        final class UpdateThread extends Thread {
            public void run() {
                // Polls the shared percentage every 500 ms and pushes it into the notification, so
                // updates are rate-limited however fast onProgressUpdate fires.
                int percent = ratio.get();
                while (percent <= MAX_PROGRESS) {
                    mNotification.contentView.setProgressBar(R.id.rc_progress_bar, MAX_PROGRESS, percent, false);
                    mNotification.contentView.setTextViewText(R.id.rc_progress_text, new StringBuilder().append(percent).append("%").toString());
                    nm.notify(mNotifyId, mNotification);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                       e.printStackTrace();
                       return;
                    }
                    percent = ratio.get();
                } 
            }
        }
    };
}
