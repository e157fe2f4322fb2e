package cn.galbelor.genpai.ui.auth;

/**
 * Auth result listener: a success flag with a throwable, plus a completion notice.
 */
public interface AuthCallback {
    void onResult(boolean success, Throwable t);

    void onComplete();
}
