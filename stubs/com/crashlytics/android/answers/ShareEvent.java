// Stand-in for Crashlytics' ShareEvent: a share with its content type.
package com.crashlytics.android.answers;

public class ShareEvent {
    private String contentType;

    public ShareEvent putContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    @Override
    public String toString() {
        return "ShareEvent(contentType=" + contentType + ")";
    }
}
