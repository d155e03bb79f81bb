// Stand-in for the Qiniu upload SDK: the outcome of an upload (HTTP status, or -1 when the server could
// not be reached, and the error text).
package com.qiniu.android.http;

public class ResponseInfo {
    public final int statusCode;
    public final String error;

    public ResponseInfo(int statusCode, String error) {
        this.statusCode = statusCode;
        this.error = error;
    }

    public boolean isOK() {
        return statusCode == 200;
    }
}
