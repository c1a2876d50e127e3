/*
 * An empty base type whose parcel constructor and writeToParcel do nothing, so a subclass can call
 * super on them without writing any bytes.
 */
package com.bridalor.app.Model;

import android.os.Parcel;

/**
 * Base of the documents the backend sends. It holds no field, so it adds no JSON key of its own.
 */
public class DocumentModel {

    public DocumentModel() {
    }

    protected DocumentModel(Parcel in) {
    }

    public void writeToParcel(Parcel dest, int flags) {
    }
}
