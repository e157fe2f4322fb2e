/*
 * Stores the first Application passed to init in a static field and returns it from
 * getApplication, which gives null until init has run.
 */
package cn.galbelor.startup;

import android.app.Application;

/**
 * First step of the app's start: keeps the Application for code that has no Context of its own.
 */
public class AppInitializer {

    private static Application application;

    /**
     * Runs once; later calls change nothing.
     */
    public static synchronized void init(Application app) {
        if (application != null) {
            return;
        }
        application = app;
    }

    public static Application getApplication() {
        return application;
    }
}
