/*
 * Stand-in for R.g_2, the base class of DelegationService, which the first commit does not hold
 * and no registry serves. A plain Service that can be created and bound; it does no delegation.
 */
package R;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class g_2 extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }
}
