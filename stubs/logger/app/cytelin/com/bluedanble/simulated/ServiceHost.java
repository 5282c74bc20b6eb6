/*
 * STAND-IN (stubs/logger): hosts the app's services for a Robolectric test or the start command, in
 * place of the Android system. It is not part of the app. Each bindService of AmlogService and
 * RFduinoService gets the binder of the real service (created with Robolectric.buildService), a
 * startService reaches that service's onStartCommand through deliverStartedServices, Bluetooth LE is
 * present and on, and the manifest's permissions are granted.
 */
package app.cytelin.com.bluedanble.simulated;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.cytelin.com.bluedanble.bluetooth.RFduinoService;
import app.cytelin.com.bluedanble.remote_service.AmlogService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class ServiceHost {

    private final Application application;
    private final ShadowApplication shadowApplication;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int lastStartId;

    /**
     * Call before the first activity starts: the services are created here (AmlogService takes the
     * default BluetoothAdapter in onCreate, so Bluetooth is set up first).
     */
    public ServiceHost(Application application) {
        this.application = application;
        this.shadowApplication = shadowOf(application);
        grantManifestPermissions();
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // As on a device: onServiceConnected comes later on the main looper, and unbinding does
        // not call onServiceDisconnected.
        shadowApplication.setBindServiceCallsOnServiceConnectedDirectly(false);
        shadowApplication.setUnbindServiceCallsOnServiceDisconnected(false);
        host(AmlogService.class);
        host(RFduinoService.class);
    }

    private void grantManifestPermissions() {
        try {
            String[] permissions = application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowApplication.grantPermissions(permissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private <T extends Service> void host(Class<T> serviceClass) {
        Intent intent = new Intent(application, serviceClass);
        // Each service is created at once and ahead of any use, whereas Android creates a service
        // only on its first bind or start.
        ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create();
        shadowApplication.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), controller.get().onBind(intent));
        services.put(serviceClass.getName(), controller);
    }

    /** Hands every startService the app made since the last call to the hosted service's onStartCommand. */
    public void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowApplication.getNextStartedService()) != null) {
            ServiceController<? extends Service> controller = services.get(intent.getComponent().getClassName());
            if (controller != null) {
                // The flags are always 0 and the return value of onStartCommand is ignored, and a
                // service that stops itself is not destroyed here as Android would destroy it.
                controller.withIntent(intent).startCommand(0, ++lastStartId);
            }
        }
    }

    /** Destroys the hosted services; AmlogService's onDestroy takes it off its static bus. */
    public void destroyServices() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }
}
