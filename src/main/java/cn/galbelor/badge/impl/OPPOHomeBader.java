/*
 * Declares a class whose only member is a private count that starts at -1.
 */
package cn.galbelor.badge.impl;

public class OPPOHomeBader {
    private int badgeCount = -1;
}
