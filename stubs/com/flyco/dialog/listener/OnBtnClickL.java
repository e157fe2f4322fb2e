/*
 * Stand-in for FlycoDialog's OnBtnClickL, written for this project: the dialog-button callback the
 * app implements.
 */
package com.flyco.dialog.listener;

public interface OnBtnClickL {
    void onBtnClick();
}
