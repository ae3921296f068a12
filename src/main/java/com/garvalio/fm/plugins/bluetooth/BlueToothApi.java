/*
 * Bridges the device's Bluetooth adapter to the plugin's result channel. Once the bluetooth
 * permission is granted, it looks up the adapter, registers a receiver for adapter and device
 * broadcasts, and reports whether Bluetooth is on. A search reports bonded devices first, then
 * unbonded ones as discovery finds them, using mDatas as the shared cache. A connect request
 * cancels discovery and opens an RFCOMM socket on a ClientThread, then starts a ReadThread. That
 * thread passes received text through mHandler on the UI thread, where GGA position sentences
 * become latitude, longitude and height results. Search and connect rely on the adapter and cache
 * that the permission callback sets up, and closeClient tears the connection down.
 */
package com.garvalio.fm.plugins.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.garvalio.fm.core.FmLog;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PluginName: 蓝牙插件
 */
public final class BlueToothApi extends PluginBase {

	@Override
	public String name() {
		return "fm.bluetooth";
	}

	@Override
	protected void init(final Activity context) {
		this.context = context;
		// Setup is asynchronous: the adapter, the cache and the receiver only exist once the
		// permission callback has run on the UI thread.
		openAndCloseBlueTooth();

	}

	/**
	 * Set by the permission callback and by the receiver's STATE_ON and STATE_OFF branches.
	 */
	private boolean isopen = false;// 判断 蓝牙 是否打开过
	/**
	 * True only between a successful socket connect in ClientThread and the next closeClient call
	 * or failed connect.
	 */
	private boolean isConnection = false;// 判断 蓝牙 是否连接过

	/***************************** 蓝牙的功能 *****************************/
	private BluetoothAdapter mBluetoothAdapter;// 蓝牙适配器  
	private String BlueToothAddress;// 蓝牙的mac地址
	/**
	 * Holds name and address pairs: initBlue adds bonded devices, the receiver adds unbonded ones,
	 * and each search clears it first.
	 */
	private ArrayList<BlueToothBean> mDatas;// 缓存当前搜索到的设备的地址
	/**
	 * Filled from the connected device by ClientThread and reset to empty by closeClient; the same
	 * holds for bluetoothName.
	 */
	private String bluetoothAdreess = "";// 记录蓝牙的地址
	private String bluetoothName = "";// 记录蓝牙的名字
	private BluetoothDevice mDevice;// 蓝牙的设备
	private BluetoothSocket mSocket;// 蓝牙的socket

	private ClientThread mClientThread;// connect Thread
	private ReadThread mReadThread;

	/**
	 * Replaced on every startBlueTooth call; ReadThread posts each received chunk to it as a
	 * message with what 1.
	 */
	private Handler mHandler;// 接收读取线程转发过来的数据

	/**
	 * @Purpose: 定义一个内部类 准备接收上面广播 蓝牙广播
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			BluetoothDevice bluetoothDevice = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// The connect and disconnect branches only log; they do not change isConnection.
			if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {// 断开连接时广播接收者执行的方法
				Log.e("TAG",
						"设备：" + bluetoothDevice.getName()
								+ "已断开=设备地址：" + bluetoothDevice.getAddress());
			}
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				Log.e("TAG",
						"设备：" + bluetoothDevice.getName()
								+ "已连接=设备地址：" + bluetoothDevice.getAddress());
			}

			// 判断蓝牙的状态
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// Intermediate turning-on and turning-off states match neither branch, so they
				// report nothing and leave isopen unchanged.
				int bluetoothState = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE, 0);
				if (bluetoothState == BluetoothAdapter.STATE_ON) {
					isopen = true;
					// 返回蓝牙状态 true打开 noOpen 没有打开
					onResult("broadcastBluetoothState", "true");
				} else if (bluetoothState == BluetoothAdapter.STATE_OFF) {
					isopen = false;
					// 返回蓝牙状态 true打开 noOpen 没有打开
					onResult("broadcastBluetoothState", "noOpen");
				}

			}

			// 如果搜索到一个设备
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Bonded devices are skipped here because initBlue already put them in mDatas when
				// the search started, so each bonded device is listed once.
				if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
					mDatas.add(new BlueToothBean(bluetoothDevice.getName(),
							bluetoothDevice.getAddress()));
				}

				try {
					// 遍历所有返回的设备
					if (mDatas != null) {
						JSONObject jso = new JSONObject();
						for (int i = 0; i < mDatas.size(); i++) {
							jso.put("value", mDatas.get(i).address);
							jso.put("name", mDatas.get(i).name);
						}
						onResult("blueEquipmentData", jso.toString());
					}
				} catch (JSONException e) {
					FmLog.e("发现设备广播-mReceiver-json错误：" + e.getLocalizedMessage());
					e.printStackTrace();
				}

				// 搜索完毕执行的方法
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				FmLog.i("蓝牙搜索结束。。。。。。。。。。。。。。。。。。。");
			}
		}
	};

	private void openAndCloseBlueTooth() {
		// 32 is the request code sent with the permission set; on denial nothing else is set up,
		// so mBluetoothAdapter and mDatas stay null.
		requestPermissions(Permission.BLUETOOTH_PERMISSION,
				32, new Permission.PermissionReceiver() {
			@Override
			protected void onRequestPermissionsResult(boolean result) {
				if(!result){
					onResult("permissionDenied", "permission denied");
					return;
				}
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mDatas = new ArrayList<>();

						mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
						if (mBluetoothAdapter == null) {
							// 判断蓝牙设备是否有效
							onResult("blueToothState", "false");
							return;
						}
						registerBroadcast();

						// 判断蓝牙打开传值 true
						if (mBluetoothAdapter.isEnabled()) {
							// 蓝牙是打开的
							isopen = true;
							// 返回蓝牙状态 true打开 false 没有打开
							onResult("blueToothState", "true");
							// 返回蓝牙状态 true打开 false 没有打开
							onResult("broadcastBluetoothState", "true");
						} else {
							isopen = false;
							// 返回蓝牙状态 true打开 false 没有打开
							onResult("blueToothState", "false");
							// 返回蓝牙状态 true打开 false 没有打开
							onResult("broadcastBluetoothState", "false");
						}
					}
				});
			}
		});

	}

	private boolean getOpenState() {
		return isopen;

	}

	private boolean getConnectionState() {
		return isConnection;
	}

	private String getBluetoothAddress() {
		return bluetoothAdreess;

	}

	private String getBluetoothName() {
		return bluetoothName;
	}

	/**
	 * 配对过蓝牙设备，
	 */
	private void pair() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();

		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
				.getBondedDevices();
		if (pairedDevices.size() > 0) {
			// 遍历获取已有的，每个设备发送一次
			JSONObject jsonObject = new JSONObject();
			for (BluetoothDevice device : pairedDevices) {
				try {
					jsonObject.put("value", device.getAddress());
					jsonObject.put("name", device.getName());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				onResult("blueEquipmentData", jsonObject.toString());
			}
		}

	}

	/**
	 * @Purpose 动态注册蓝牙连接收集一系统广播事件
	 */
	private void registerBroadcast() {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// ACTION_STATE_CHANGE
				IntentFilter filter = new IntentFilter(
						BluetoothAdapter.ACTION_STATE_CHANGED);
				filter.addAction(BluetoothDevice.ACTION_FOUND);
				filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
				// 断开/连接广播
				filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
				filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
				context.getApplicationContext().registerReceiver(mReceiver, filter);
			}
		});
	}

	/**
	 * @Purpose ** 打开蓝牙设置页 *
	 */
	private void openBlueTooth() {

		// 如果蓝牙没有打开
		if (!mBluetoothAdapter.isEnabled()) {
			// 跳转到系统蓝牙设置页，由用户打开蓝牙
			Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
			// This only opens the system settings page; any on or off change arrives later through
			// the receiver's ACTION_STATE_CHANGED branch.
			context.startActivity(intent);
			return;
		}

	}

	/**
	 * @Purpose 手机端搜索蓝牙设备
	 */
	private void searchBluetooth() {
		// Order matters: the cache is cleared, then bonded devices are added and reported, and
		// only then does discovery start, so found devices are appended after them. Because this
		// runs on the UI thread, initBlue's own runOnUiThread call executes immediately.
		context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Without permission or without an adapter there is nothing to search with.
				if (mBluetoothAdapter == null) {
					return;
				}
				// 清空蓝牙设备
				mDatas.clear();
				// 初始化蓝牙数据
				initBlue();
				// 开始搜索
				mBluetoothAdapter.startDiscovery();
			}
		});

	}

	// 初始化蓝牙的数据
	private void initBlue() {
		context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// 通过适配器拿到列表设备循环显示
				Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
						.getBondedDevices();
				// 将已配对的设备放到mDatas中
				if (pairedDevices.size() > 0) {
					// 遍历获取已有的
					for (BluetoothDevice device : pairedDevices) {
						mDatas.add(new BlueToothBean(device.getName(), device
								.getAddress()));
					}
					// 新建一个json集合
					try {
						JSONObject jso = new JSONObject();
						// onResult sits inside the loop and the same two keys are overwritten on
						// each pass, so one message per cached entry goes out, each naming just
						// that entry.
						for (int i = 0; i < mDatas.size(); i++) {
							jso.put("value", mDatas.get(i).address);
							jso.put("name", mDatas.get(i).name);
							// 获取所有的蓝牙设备，数据
							onResult("blueEquipmentData", jso.toString());
						}
					} catch (JSONException e) {
						FmLog.e("列出所有的蓝牙设备-initBlue-json错误：" + e.getLocalizedMessage());
						e.printStackTrace();
					}
				}
			}
		});
	}

	private void startBlueTooth(final PluginRequest request) {
		// Discovery is cancelled before connecting, since an ongoing discovery slows an RFCOMM
		// connection.
		mBluetoothAdapter.cancelDiscovery();
		context.runOnUiThread(new Runnable() {
			@SuppressLint("HandlerLeak")
			@Override
			public void run() {
				BlueToothAddress = (String) request.get("blueToothAddress", "");
				// An empty or missing address starts no connection, but the handler below is still
				// replaced.
				if (!"".equals(BlueToothAddress)) {
					mDevice = mBluetoothAdapter.getRemoteDevice(BlueToothAddress);
					mClientThread = new ClientThread();
					mClientThread.start();
				}

				// The handler is created on the UI thread, so handleMessage runs on the main
				// looper while ReadThread only posts to it.
				mHandler = new Handler() {

					// These are kept on the handler across messages, so a sentence whose
					// hemisphere field is not N/S or E/W reports the previous value again.
					private double secondLatir;
					private double secondLongi;
					private String endLongitude;
					private String endLatitude;

					public void handleMessage(Message msg) {
						String s = (String) msg.obj;
						if (msg.what == 1) {
							// A chunk may hold any part of the stream; only chunks containing
							// either GGA marker are parsed, and $GPGGA is chosen when both appear.
							boolean find = s.contains("$GPGGA");
							boolean find2 = s.contains("$GNGGA");

							// 直接截取到经度和纬度和高度
							if (find || find2) {
								// Fields are counted from the GGA sentence, whatever comes before it.
								String[] split = s.substring(s.indexOf(find ? "$GPGGA" : "$GNGGA")).split(",");
								// More than 10 fields are required because split[9] and split[10]
								// hold the altitude and its unit.
								if (split.length>10) {

									// try catch 纬度和经度的转换
									try {
										JSONObject jso = new JSONObject();
										// 接收到GPGGA，解析其中的信息，格式为：
										// $GPGGA,UTC时间,纬度,N/S,经度,E/W,GPS状态,卫星数,水平精度,海拔高度,M,大地水准面高度,M,差分时间,差分ID*检验和
										// South and west give negative degrees.
										if (("N".equals(split[3]) || "S".equals(split[3]))
												&& !TextUtils.isEmpty(split[2])) {
											String latitude = split[2];
											// Latitude is ddmm.mmmm, so "4807.038" gives degrees
											// 48 from the first two characters and minutes 7.038
											// from the rest: 48 + 7.038/60 = 48.1173, or -48.1173
											// with S.
											double firstLatir = Double
													.parseDouble(latitude.substring(
															0, 2).trim());
											if (latitude.substring(2).startsWith(
													"0")) {
												secondLatir = Double
														.parseDouble(latitude
																.substring(3));
											} else {
												secondLatir = Double
														.parseDouble(latitude
																.substring(2));
											}
											String endLatir = String
													.valueOf(("S".equals(split[3]) ? -1 : 1)
															* (firstLatir + secondLatir / 60.0));
											// Every result is stored, and one longer than 11
											// characters is cut. The same holds for endLongitude
											// at 12 characters.
											endLatitude = endLatir;
											if (endLatir.length() > 11) {
												endLatitude = endLatir.substring(
														0, 11);
											}
										}
										if (("E".equals(split[5]) || "W".equals(split[5]))
												&& !TextUtils.isEmpty(split[4])) {
											String longitude = split[4];
											// Longitude has three degree digits, so "01131.000"
											// gives 11 + 31.000/60 = 11.516666666666667, and that
											// 18-character string is cut to "11.516666666".
											double firstLongi = Double
													.parseDouble(longitude.substring(
															0, 3).trim());
											if (longitude.substring(3).startsWith(
													"0")) {
												secondLongi = Double
														.parseDouble(longitude
																.substring(4));
											} else {
												secondLongi = Double
														.parseDouble(longitude
																.substring(3));
											}
											String endLongi = String
													.valueOf(("W".equals(split[5]) ? -1 : 1)
															* (firstLongi + secondLongi / 60.0));
											endLongitude = endLongi;
											if (endLongi.length() > 12) {
												endLongitude = endLongi.substring(
														0, 12);

											}
										}
										// Height is added only when its unit field is M, and its
										// text is passed through unparsed.
										if ("M".equals(split[10])) {
											jso.put("height", split[9]);
										}
										jso.put("latitude", endLatitude);
										jso.put("longitude", endLongitude);
										onResult("latitudeLonData", jso.toString());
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

	private void closeClient() {
		// Closing the socket makes a ReadThread blocked in read fail with IOException and end,
		// because interrupt alone does not end a blocking stream read.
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
					mSocket = null;
				}
			}
		}.start();
		// State, name and address are cleared right away, before the background close has finished.
		isConnection = false;
		bluetoothName = "";
		bluetoothAdreess = "";
	}

	/**
	 * A plain name and address pair stored in mDatas; the name can be null for devices that report
	 * none.
	 */
	public class BlueToothBean {
		protected String name;
		protected String address;

		public BlueToothBean(String name, String address) {
			this.name = name;
			this.address = address;
		}

	}

	/**
	 * <P>
	 * 客户端的线程
	 */
	private class ClientThread extends Thread {
		@Override
		public void run() {
			try {

				// createRfcommSocket is reached by reflection and called with channel 1 instead of
				// a service UUID.
				Method createRfcommSocket = mDevice.getClass().getDeclaredMethod(
						"createRfcommSocket", int.class);
				mSocket = (BluetoothSocket) createRfcommSocket.invoke(mDevice, 1);
				// connect blocks until it succeeds or throws IOException, which is why this runs
				// on its own thread.
				mSocket.connect();
				// Connection state, address and name are recorded and reported before ReadThread
				// starts, so readers see them set before any data arrives.
				isConnection = true;
				// 记录蓝牙的地址
				bluetoothAdreess = mDevice.getAddress();
				// 记录蓝牙的名字
				bluetoothName = mDevice.getName();

				// 返回状态
				onResult("connectBlue", true);
				// 读取迭代蓝牙的事件转发
				mReadThread = new ReadThread();
				mReadThread.start();
			} catch (IOException e) {
				isConnection = false;
				try {
					mSocket.close();
				} catch (IOException closing) {
					closing.printStackTrace();
				}
				mSocket = null;
				onResult("connectBlue", false);
			} catch (IllegalAccessException e) {
				// The reflection failures report false without changing mSocket or isConnection.
				FmLog.e("连接服务端异常IllegalAccessException："
						+ e.getLocalizedMessage());
				e.printStackTrace();
				onResult("connectBlue", false);
			} catch (InvocationTargetException e) {
				FmLog.e("连接服务端异常InvocationTargetException："
						+ e.getLocalizedMessage());
				e.printStackTrace();
				onResult("connectBlue", false);
			} catch (NoSuchMethodException e) {
				FmLog.e("连接服务端异常NoSuchMethodException："
						+ e.getLocalizedMessage());
				e.printStackTrace();
				onResult("connectBlue", false);
			}
		}
	}

	private class ReadThread extends Thread {

		@Override
		public void run() {
			// Each read yields at most 1024 bytes at whatever boundaries the stream delivers, so
			// one NMEA sentence may be split across messages.
			byte[] buf = new byte[1024];
			InputStream is = null;
			try {
				is = mSocket.getInputStream();
				while (true) {
					int len = is.read(buf);
					// -1 means end of stream and ends the loop; a zero-length read is skipped and
					// reading continues.
					if (len < 0) {
						break;
					}
					if (len > 0) {
						byte[] buf_data = new byte[len];
						for (int i = 0; i < len; i++) {
							buf_data[i] = buf[i];
						}
						// The bytes are decoded with the platform default charset.
						String s = new String(buf_data);
						Message msg = new Message();
						msg.obj = s;
						msg.what = 1;
						mHandler.sendMessage(msg);
					}
				}
			} catch (IOException e) {
				FmLog.e("读取数据异常-ReadThread-异常：" + e.getLocalizedMessage());
				e.printStackTrace();
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					FmLog.e("读取数据异常关闭流-ReadThread-异常：" + e.getLocalizedMessage());
					e.printStackTrace();
				}
			}
		}

	}
}
