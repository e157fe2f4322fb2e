/*
 * Stand-in for the QQ SDK's IUiListener, written for this project: the result callback the app
 * implements for QQ sign-in and share.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
