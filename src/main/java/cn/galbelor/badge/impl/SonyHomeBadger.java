/*
 * Declares a class that holds only one content URI, parsed once per instance.
 */
package cn.galbelor.badge.impl;

import android.net.Uri;

public class SonyHomeBadger {
    private final Uri badgeUri = Uri.parse("content://com.sonymobile.home.resourceprovider/badge");
}
