package cn.galbelor.genpai;

/**
 * Robolectric creates this in place of the manifest's AppController ("Test" + its name): each test
 * runs as a new process on a new install, with the app pointed at the stand-in server.
 */
public class TestAppController extends AppController {

    @Override
    public void onCreate() {
        AppTestSupport.server();
        AppTestSupport.freshProcess();
        super.onCreate();
    }
}
