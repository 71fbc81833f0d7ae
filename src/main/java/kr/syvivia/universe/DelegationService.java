/*
 * Subclass of g_2 whose onCreate adds nothing to the superclass's startup.
 */
package kr.syvivia.universe;

import R.g_2;

public class DelegationService extends g_2 {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
