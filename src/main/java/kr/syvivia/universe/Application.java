/*
 * Application subclass whose onCreate only runs the superclass's own startup.
 */
package kr.syvivia.universe;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
