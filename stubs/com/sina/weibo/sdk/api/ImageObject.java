/*
 * Stand-in for the Weibo SDK 3.x ImageObject, written for this project: the image of a Weibo share,
 * given as the path of a local file.
 */
package com.sina.weibo.sdk.api;

public class ImageObject {

    public String imagePath;
}
