/*
 * Exposes Android Bluetooth, runtime-permission and app-launch operations to uni-app JavaScript
 * through methods marked with UniJSMethod, and answers each call with a JSON object holding a
 * numeric or string "code" plus a text field. Hand-built replies use the key "msg", while replies
 * from makeResult use "message", so callers must read both. initPermission stores its callback in
 * a static field so that onRequestPermissionsResult can answer the same caller once the system
 * dialog closes. getBondedDevices, startPair and unPair all go through the default
 * BluetoothAdapter, and the bonded-device and unpair paths reach BluetoothDevice methods by
 * reflection. Result codes are scoped per method: -3, for example, means a missing permission in
 * startPair but any failure in unPair.
 */
package dc.sky.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class BleModule extends UniModule {
    private String TAG = "BleModule";
    private BroadcastReceiver mReceiver;
    /**
     * Lets onRequestPermissionsResult tell the request made by initPermission apart from other
     * permission results delivered to the module.
     */
    private static final int REQUEST_CODE = 10010;
    /**
     * Static, so it is shared by every module instance; each initPermission call replaces it, and
     * it is never cleared, so a later result with REQUEST_CODE reaches the most recent caller.
     */
    private static UniJSCallback mCallback;


    /**
     * Runs on the UI thread; options are only logged, and a reply of {code: "success"} is sent
     * only when a callback is supplied.
     */
    @UniJSMethod(uiThread = true)
    public void testAsyncFunc(JSONObject options, UniJSCallback callback) {
        print("testAsyncFunc--" + options);
        //定义返回值
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("code", "success");
            callback.invoke(data);
        }
    }

    /**
     * Returns its value directly to JS instead of through a callback, and runs off the UI thread.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject testSyncFunc() {
        JSONObject data = new JSONObject();
        data.put("code", "success");
        return data;
    }


    // openApp("com.example.app", callback)
    @UniJSMethod(uiThread = true)
    public void openApp(String packageName, UniJSCallback callback) {
        // Replies with success true or false and a msg; the reply is skipped only when no callback
        // is given.
        print("openApp--" + packageName);
        Context context = mUniSDKInstance.getContext();
        PackageManager pm = context.getPackageManager();
        JSONObject result = new JSONObject();

        // 按包名去打开应用
        try {
            // Used only for its NameNotFoundException, which separates "not installed" from
            // "installed but without a launch intent" (the null case below).
            pm.getPackageInfo(packageName, 0);
            Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                // Without this flag, startActivity from a context that is not an Activity throws,
                // so the launch works whichever context the instance holds.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
                result.put("success", true);
                result.put("msg", "打开成功");
            } else {
                result.put("success", false);
                result.put("msg", "无法启动 " + packageName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            result.put("success", false);
            result.put("msg", "未安装 " + packageName);
        }

        if (callback != null) {
            callback.invoke(result);
        }
    }

    @UniJSMethod(uiThread = true)
    public void getBondedDevices(UniJSCallback callback) {
        print("getBondedDevices--" + callback);
        //获取已连接设备
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Each early exit here replies through makeResult, so these replies carry "message"; the
        // checks run in order, giving 1001 before 1002 before 1003.
        if (bluetoothAdapter == null) {
            callback.invoke(makeResult(1001, "当前设备不支持蓝牙"));
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            print("getBondedDevices--1002");
            callback.invoke(makeResult(1002, "蓝牙未开启"));
            return;
        }
        print("getBondedDevices check permit");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ 需要 BLUETOOTH_CONNECT 权限
            if (ActivityCompat.checkSelfPermission(
                    mUniSDKInstance.getContext(), Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                print("getBondedDevices--1003");
                callback.invoke(makeResult(1003, "缺少 BLUETOOTH_CONNECT 权限"));
                return;
            }
        }

        // The outer try turns any failure while reading the bonded set or building the reply into
        // code -1 with the exception message.
        try {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            JSONArray array = new JSONArray();
            for (BluetoothDevice d : pairedDevices) {
                //检查是否真连接
                try {
                    // isConnected is reached by reflection; if looking it up or calling it fails
                    // for one device, that device is skipped and the loop moves on to the next.
                    Method m = BluetoothDevice.class.getDeclaredMethod("isConnected");
                    m.setAccessible(true);
                    boolean connected = (boolean) m.invoke(d);
                    // Only devices reported as connected are returned, so a bonded but idle device
                    // is left out; for example, two bonded devices with one connected give a
                    // devices array of one entry.
                    if (connected) {
                        JSONObject one = new JSONObject();
                        one.put("name", d.getName());
                        one.put("deviceId", d.getAddress());
                        array.add(one);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // Success is code 1000 even when the array is empty, meaning bonded devices exist but
            // none is connected, or none is bonded.
            JSONObject data = new JSONObject();
            data.put("code", 1000);
            data.put("devices", array);
            print("getBondedDevices:" + array.toString());
            callback.invoke(data);
        } catch (Exception e) {
            callback.invoke(makeResult(-1, "JSON 处理异常: " + e.getMessage()));
        }
    }

    @UniJSMethod(uiThread = true)
    public void openBleSettings() {
        // Sends no reply to JS; the cast below requires the instance context to be an Activity,
        // and the null check covers only a missing context.
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        // 必须在 Activity 上下文调用
        Activity activity = (Activity) mUniSDKInstance.getContext();
        if (activity != null) {
            activity.startActivity(intent);
        }
    }

    /**
     * Collects every listed permission that the running SDK can grant and that is not yet granted,
     * and requests them together. The callback gets 1004 right away when a request is made, then
     * again from onRequestPermissionsResult with 1005 or 1006, so JS may receive two invocations
     * for one call. It gets 1005 alone when nothing is missing.
     */
    @UniJSMethod(uiThread = true)
    public void initPermission(UniJSCallback _callback) {
        print("initPermission--" + _callback);
        // Stored before the Activity check so that the later permission result, or the -1 reply,
        // goes to this caller.
        mCallback = _callback;
        Activity activity = (Activity) mUniSDKInstance.getContext();
        if (activity == null) {
            if (_callback != null) {

                JSONObject data = new JSONObject();
                data.put("code", -1);
                data.put("msg", "Activity 为 null");
                mCallback.invoke(data);
            }
            return;
        } else {


            // The order of the checks below sets the order of the request array, and so the order
            // of names in a 1006 message.
            List<String> permissionsNeeded = new ArrayList<>();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
            // Location and network permissions are checked on every SDK level, with no version
            // gate.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS);
            }
            // Only checked from SDK 28, where FOREGROUND_SERVICE was added.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(activity, Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.FOREGROUND_SERVICE);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
            }
            // Given as a string literal and its SDK level as a number rather than constants, so it
            // compiles against SDKs that lack them.
            if (Build.VERSION.SDK_INT >= 34 && ContextCompat.checkSelfPermission(activity, "android.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE") != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add("android.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE");
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.ACCESS_WIFI_STATE);
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.CHANGE_WIFI_STATE);
            }
            // Never granted from SDK 33 on to apps that target it, so asking would always fail.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.INTERNET);
            }

            // requestPermissions returns at once; the user's choice arrives later in
            // onRequestPermissionsResult with REQUEST_CODE.
            JSONObject data = new JSONObject();
            if (!permissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(activity,
                        permissionsNeeded.toArray(new String[0]), REQUEST_CODE);
                data.put("code", 1004);
                data.put("msg", "申请授权");
            } else {
                data.put("code", 1005);
                data.put("msg", "权限已全部授权");
            }

            // Example: on SDK 33 with everything granted except POST_NOTIFICATIONS, the list holds
            // one entry, 1004 is sent now, and 1005 or 1006 follows after the dialog.
            if (mCallback != null) mCallback.invoke(data);


        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A single denied entry, or the empty result of a cancelled request, fails the whole
        // request with 1006. The message lists every requested permission, not only the denied ones.
        if (requestCode == REQUEST_CODE && mCallback != null) {
            // An empty grantResults is treated as a failure; without this check the loop below
            // would find no denial and wrongly report success.
            if (grantResults.length == 0) {
                mCallback.invoke(makeResult(1006, "权限授权失败，缺少：" + Arrays.toString(permissions)));
                return;
            }
            // 遍历结果，看是否有任何一个权限被拒绝
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    print("testAsyncFunc-- permissions:" + Arrays.toString(permissions) + ",grantResults:" + Arrays.toString(grantResults));
                    mCallback.invoke(makeResult(1006, "权限授权失败，缺少：" + Arrays.toString(permissions)));
                    return;
                }
            }
            // Reached only when every entry is granted; this reply uses "message", while the 1005
            // sent directly by initPermission uses "msg".
            mCallback.invoke(makeResult(1005, "权限授权成功"));

        }
    }

    /**
     * Builds a dialog that is not cancelable, so back presses and outside touches do not close it
     * and only the single button dismisses it; without an Activity it does nothing.
     */
    public void showDialog(String title, String msg) {
        Activity activity = (Activity) mUniSDKInstance.getContext();
        if (activity == null) return;

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Builds the {code, message} reply used by getBondedDevices and onRequestPermissionsResult;
     * any exception from put is swallowed, so the object may be returned only partly filled.
     */
    private JSONObject makeResult(int code, String msg) {
        JSONObject data = new JSONObject();
        try {
            data.put("code", code);
            data.put("message", msg);
        } catch (Exception ignore) {
        }
        return data;
    }

    /**
     * Codes: -1 no adapter, -2 no device or malformed address, -3 missing BLUETOOTH_CONNECT, -4
     * createBond returned false. On success no callback is sent; the pairing outcome is not
     * reported here.
     */
    @UniJSMethod(uiThread = true)
    public void startPair(String mac, UniJSCallback callback) {
        print("startPair-- mac: " + mac);

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        print("startPair-- 00");
        if (bluetoothAdapter == null) {
            print("startPair-- 1");
            if (callback != null) {
                print("startPair-- 2");
                JSONObject data = new JSONObject();
                data.put("code", -1);
                data.put("msg", "设备不支持蓝牙");
                callback.invoke(data);
            }
            return;
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address; that is
        // reported as no device.
        BluetoothDevice device = null;
        try {
            // Any address format error is caught here, leaving device null so that the -2 branch
            // below handles it.
            device = bluetoothAdapter.getRemoteDevice(mac);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        print("startPair-- 3:" + device);
        if (device == null) {
            print("startPair-- 4");
            if (callback != null) {
                print("startPair-- 5");
                JSONObject data = new JSONObject();
                data.put("code", -2);
                data.put("msg", "找不到设备");
                callback.invoke(data);
            }
            return;
        }


        // Below SDK 31 no runtime permission is checked before bonding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            print("startPair-- 6");
            if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                print("getBondedDevices--1003");
                if (callback != null) {
                    print("startPair-- 7");
                    JSONObject data = new JSONObject();
                    data.put("code", -3);
                    data.put("msg", "缺少 BLUETOOTH_CONNECT 权限");
                    callback.invoke(data);
                }
                return;
            }
        }
        // createBond returns immediately; true means only that bonding started, and nothing is
        // sent to JS in that case.
        boolean created = device.createBond();
        print("createBond() result: " + created);

        if (!created) {
            if (callback != null) {
                print("startPair-- 8");
                JSONObject data = new JSONObject();
                data.put("code", -4);
                data.put("msg", "发起配对失败");
                callback.invoke(data);
            }
        }

    }

    /**
     * Runs off the UI thread; every failure uses code -3 and only the msg text tells them apart,
     * while success is code 0.
     */
    @UniJSMethod(uiThread = false)
    public void unPair(String mac, UniJSCallback callback) {
        // 参数校验
        if (mac == null || mac.isEmpty()) {
            if (callback != null) {
                JSONObject data = new JSONObject();
                data.put("code", -3);
                data.put("msg", "mac is required");
                callback.invoke(data);
            }
            return;
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            if (callback != null) {
                JSONObject data = new JSONObject();
                data.put("code", -3);
                data.put("msg", "bluetooth not supported");
                callback.invoke(data);
            }
            return;
        }

        BluetoothDevice device = null;
        try {
            // Unlike startPair, a malformed address here is reported as "invalid mac" rather than
            // as a missing device.
            device = adapter.getRemoteDevice(mac);
        } catch (IllegalArgumentException e) {
            if (callback != null) {
                JSONObject data = new JSONObject();
                data.put("code", -3);
                data.put("msg", "invalid mac");
                callback.invoke(data);
            }
            return;
        }

        // The result mirrors removeBond's boolean, and a reflection failure inside it also lands
        // in the failure branch.
        if (removeBond(device)) {
            if (callback != null) {
                JSONObject data = new JSONObject();
                data.put("code", 0);
                data.put("msg", "removeBond success");
                callback.invoke(data);
            }
        } else {
            if (callback != null) {
                JSONObject data = new JSONObject();
                data.put("code", -3);
                data.put("msg", "removeBond failed");
                callback.invoke(data);
            }
        }
    }

    /**
     * Looks up removeBond with getMethod, which finds only public methods, and invokes it; any
     * exception, including a missing method or a null return during unboxing, yields false.
     */
    private boolean removeBond(BluetoothDevice device) {
        try {
            Method m = device.getClass().getMethod("removeBond");
            return (boolean) m.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Exposed to JS, so it can be called more than once; setting the field to null afterwards
     * keeps a second call from unregistering the same receiver again, which would throw.
     */
    @UniJSMethod(uiThread = true)
    public void onDestroy() {
        // 注销广播接收器
        if (mReceiver != null) {
            mUniSDKInstance.getContext().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }


    /**
     * Every message goes to logcat at debug level under the tag "BleModule".
     */
    private void print(String msg) {
        Log.d(TAG, msg);
    }


}
