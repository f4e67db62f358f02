/*
 * Seeds Robolectric's shadow Bluetooth adapter before any module call: it is enabled, two devices
 * are bonded with only one connected, and a bond on MAC is set to succeed. The permission request
 * raised by initPermission is granted on the application and then forwarded, so the Bluetooth
 * calls after it run with permission. The startPair call is followed by a printed note because it
 * gives no callback when bonding starts.
 */
package dc.sky.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.norvelio.ebike.wxapi.WXEntryActivity;
import com.norvelio.ebike.wxapi.WXPayEntryActivity;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the uni-app host for BleModule, with Robolectric as Android: creates the module over a page
 * Activity, calls its JS methods as a page would and prints each result. Then starts the WeChat entry
 * activities as WeChat would. Run: mvn -q test -Dtest=UniHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UniHostExample {
    private static final String MAC = "00:11:22:33:44:55";

    /**
     * Each callback prints under its call's label, so the output of different calls can be told
     * apart.
     */
    private static UniJSCallback print(String call) {
        return data -> System.out.println(call + " -> " + data);
    }

    @Test
    public void run() {
        // setup() drives the Activity through create, start and resume, so it can start activities
        // and request permissions like a live page.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        BleModule module = new BleModule();
        module.setUniSDKInstance(new UniSDKInstance(page));

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Both devices are bonded but only the bike is connected, so by BleModuleTest's
        // expectations the listed devices should hold the bike and not the lock.
        BluetoothDevice bike = adapter.getRemoteDevice("00:11:22:33:44:01");
        shadowOf(bike).setName("e-bike");
        shadowOf(bike).setConnected(true);
        BluetoothDevice lock = adapter.getRemoteDevice("00:11:22:33:44:02");
        shadowOf(lock).setName("lock");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(bike, lock)));
        shadowOf(adapter.getRemoteDevice(MAC)).setCreatedBond(true);

        module.initPermission(print("initPermission"));
        // The user taps Allow; the host forwards the Activity's result to the module.
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        // Granting on the application first makes later permission checks pass; the zero-filled
        // array equals PERMISSION_GRANTED for every requested permission.
        shadowOf(page.getApplication()).grantPermissions(request.requestedPermissions);
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);

        module.getBondedDevices(print("getBondedDevices"));
        module.startPair(MAC, print("startPair"));
        System.out.println("startPair " + MAC + " -> no callback: bonding started");
        module.unPair(MAC, print("unPair"));
        module.openApp("com.example.missing", print("openApp"));

        for (Class<? extends Activity> type : Arrays.asList(WXEntryActivity.class, WXPayEntryActivity.class)) {
            // Addresses the entry Activity by package and class name, the way another app such as
            // WeChat starts it from outside.
            Intent intent = new Intent().setClassName("com.norvelio.ebike", type.getName());
            Activity entry = Robolectric.buildActivity(type, intent).setup().get();
            // Any result code other than RESULT_OK, including a custom one, prints as CANCELED.
            System.out.println(type.getSimpleName() + " -> finished: " + entry.isFinishing() + ", result: "
                    + (shadowOf(entry).getResultCode() == Activity.RESULT_OK ? "OK" : "CANCELED"));
        }
    }
}
