package cn.galbelor.genpai.background.netjson;

/**
 * @desp 占位类
 */

public class PlaceholderJson {
}
