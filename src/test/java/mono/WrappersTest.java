/*
 * Builds one instance of each wrapper peer. It checks that every peer class is registered with
 * Runtime, that every instance is activated through TypeManager, and that the reference calls do
 * not throw. It then routes an SDM toast through CallbacksSender to the notification listener.
 * That call reaches the listener's native method, and with no native library loaded it ends in
 * UnsatisfiedLinkError.
 */
package mono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cyrevan.SinglePinMapRenderer;
import mono.android.IGCUserPeer;
import mono.android.Runtime;
import mono.android.TypeManager;
import mono.com.restock.serialdevicemanager.bluetoothspp.ParseThread_IPacketListenerImplementor;
import mono.com.restock.serialdevicemanager.cih.CihResponseListenerImplementor;
import mono.com.restock.serialdevicemanager.devicemanager.iSDMNotificationListenerImplementor;
import mono.com.restock.serialdevicemanager.utilssio.BarcodeScannerMLKit_OnBarcodeScanListenerImplementor;
import mono.com.uhf.api.cls.GpiTriggerBoundaryListenerImplementor;
import mono.com.uhf.api.cls.GpiTriggerListenerImplementor;
import mono.com.uhf.api.cls.ReadExceptionListenerImplementor;
import mono.com.uhf.api.cls.ReadListenerImplementor;

/** The Xamarin wrappers register with the runtime, activate their peers and take the SDM's calls. */
@RunWith(RobolectricTestRunner.class)
public class WrappersTest {
    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Releases the SDM singleton so the next test's init starts fresh.
        SdmSingleton.release();
    }

    @Test
    public void wrappersRegisterActivateAndTakeTheSdmsCalls() {
        // Eleven peers of nine classes: eight listener implementors plus SinglePinMapRenderer
        // through three constructors.
        IGCUserPeer[] peers = {
                new ParseThread_IPacketListenerImplementor(), new CihResponseListenerImplementor(),
                new iSDMNotificationListenerImplementor(), new BarcodeScannerMLKit_OnBarcodeScanListenerImplementor(),
                new ReadListenerImplementor(), new ReadExceptionListenerImplementor(),
                new GpiTriggerListenerImplementor(), new GpiTriggerBoundaryListenerImplementor(),
                new SinglePinMapRenderer(app),
                new SinglePinMapRenderer(app, Robolectric.buildAttributeSet().build()),
                new SinglePinMapRenderer(app, Robolectric.buildAttributeSet().build(), 0)};
        for (IGCUserPeer peer : peers) {
            // Registration is keyed so its values are peer classes, while activation is keyed by
            // the instance itself.
            assertTrue(Runtime.registered.containsValue(peer.getClass()));
            assertTrue(TypeManager.activated.containsKey(peer));
            peer.monodroidAddReference(app);
            peer.monodroidClearReferences();
        }
        // The three renderers share one class entry, so 8 + 1 = 9.
        assertEquals(9, Runtime.registered.size());

        iSDMNotificationListenerImplementor listener = (iSDMNotificationListenerImplementor) peers[2];
        // init must come before setNotificationListener, because the listener is set on the
        // instance init returns.
        SdmSingleton.init(app).setNotificationListener(listener);
        try {
            CallbacksSender.getInstance().onScannerToast("00:11:22:33:44:55", "hello");
            // Reaching this line means the toast never got to the native boundary.
            fail("the call stops at the native boundary");
        } catch (UnsatisfiedLinkError e) {
            // The error message names n_showToast, which shows that the call went through this
            // listener's native method.
            assertTrue(e.getMessage(), e.getMessage().contains("n_showToast"));
        }
        // The last peer was built with the three-argument constructor and is still a
        // SinglePinMapRenderer.
        assertSame(SinglePinMapRenderer.class, peers[10].getClass());
    }
}
