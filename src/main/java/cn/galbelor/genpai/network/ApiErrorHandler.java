/*
 * Resets the account session when a request fails for lack of a valid token. An ApiException with
 * code -11, or an HTTP 401 response, makes AccountManager clear the session and then restore it.
 * Other status codes do nothing.
 */
package cn.galbelor.genpai.network;

import cn.galbelor.appbase.network.ErrorHandler;
import cn.galbelor.genpai.background.account.AccountManager;
import cn.galbelor.genpai.network.exception.ApiException;

import okhttp3.Response;

import org.apache.log4j.Logger;

public class ApiErrorHandler implements ErrorHandler {

    /**
     * Result code the server puts in an ApiException. It is separate from the HTTP 401 status that
     * onError checks.
     */
    private final int tokenErrorCode = -11;
    private Logger logger = Logger.getLogger("RequestErrorHandler");

    @Override
    public void onException(Throwable e) {
        // Other exception types and codes are ignored; only a token failure renews the session.
        if (e instanceof ApiException) {
            if (((ApiException) e).getCode() == tokenErrorCode) {
                logger.warn("401:request error: token auth fail");
                AccountManager.getInstance().clearSession();
                AccountManager.getInstance().restoreSession();
            }
        }
    }

    @Override
    public void onError(Response response) {
        if (response.code() == 401) {
            logger.warn("401:request error: token auth fail");
            AccountManager.getInstance().clearSession();
            AccountManager.getInstance().restoreSession();
        }
    }
}
