/*
 * Tests each JS method of BleModule against Robolectric's Android, with a fresh page Activity, an
 * enabled shadow Bluetooth adapter and a new module for every test. Every result the module sends
 * through the callback is appended to one list, so tests read the newest with last() and count
 * answers with its size. Permissions are granted or denied on the shadow application between calls
 * to steer the module through its branches. Permission results are fed back through
 * onRequestPermissionsResult as the host would.
 */
package dc.sky.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class BleModuleTest {
    private static final String MAC = "00:11:22:33:44:55";
    private final List<JSONObject> results = new ArrayList<>();
    /**
     * Casts every callback result to JSONObject; a result of another type fails the test with
     * ClassCastException.
     */
    private final UniJSCallback callback = data -> results.add((JSONObject) data);
    private Activity activity;
    private ShadowApplication app;
    private BluetoothAdapter adapter;
    private BleModule module;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = shadowOf(activity.getApplication());
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        module = new BleModule();
        // The module is bound to the Activity through the instance, as the host does when it
        // creates a module for a page.
        module.setUniSDKInstance(new UniSDKInstance(activity));
    }

    private JSONObject last() {
        // Throws IndexOutOfBoundsException when no callback has run yet, so call it only after a
        // method that answers.
        return results.get(results.size() - 1);
    }

    @Test
    public void testFuncsGiveSuccess() {
        module.testAsyncFunc(new JSONObject(), callback);
        assertEquals("success", last().get("code"));
        assertEquals("success", module.testSyncFunc().get("code"));
    }

    @Test
    public void openAppStartsAnInstalledAppAndReportsAMissingOne() {
        ComponentName main = new ComponentName("com.example.app", "com.example.app.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The activity gets a MAIN/LAUNCHER filter, the kind of entry a launch intent for the
        // package resolves to.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);

        module.openApp("com.example.app", callback);
        assertEquals(true, last().get("success"));
        // The started intent must name the registered component, proving the launcher entry was
        // the one opened.
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());

        module.openApp("com.missing.app", callback);
        assertEquals(false, last().get("success"));
        assertEquals("未安装 com.missing.app", last().get("msg"));
    }

    @Test
    public void getBondedDevicesListsConnectedOnesOrSaysWhyNot() {
        BluetoothDevice connected = adapter.getRemoteDevice("00:11:22:33:44:01");
        shadowOf(connected).setName("bike");
        shadowOf(connected).setConnected(true);
        BluetoothDevice idle = adapter.getRemoteDevice("00:11:22:33:44:02");
        // Both devices are bonded but only one is connected; the list expected below holds just
        // the connected one.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(connected, idle)));
        app.grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);

        module.getBondedDevices(callback);
        assertEquals(1000, last().get("code"));
        JSONArray devices = last().getJSONArray("devices");
        assertEquals(1, devices.size());
        assertEquals("bike", devices.getJSONObject(0).get("name"));
        assertEquals("00:11:22:33:44:01", devices.getJSONObject(0).get("deviceId"));

        app.denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        module.getBondedDevices(callback);
        assertEquals(1003, last().get("code"));

        shadowOf(adapter).setEnabled(false);
        module.getBondedDevices(callback);
        // The denial is still in place here, so 1002 shows that a disabled adapter is reported
        // ahead of the missing permission.
        assertEquals(1002, last().get("code"));
    }

    @Test
    public void openBleSettingsStartsTheBluetoothSettings() {
        module.openBleSettings();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void initPermissionRequestsWhatIsMissingAndReportsTheForwardedResult() {
        app.grantPermissions(Manifest.permission.INTERNET);
        // Only INTERNET is granted, so every other permission the module wants should be
        // requested; the callback answers 1004 at once, before any result arrives.
        module.initPermission(callback);
        assertEquals(1004, last().get("code"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Results must come back with this request code; others are ignored, as the call with code
        // 1 below shows.
        assertEquals(10010, request.requestCode);
        List<String> requested = Arrays.asList(request.requestedPermissions);
        assertTrue(requested.contains(Manifest.permission.BLUETOOTH_CONNECT));
        assertFalse(requested.contains(Manifest.permission.INTERNET));

        // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so this reports every
        // requested permission as granted.
        int[] grants = new int[requested.size()];
        module.onRequestPermissionsResult(1, request.requestedPermissions, grants);
        // Still one result: the wrong request code produced no callback.
        assertEquals(1, results.size());
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
        assertEquals(1005, last().get("code"));
        // The Activity answers a request made while another is showing with empty arrays.
        module.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        // An empty answer counts as not granted and gives 1006.
        assertEquals(1006, last().get("code"));
        // One denied entry among granted ones is enough for 1006.
        grants[0] = PackageManager.PERMISSION_DENIED;
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
        assertEquals(1006, last().get("code"));
    }

    @Test
    public void initPermissionGives1005AtOnceWhenTheManifestsPermissionsAreGranted() throws Exception {
        // Reads the permissions the app's manifest requests, so the test follows the manifest
        // instead of a fixed list.
        List<String> granted = new ArrayList<>(Arrays.asList(activity.getPackageManager().getPackageInfo(
                activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions));
        // SDK 33 and up never grant it to apps that target 33 or higher.
        granted.remove(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.grantPermissions(granted.toArray(new String[0]));
        module.initPermission(callback);
        assertEquals(1005, last().get("code"));
        // A single result and no recorded request show the module answered without asking the
        // Activity for anything.
        assertEquals(1, results.size());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void showDialogShowsAnAlertThatOkCloses() {
        module.showDialog("Title", "Message");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Message", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button click posts the dismissal to the main looper; idling runs it so isShowing
        // reflects the close.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void startPairBondsAndUnPairRemovesTheBond() {
        app.grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Makes createBond on this device report success, so startPair goes on to bonding.
        shadowOf(adapter.getRemoteDevice(MAC)).setCreatedBond(true);
        module.startPair(MAC, callback);
        // An empty list shows that startPair gives no callback when bonding starts.
        assertTrue(results.isEmpty());

        module.unPair(MAC, callback);
        assertEquals(0, last().get("code"));
        // Removing the same bond a second time fails with -3 and the message removeBond failed.
        module.unPair(MAC, callback);
        assertEquals(-3, last().get("code"));
        assertEquals("removeBond failed", last().get("msg"));

        // Pairing again after the bond was removed expects -4, unlike the -3 given once
        // BLUETOOTH_CONNECT is denied below.
        module.startPair(MAC, callback);
        assertEquals(-4, last().get("code"));
        app.denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        module.startPair(MAC, callback);
        assertEquals(-3, last().get("code"));
    }

    @Test
    public void startPairAndUnPairNeedAWellFormedMac() {
        // An empty address gives -2 from startPair but -3 with its own message from unPair, so the
        // two methods report bad input with different codes.
        module.startPair("", callback);
        assertEquals(-2, last().get("code"));
        module.unPair("", callback);
        assertEquals(-3, last().get("code"));
        assertEquals("mac is required", last().get("msg"));
        // A non-empty address that is not in MAC form is refused with a separate message.
        module.unPair("not-a-mac", callback);
        assertEquals(-3, last().get("code"));
        assertEquals("invalid mac", last().get("msg"));
    }

    @Test
    public void onDestroyUnregistersTheReceiverOnce() throws Exception {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        activity.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        // The receiver is set through the private field mReceiver, so renaming that field breaks
        // this test with NoSuchFieldException.
        Field field = BleModule.class.getDeclaredField("mReceiver");
        field.setAccessible(true);
        field.set(module, receiver);

        module.onDestroy();
        // The second call must not throw, as unregistering a receiver that is no longer registered
        // would; neither call is wrapped in a try, so an exception fails the test.
        module.onDestroy();
        // No receiver is left for the bond-state action after the two calls.
        assertTrue(app.getReceiversForIntent(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)).isEmpty());
    }
}
