package cn.galbelor.genpai.ui.auth;

/**
 * Auth listener: a success flag with a throwable, plus a notice that the request started.
 */
public interface AuthCallback {
    void onAuthResult(boolean success, Throwable t);

    void onAuthStart();
}
