/*
 * Exercises the app's API classes over the network against the server the suite runs with, and
 * sends one raw OkHttp request. call subscribes an Observable on the io scheduler and blocks for
 * its single value. error runs the same path but returns the failure, unwrapped from the blocking
 * call's exception, so assertions see the original error. The tests check four things: a reply's
 * payload reaches the caller, a server error code becomes an ApiException, a refused token clears
 * the session, and a post without a matching sign is refused with ret -3.
 */
package cn.galbelor.genpai.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.galbelor.genpai.AppTestSupport;
import cn.galbelor.genpai.background.account.AccountManager;
import cn.galbelor.genpai.background.api.account.AccountApi;
import cn.galbelor.genpai.background.api.attention.AttentionApi;
import cn.galbelor.genpai.background.netjson.account.VerifyJson;
import cn.galbelor.genpai.network.exception.ApiException;
import cn.galbelor.genpai.util.CryptoUtils;

import com.alibaba.fastjson.JSON;

import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Observable;
import rx.schedulers.Schedulers;

/** The app's API classes against the stand-in server: envelope, errors, token and signature. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    private static <T> T call(Observable<T> observable) {
        // single() also fails when the Observable completes empty or emits twice, so every API
        // call used here must yield exactly one value.
        return observable.subscribeOn(Schedulers.io()).toBlocking().single();
    }

    private static Throwable error(Observable<?> observable) {
        try {
            call(observable);
        } catch (RuntimeException e) {
            // The blocking call wraps a checked failure in a RuntimeException; its cause, when
            // present, is the ApiException whose code and message the tests read.
            return e.getCause() != null ? e.getCause() : e;
        }
        // A call that succeeds where a failure was expected is a test failure, not a null result.
        throw new AssertionError("no error");
    }

    @Test
    public void payloadIsUnwrappedAndServerErrorsArriveAsApiException() {
        String phone = AppTestSupport.newPhone();
        VerifyJson verify = call(new AccountApi().requestVerifyCode(phone, 86, "reg"));
        // The server's hash_code must equal CryptoUtils.hash of "phone:code" for the SMS code it
        // issued, which shows the payload object came through intact.
        assertEquals(CryptoUtils.hash(phone + ":" + AppTestSupport.smsCode(phone)), verify.hash_code);

        Throwable e = error(new AccountApi().loginWithPassword(phone, "secret1", 86));
        assertTrue(e instanceof ApiException);
        // Login with an unregistered phone must surface the server's ret of -1 and its message
        // "手机号未注册" as the exception's code and text.
        assertEquals(-1, ((ApiException) e).getCode());
        assertEquals("手机号未注册", e.getMessage());
    }

    @Test
    public void badTokenClearsTheSession() {
        final AccountManager accounts = AccountManager.getInstance();
        AppTestSupport.waitFor("the guest account", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return accounts.getMid() > 0 && !accounts.getToken().isEmpty();
            }
        });
        // A new guest has no fans, so an empty list shows the token works before it is replaced.
        assertEquals(0, call(new AttentionApi().getMyFansUsers(0)).list.size());

        accounts.getAccountImpl().setToken("not-a-token");
        Throwable e = error(new AttentionApi().getMyFansUsers(0));
        // A rejected token must come back as code -11, and the client must have cleared the stored
        // token and logged-in state by the time the error arrives.
        assertEquals(-11, ((ApiException) e).getCode());
        assertEquals("", accounts.getToken());
        assertFalse(accounts.isLoggedIn());
    }

    @Test
    public void unsignedOrWronglySignedPostIsRefused() throws Exception {
        String url = "http://" + System.getProperty("genpai.server") + "/account/nonce";
        String body = "{\"mid\":1}";
        OkHttpClient client = new OkHttpClient();
        // The first target carries no sign at all, and the second carries a sign computed over
        // "{}" rather than the body actually sent, so both must be refused.
        for (String target : new String[]{url, url + "?sign=" + CryptoUtils.hash("{}")}) {
            Request request = new Request.Builder().url(target)
                    .post(RequestBody.create(MediaType.parse("application/json"), body)).build();
            String reply = client.newCall(request).execute().body().string();
            assertEquals(-3, JSON.parseObject(reply).getIntValue("ret"));
        }
    }
}
