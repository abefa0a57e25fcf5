// Small replacement for the cloud storage client's reference (see README): an object's path in
// the bucket that FirebaseStorage serves over HTTP.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class StorageReference {

    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(bucket, path.isEmpty() ? child : path + "/" + child);
    }

    /**
     * Asks the bucket, on a thread of its own, whether the object is there; the task answers with
     * the object's URL, or fails when the bucket does not hold it.
     */
    public Task<Uri> getDownloadUrl() {
        final TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(bucket.replaceAll("/+$", "") + "/" + Uri.encode(path, "/"));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("HEAD");
                    int status = connection.getResponseCode();
                    connection.disconnect();
                    if (status == HttpURLConnection.HTTP_OK) {
                        source.setResult(Uri.parse(url.toString()));
                    } else {
                        source.setException(new FileNotFoundException("Object does not exist at location: /" + path + " (HTTP " + status + ")"));
                    }
                } catch (IOException e) {
                    source.setException(e);
                }
            }
        }).start();
        return source.getTask();
    }
}
