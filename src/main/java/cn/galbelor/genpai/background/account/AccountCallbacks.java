/*
 * Declares a nested callback interface whose single method signals that some work finished.
 */
package cn.galbelor.genpai.background.account;

/**
 * 帐号：回调接口
 */
public interface AccountCallbacks {

    interface Callback {
        void onComplete();
    }
}
