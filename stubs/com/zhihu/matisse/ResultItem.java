/*
 * Stand-in for the Matisse album picker (a fork of it), written for this project.
 * One picked item, as a path to a file the app can read.
 */
package com.zhihu.matisse;

public class ResultItem {

    public final String path;

    public ResultItem(String path) {
        this.path = path;
    }
}
