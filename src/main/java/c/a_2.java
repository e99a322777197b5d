/*
 * Binder callback interface whose stub method B converts an IBinder into an a_2. In-process
 * objects are returned directly, and remote ones are wrapped in a proxy that only exposes the
 * binder.
 */
package c;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Callback interface passed over Binder.
 */
public interface a_2 extends IInterface {

    abstract class a_3 extends Binder implements a_2 {
        private static final String DESCRIPTOR = "android.support.customtabs.trusted.ITrustedWebActivityCallback";
        /**
         * Cast an IBinder object into an android.support.customtabs.trusted.ITrustedWebActivityCallback
         * interface, generating a proxy if needed.
         */
        public static a_2 B(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Non-null only when obj is a local object registered under DESCRIPTOR.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof a_2))) {
                return ((a_2) iin);
            }
            return new a_3.a_4(obj);
        }
        private static class a_4 implements a_2 {
            private IBinder a;

            a_4(IBinder remote) {
                this.a = remote;
            }

            @Override
            public IBinder asBinder() {
                return a;
            }
        }
    }
}
