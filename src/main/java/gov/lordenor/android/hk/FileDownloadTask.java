/*
 * Downloads one file over HTTP on an AsyncTask thread into a folder under the app's external DCIM
 * files directory. startDownload checks connectivity, reports onDownloadStart and calls execute.
 * doInBackground copies the response to disk. onPostExecute then runs on the UI thread and reports
 * onSuccess or onFailure through the callback field that startDownload set.
 */
package gov.lordenor.android.hk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloadTask extends AsyncTask<String, Void, Boolean> {

    /**
     * These statics are mutable. startDownload appends appFolderName to the DCIM path and always
     * saves under eventLogFileName, whatever URL it is given.
     */
    static public String appFolderName = ".lordenor";
    static public String eventLogFileName = "appevent.csv";
    static public String eventLogUrl = "https://events.example/calendar/appevent.csv";
    DownloadCallback callback;

    /**
     * A missing active network counts as offline.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // The arguments are positional, in the order startDownload passes them: URL, file name,
        // folder.
        String downloadUrl = params[0];
        String downloadFile = params[1];
        String downloadFolder = params[2];

        try {
            URL url = new URL(downloadUrl);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            // Only connecting is limited, to 10 seconds; no read timeout is set.
            c.setConnectTimeout(10000);
            c.setRequestMethod("GET");
            // No body is written: on Android, output on a GET turns the request into a POST.
            c.setDoOutput(false);
            c.connect();
            InputStream is = c.getInputStream();

            File folder = new File(downloadFolder);
            if (!folder.exists()) {
                folder.mkdirs();
            }

            File locationFile = new File(folder, downloadFile);
            FileOutputStream fos = new FileOutputStream(locationFile);

            int len = 0;
            byte[] buffer = new byte[1024];
            // read returns -1 at end of stream, and each write copies just the len bytes that read
            // filled.
            while ((len = is.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
            fos.close();
            is.close();
            c.disconnect();
            return true;

        }catch (Exception e) {
            // Any failure, including an error status that makes getInputStream throw, is logged
            // and yields false.
            e.printStackTrace();
        }
        return false;
    }

    public void startDownload(Context ctx, String downloadUrl,
                              String downloadFile, DownloadCallback cb) {
        // Nothing is downloaded without a callback.
        callback = cb;

        // check network
        if (!isNetworkAvailable(ctx) && callback != null) {
            callback.onNoNetwork();
            return;
        }

        if (callback != null) {
            callback = cb;
            // Without external storage the call ends with no callback at all.
            if (ctx.getExternalFilesDir(Environment.DIRECTORY_DCIM) != null) {
                String folder = ctx.getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath() + "/" + FileDownloadTask.appFolderName;

                if (callback != null) {
                    callback.onDownloadStart();
                }

                // An AsyncTask can run only once, so each download needs a new instance.
                execute(downloadUrl, FileDownloadTask.eventLogFileName,folder);
            }

        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            if (result) {
                callback.onSuccess();
            } else {
                callback.onFailure();
            }
        } else {
            callback.onFailure();
        }
    }

    public interface DownloadCallback {
        void onPrepare();
        void onFailure();
        void onSuccess();
        void onNoNetwork();
        void onDownloadStart();
    }
}
