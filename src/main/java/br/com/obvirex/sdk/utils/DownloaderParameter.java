/*
 * Carries one download request inside an Intent: the URL, the target file, an optional unzip
 * folder, and a caller Bundle that rides along into every broadcast. As a Parcelable,
 * writeToParcel and the Parcel constructor must handle the same fields in the same order.
 * returnType, resultCode and content are also carried, but the public constructor leaves them at
 * their defaults.
 */
package br.com.obvirex.sdk.utils;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class DownloaderParameter implements Parcelable {


    public String url = null;
    public String pathFile = null;
    public String pathUnzip = null;
    public int returnType = RETURN_TYPE_STRING;
    public int resultCode = RESULT_CODE_ERROR;
    public String content;
    public Bundle bundle = null;

    public final static int RETURN_TYPE_FILE = 1;
    public final static int RETURN_TYPE_STRING = 2;

    public final static int RESULT_CODE_SUCCESS = 1;
    public final static int RESULT_CODE_ERROR = 2;
    public final static int RESULT_CODE_PROGRESS = 3;

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a new field must go at the
     * same position in both.
     */
    protected DownloaderParameter(Parcel in) {
        url = in.readString();
        pathFile = in.readString();
        pathUnzip = in.readString();
        returnType = in.readInt();
        resultCode = in.readInt();
        content = in.readString();
        bundle = in.readBundle();
    }

    public DownloaderParameter(String url,String pathFile,String pathUnzip, Bundle b){
        this.url = url;
        this.pathFile = pathFile;
        this.pathUnzip = pathUnzip;
        this.bundle = b;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(pathFile);
        dest.writeString(pathUnzip);
        dest.writeInt(returnType);
        dest.writeInt(resultCode);
        dest.writeString(content);
        dest.writeBundle(bundle);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<DownloaderParameter> CREATOR = new Parcelable.Creator<DownloaderParameter>() {
        @Override
        public DownloaderParameter createFromParcel(Parcel in) {
            return new DownloaderParameter(in);
        }

        @Override
        public DownloaderParameter[] newArray(int size) {
            return new DownloaderParameter[size];
        }
    };
}
