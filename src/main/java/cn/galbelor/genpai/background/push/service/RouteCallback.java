package cn.galbelor.genpai.background.push.service;

/**
 * Route回调钩子
 *
 */
public interface RouteCallback {
    /**
     * @param result 结果
     */
    void onRoute(Route result);
}
