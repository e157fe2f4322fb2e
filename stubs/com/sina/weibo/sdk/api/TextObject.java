/*
 * Stand-in for the Weibo SDK 3.x TextObject, written for this project: the text of a Weibo share.
 */
package com.sina.weibo.sdk.api;

public class TextObject {

    public String text;
}
