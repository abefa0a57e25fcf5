// Small replacement for the cloud storage client (see README): the bucket is a folder served over
// HTTP, at the base URL that the system property storage.bucket gives.
package com.google.firebase.storage;

public class FirebaseStorage {

    public static FirebaseStorage getInstance() {
        return new FirebaseStorage();
    }

    public StorageReference getReference() {
        return new StorageReference(System.getProperty("storage.bucket"), "");
    }
}
