/*
 * Declares an empty class, marked deprecated, with no fields or methods.
 */
package cn.galbelor.badge.impl;

@Deprecated
public class LGHomeBadger {}
