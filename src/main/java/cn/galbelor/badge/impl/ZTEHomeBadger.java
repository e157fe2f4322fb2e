/*
 * Declares an empty class with no fields or methods.
 */
package cn.galbelor.badge.impl;

public class ZTEHomeBadger {}
