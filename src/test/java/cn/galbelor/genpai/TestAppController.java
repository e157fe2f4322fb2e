/*
 * The Application that tests run under. onCreate prepares the server and a fresh process, and only
 * then does the real AppController start. The app's HTTP client records the path of every request
 * made on the main thread into mainThreadRequests, where tests can read it. afterTest removes
 * every window still open, so nothing from one test reaches the next.
 */
package cn.galbelor.genpai;

import android.os.Looper;
import android.view.WindowManagerGlobal;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.robolectric.TestLifecycleApplication;

/**
 * Robolectric creates this in place of the manifest's AppController ("Test" + its name): each test
 * runs as a new process on a new install, with the app pointed at the stand-in server.
 */
public class TestAppController extends AppController implements TestLifecycleApplication {

    /** The paths of the app's requests that were made on the main thread. */
    public static final List<String> mainThreadRequests = new CopyOnWriteArrayList<>();

    @Override
    public void onCreate() {
        // Both steps run before AppController.onCreate, so the app starts against a prepared
        // server and a fresh process.
        AppTestSupport.server();
        AppTestSupport.freshProcess();
        super.onCreate();
    }

    @Override
    public OkHttpClient createHttpClient() {
        // Builds on the app's own client so its settings are kept. The interceptor only observes,
        // and always passes the request on unchanged.
        return super.createHttpClient().newBuilder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // Comparing loopers identifies the main thread. Only the encoded path is kept, not
                // the host or the query.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    mainThreadRequests.add(chain.request().url().encodedPath());
                }
                return chain.proceed(chain.request());
            }
        }).build();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    /**
     * The process ends with the test: its windows go, so that work still under way (an image, an
     * answer) reaches no screen of it while the next test runs.
     */
    @Override
    public void afterTest(Method method) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            // The true flag removes each root view immediately rather than queuing its removal.
            windows.removeView(windows.getRootView(name), true);
        }
    }
}
