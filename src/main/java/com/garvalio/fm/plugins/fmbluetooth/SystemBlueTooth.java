/*
 * Bluetooth plugin registered as "fm.bluetooth": it asks for permissions and reports whether the
 * adapter exists and is on, lists bonded and discovered devices, and connects to a device by
 * address to read GGA position sentences. Results go back through onResult under keys such as
 * blueToothState, blueEquipmentData, connectBlue and latitudeLonData. openAndCloseBlueTooth must
 * run first, because it sets mBluetoothAdapter and mDatas and registers mReceiver, all of which
 * the other methods use. After a connect, ClientThread opens the socket and starts ReadThread,
 * which passes each chunk of bytes to mHandler; mHandler parses the chunk on the UI thread and
 * reports the position.
 */
package com.garvalio.fm.plugins.fmbluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import com.garvalio.fm.core.FmLog;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 蓝牙管理
 */
public final class SystemBlueTooth extends PluginBase {

    /**
     * All three are requested together under request code 32, and the callback gets a single allow
     * flag for the whole set.
     */
    public static final String[] BLUETOOTH_PERMISSION = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN
    };

    public final static int REQUEST_ENABLE_BT = 100;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Created again on each permission grant and cleared at the start of each search; bonded
     * devices come first, then devices found by discovery.
     */
    private ArrayList<BlueToothBean> mDatas;
    /**
     * Raw address from the connect request, handed to getRemoteDevice to pick the device that
     * ClientThread connects to.
     */
    private String BlueToothAddress;
    private BluetoothDevice mDevice;
    private BluetoothServerSocket mServerSocket;
    public static final String PROTOCOL_SCHEME_RFCOMM = "btspp";
    private ReadThread mReadThread;
    private ClientThread mClientThread;
    private BluetoothSocket mSocket;
    /**
     * Built on the UI thread inside startBlueTooth; ReadThread posts every chunk it reads to it,
     * so parsing never runs on the reading thread.
     */
    private Handler mHandler;
    private static final int STATUS_CONNECT = 0x11;

    @Override
    protected void init(Activity context) {
        // Every runOnUiThread call, receiver registration and startActivity in this class goes
        // through this activity.
        this.context = context;
        FmLog.e("TAG::初始化init:::openAndCloseBlueTooth");
    }

    @Override
    public String name() {
        return "fm.bluetooth";
    }

    /**
     * 申请权限并获取蓝牙状态
     */
    private void openAndCloseBlueTooth() {
        // On denial only permissionDenied is reported; on a grant the adapter check and receiver
        // registration run on the UI thread.
        requestPermissions(BLUETOOTH_PERMISSION, 32, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean allow) {
                if (!allow) {
                    onResult("permissionDenied", "permission denied");
                } else {
                    FmLog.i(".............................................");
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A fresh list on each grant drops devices gathered by an earlier
                            // search.
                            mDatas = new ArrayList<>();
                            // 获取蓝牙适配器
                            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            if (mBluetoothAdapter == null) {
                                onResult("blueToothState", "NoBlueTooth");
                                return;
                            }
                            // Receivers are registered only when an adapter exists, and every
                            // grant registers them again.
                            registerBroadcast();
                            // The current on/off state is sent under two keys with the same value;
                            // later changes arrive through mReceiver under blueToothState only.
                            if (mBluetoothAdapter.isEnabled()) {
                                onResult("blueToothState", "yesOpen");
                                onResult("broadcastBluetoothState", "yesOpen");
                            } else {
                                onResult("blueToothState", "noOpen");
                                onResult("broadcastBluetoothState", "noOpen");
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * 获取已配对的设备列表
     */
    private void pair() {
        // This reads the default adapter directly, so it works without mBluetoothAdapter being
        // set. Each bonded device is sent once; nothing is sent when no device is bonded.
        Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        // One JSONObject is reused and its two keys are overwritten in each pass, so each message
        // carries just the current device's address and name.
        if (devices.size() > 0) {
            JSONObject mjson = new JSONObject();
            for (BluetoothDevice device : devices) {
                try {
                    mjson.put("value", device.getAddress());
                    mjson.put("name", device.getName());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                onResult("blueEquipmentData", mjson.toString());
            }
        }
    }

    /**
     * 注册广播
     */
    private void registerBroadcast() {
        // Three filters all point at mReceiver, which tells the events apart by their action
        // string.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // 通过 Action 过滤广播
                // 蓝牙状态改变Action
                IntentFilter stateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                context.registerReceiver(mReceiver, stateFilter);
                // 用BroadcastReceiver来取得结果
                // 发现设备Action
                IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                context.registerReceiver(mReceiver, foundFilter);
                // 搜索结束Action
                IntentFilter finishedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                context.registerReceiver(mReceiver, finishedFilter);
            }
        });

    }

    /**
     * 创建BroadcastReceiver
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra yields 0, which is neither STATE_ON nor STATE_OFF, so nothing is
                // reported for it.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                // The turning-on and turning-off states report nothing.
                if (BluetoothAdapter.STATE_ON == state) {
                    onResult("blueToothState", "yesOpen");
                } else if (BluetoothAdapter.STATE_OFF == state) {
                    onResult("blueToothState", "noOpen");
                }
            }
            // 当搜索即有结果时
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // 得到收到的蓝牙设备信息
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonded devices are skipped here because initBlue already put them in the list at
                // the start of the search.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    mDatas.add(new BlueToothBean(device.getName(), device.getAddress()));
                }
                try {
                    if (mDatas != null) {
                        JSONObject mjson = new JSONObject();
                        // Every pass writes the same two keys, so the object that is sent holds
                        // only the last entry in mDatas. That is the device just found, unless
                        // that device was bonded.
                        for (int i = 0; i < mDatas.size(); i++) {
                            mjson.put("value", mDatas.get(i).address);
                            mjson.put("name", mDatas.get(i).name);
                        }
                        onResult("blueEquipmentData", mjson.toString());
                    }
                } catch (JSONException e) {
                    FmLog.e("发现设备广播-mReceiver-json错误：" + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
            // 当搜索结束时
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                FmLog.i("蓝牙搜索结束。。。。。。。。。。。。。。。。。。。");
            }
        }
    };

    /**
     * 打开蓝牙设置
     */
    private void openBlueTooth() {
        // The settings screen opens only while the adapter is off; when the user turns it on,
        // mReceiver reports yesOpen.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            context.startActivity(intent);
        }
    }

    /**
     * 搜索蓝牙设备
     */
    private void searchBluetooth() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Before openAndCloseBlueTooth has found an adapter there is nothing to search with.
                if (mBluetoothAdapter == null) {
                    return;
                }
                // Clearing first lets initBlue refill the list with bonded devices before
                // discovery adds new ones.
                mDatas.clear();
                // runOnUiThread runs at once when called on the UI thread, so the bonded list is
                // filled before startDiscovery is called.
                initBlue();
                // 寻找蓝牙设备，android会将查找到的设备以广播形式发出去
                mBluetoothAdapter.startDiscovery();
            }
        });
    }

    /**
     * 初始化蓝牙列表
     */
    private void initBlue() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
                if (devices.size() > 0) {
                    for (BluetoothDevice bluetoothDevice : devices) {
                        mDatas.add(new BlueToothBean(bluetoothDevice.getName(), bluetoothDevice.getAddress()));
                    }

                    try {
                        JSONObject mjson = new JSONObject();
                        // A message is sent after each put, so there is one blueEquipmentData
                        // message per entry, each with that entry's address and name.
                        for (int i = 0; i < mDatas.size(); i++) {
                            mjson.put("value", mDatas.get(i).address);
                            mjson.put("name", mDatas.get(i).name);
                            onResult("blueEquipmentData", mjson.toString());
                        }
                    } catch (JSONException e) {
                        FmLog.e("列出所有的蓝牙设备-initBlue-json错误：" + e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 连接蓝牙设备，获取定位数据
     *
     * @param request
     */
    private void startBlueTooth(final PluginRequest request) {
        // 停止搜索蓝牙 不能保证连接蓝牙的时候还在搜索
        mBluetoothAdapter.cancelDiscovery();
        // The four fields live on this Runnable, which the handler below captures, so their values
        // carry over between sentences. A sentence without valid latitude or longitude fields
        // resends the last parsed value.
        context.runOnUiThread(new Runnable() {
            // 解析结果在多条数据之间保留
            private String endLatitude;
            private String endLongitude;
            private double startLatir;
            private double startLongi;

            @SuppressLint("HandlerLeak")
            @Override
            public void run() {
                // With an empty address no connection is made, but the handler below is still
                // created.
                BlueToothAddress = (String) request.get("blueToothAddress", "");
                if (!"".equals(BlueToothAddress)) {
                    mDevice = mBluetoothAdapter.getRemoteDevice(BlueToothAddress);
                    mClientThread = new ClientThread();
                    mClientThread.start();
                }
                // The no-argument Handler binds to the looper of the current thread, here the UI
                // thread, so handleMessage runs there.
                mHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // 处理从蓝牙设备读取的数据
                        String value = (String) msg.obj;
                        // ReadThread only ever sends what == 1, and msg.obj holds the text decoded
                        // from one read.
                        if (msg.what == 1) {
                            boolean flag1 = value.contains("$GPGGA");
                            boolean flag2 = value.contains("$GNGGA");
                            if (flag1 || flag2) {
                                // Fields are counted from the GGA sentence, whatever comes before it.
                                String[] valArray = value.substring(value.indexOf(flag1 ? "$GPGGA" : "$GNGGA")).split(",");
                                // More than 10 fields are needed because index 10, the height
                                // unit, is read below.
                                if (valArray.length > 10) {
                                    try {
                                        JSONObject obj = new JSONObject();
                                        // GGA 语句：字段2/3 为纬度，字段4/5 为经度，字段9/10 为高度及单位

                                        // South and west give negative degrees.
                                        if (("N".equals(valArray[3]) || "S".equals(valArray[3])) && !TextUtils.isEmpty(valArray[2])) {// 纬度
                                            // The first two characters are whole degrees, and the
                                            // rest are minutes.
                                            double lat = Double.parseDouble(valArray[2].substring(0, 2).trim());// 纬度整数部分
                                            // A leading zero in the minutes is dropped before
                                            // parsing; "05.5" and "5.5" both give 5.5, so the
                                            // branch does not change the value.
                                            if (valArray[2].substring(2).startsWith("0")) {
                                                startLatir = Double.parseDouble(valArray[2].substring(3));
                                            } else {
                                                startLatir = Double.parseDouble(valArray[2].substring(2));
                                            }
                                            // Example "3958.1234" with N: 39 + 58.1234 / 60 =
                                            // 39.96872333…; with S the same value becomes
                                            // negative.
                                            endLatitude = String.valueOf(("S".equals(valArray[3]) ? -1 : 1) * (lat + startLatir / 60));
                                            // The text is cut to 11 characters, e.g.
                                            // "39.96872333"; a minus sign takes one of them.
                                            if (endLatitude.length() > 11) {
                                                endLatitude = endLatitude.substring(0, 11);
                                            }
                                        }
                                        if (("E".equals(valArray[5]) || "W".equals(valArray[5])) && !TextUtils.isEmpty(valArray[4])) {// 经度
                                            // Longitude has three degree digits, e.g. "11623.4500"
                                            // with E gives 116 + 23.45 / 60 = 116.3908333…, cut
                                            // below to 12 characters, "116.39083333".
                                            double lng = Double.parseDouble(valArray[4].substring(0, 3).trim());// 经度整数部分
                                            if (valArray[4].substring(3).startsWith("0")) {
                                                startLongi = Double.parseDouble(valArray[4].substring(4));
                                            } else {
                                                startLongi = Double.parseDouble(valArray[4].substring(3));
                                            }
                                            endLongitude = String.valueOf(("W".equals(valArray[5]) ? -1 : 1) * (lng + startLongi / 60));
                                            if (endLongitude.length() > 12) {
                                                endLongitude = endLongitude.substring(0, 12);
                                            }
                                        }
                                        // 高度单位为米时输出高度
                                        if ("M".equals(valArray[10])) {
                                            // The height is passed through as the raw field text,
                                            // without being parsed.
                                            obj.put("height", valArray[9]);
                                        }
                                        obj.put("latitude", endLatitude);
                                        obj.put("longitude", endLongitude);
                                        onResult("latitudeLonData", obj.toString());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                };
            }
        });
    }

    /**
     * 客户端线程
     */
    private class ClientThread extends Thread {
        @Override
        public void run() {
            try {
                // createRfcommSocket is not public API, so it is reached by reflection and always
                // uses RFCOMM channel 1. Every failure is answered with noConnect.
                mSocket = (BluetoothSocket) mDevice.getClass()
                        .getDeclaredMethod("createRfcommSocket", int.class).invoke(mDevice, 1);
                // connect blocks until the link is up or fails, which is why it runs on this
                // thread and not on the UI thread.
                mSocket.connect();

                // yesConnect is sent and ReadThread is started only after connect returns without
                // an exception.
                onResult("connectBlue", "yesConnect");

                // 启动读取数据线程
                mReadThread = new ReadThread();
                mReadThread.start();
            } catch (IOException e) {
                try {
                    // Only connect can throw IOException here, so mSocket is already assigned when
                    // it is closed.
                    mSocket.close();
                } catch (IOException closing) {
                    closing.printStackTrace();
                }
                onResult("connectBlue", "noConnect");
            } catch (IllegalAccessException e) {
                FmLog.e("连接服务端异常IllegalAccessException：" + e.getLocalizedMessage());
                e.printStackTrace();
                // A reflection failure means no socket was made; the caller gets the same
                // noConnect as for a failed connect.
                onResult("connectBlue", "noConnect");
            } catch (InvocationTargetException e) {
                FmLog.e("连接服务端异常InvocationTargetException：" + e.getLocalizedMessage());
                e.printStackTrace();
                onResult("connectBlue", "noConnect");
            } catch (NoSuchMethodException e) {
                FmLog.e("连接服务端异常NoSuchMethodException：" + e.getLocalizedMessage());
                e.printStackTrace();
                onResult("connectBlue", "noConnect");
            }
        }
    }

    /**
     * 读取数据线程.
     */
    private class ReadThread extends Thread {
        @Override
        public void run() {
            // One read may hold part of a sentence or several sentences. Each chunk is parsed
            // alone, so a GGA sentence split across reads can come out with too few fields and be
            // skipped.
            byte[] buffer = new byte[1024];
            InputStream mmInStream = null;
            try {
                mmInStream = mSocket.getInputStream();
                // The loop ends when read throws or the stream ends. Closing mSocket in closeClient
                // makes a blocked read fail; interrupt() alone does not wake it.
                while (true) {
                    int count = mmInStream.read(buffer);
                    if (count < 0) {
                        break;
                    }
                    if (count > 0) {
                        // Copying exactly count bytes keeps bytes left over from a longer earlier
                        // read out of the string.
                        byte[] bytes = new byte[count];
                        for (int i = 0; i < count; i++) {
                            bytes[i] = buffer[i];
                        }
                        // Decoded with the platform default charset; GGA sentences are plain
                        // ASCII.
                        String data = new String(bytes);
                        Message msg = new Message();
                        msg.obj = data;
                        msg.what = 1;
                        // 交给 mHandler 解析
                        mHandler.sendMessage(msg);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    mmInStream.close();// 关闭数据流
                } catch (IOException e) {
                    FmLog.e("读取数据异常关闭流-ReadThread-异常：" + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 关闭连接.
     */
    private void closeClient() {
        // The cleanup runs on its own thread, so closeClient returns at once. Closing the socket
        // is what ends a read that is blocked in ReadThread.
        new Thread() {
            @Override
            public void run() {
                if (mReadThread != null) {
                    mReadThread.interrupt();
                    mReadThread = null;
                }
                if (mClientThread != null) {
                    mClientThread.interrupt();
                    mClientThread = null;
                }
                if (mSocket != null) {
                    try {
                        mSocket.close();
                    } catch (IOException e) {
                        FmLog.e("TAG关闭流失败：：closeClient：：" + e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                    // Clearing the reference means the next connect starts from a fresh socket
                    // made by ClientThread.
                    mSocket = null;
                }
            }
        }.start();
    }

    /**
     * 蓝牙实体类
     */
    public class BlueToothBean {
        /**
         * The outer class reads these fields directly when it builds the blueEquipmentData JSON.
         */
        protected String name;
        protected String address;

        public BlueToothBean(String name, String address) {
            this.name = name;
            this.address = address;
        }
    }


}
