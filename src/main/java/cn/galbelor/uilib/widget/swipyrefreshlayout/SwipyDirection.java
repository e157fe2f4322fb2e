/*
 * Names the edge a pull can start from; SwipyRefreshLayout uses it both as a setting and as the
 * direction of a pull in progress.
 */
package cn.galbelor.uilib.widget.swipyrefreshlayout;

/**
 * The edge a pull to refresh starts from: TOP, BOTTOM, or either one (BOTH).
 */
public enum SwipyDirection {
    TOP,
    BOTTOM,
    BOTH
}
