/*
 * Collects device and app details into a JSON map for reporting, and fetches the advertising id in
 * the background by binding to the Google Play services identifier service. Call
 * fetchAdvertisingId before getDeviceInfoJson if the gaid field should be filled; until the
 * background task finishes, the shared volatile field stays empty. queryAdvertisingId waits on a
 * one-slot queue until the connection callback hands over the binder, then AdvIdProxy makes one
 * parcel call and reads the id from the reply.
 */
package com.quarolia.msheur.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 设备信息收集
 */
public class DeviceInfo {
	/**
	 * Written by the background task in fetchAdvertisingId and read by getDeviceInfoJson; volatile
	 * so the reading thread sees the write.
	 */
	private static volatile String advertisingId = "";
	public static String getDeviceInfoJson(Activity context) {
		Map<String, Object> info = new HashMap<>();
		info.put("gaid", advertisingId);
		info.put("device", getAndroidId(context));
		info.put("deviceNo", getDeviceNo(context));
		info.put("version", getVersionName(context));
		info.put("model", Build.MODEL);
		info.put("operatorOs", "android" + Build.VERSION.RELEASE);
		info.put("source", SourceKind.SOURCE_ONE);
		// The encoding is inverted: 0 when a network is available, 1 otherwise.
		info.put("network", NetworkUtils.isNetworkAvailable(context) ? 0 : 1);
		return new Gson().toJson(info);
	}

	public static String getDeviceNo(Context context) {
		return "";
	}

	public static String getAndroidId(Context context) {
		String android_ID = "";
		try {
			SharedPreferences sp = context.getSharedPreferences("footbalth_account", Context.MODE_PRIVATE);
			// Starts from the cached value, so a null system lookup keeps the cached id, while any
			// exception resets the result to empty.
			android_ID = sp.getString("androidIdCached", "");
			String android_id_new = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (android_id_new != null) {
				android_ID = android_id_new;
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("androidIdCached", android_ID);
				// apply writes asynchronously and exists from API 9; older versions fall back to
				// the synchronous commit.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					editor.apply();
				} else {
					editor.commit();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			android_ID = "";
		}
		return android_ID;
	}

	public static String getVersionName(Context context) {
		String versionName = "";
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}

	public static int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	public static void fetchAdvertisingId(final Context context) {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					advertisingId = DeviceInfo.queryAdvertisingId(context);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// shutdown lets the submitted task finish, then ends the single worker thread instead of
		// leaving it idle.
		executor.shutdown();
	}

	public static String queryAdvertisingId(Context context) throws Exception {
		// onServiceConnected is delivered on the main thread, so blocking there for the binder
		// would never return; a message string is returned instead of an id.
		if(Looper.getMainLooper() == Looper.myLooper()) {
			return "Cannot call in the main thread, You must call in the other thread";
		}
		PackageManager pm = context.getPackageManager();
		// Throws NameNotFoundException when the Play Store package is absent, so the caller sees
		// the failure before any bind is tried.
		pm.getPackageInfo("com.android.vending", 0);
		AdvIdServiceConnection connection = new AdvIdServiceConnection();
		Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
		intent.setPackage("com.google.android.gms");
		if(context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			try {
				return new AdvIdProxy(connection.awaitBinder()).fetchAdvertisingId();
			}finally {
				context.unbindService(connection);
			}
		}
		return "";
	}

	/**
	 * Hands over the binder of the advertising id service once it is connected.
	 */
	private static final class AdvIdServiceConnection implements ServiceConnection {
		/**
		 * Allows only one take from the queue; a second take would wait for another connection
		 * callback.
		 */
		boolean connected = false;
		private final LinkedBlockingQueue<IBinder> binderQueue;

		private AdvIdServiceConnection() {
			binderQueue = new LinkedBlockingQueue<>(1);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				this.binderQueue.put(service);
			}catch (InterruptedException ignored) {

			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		public IBinder awaitBinder() throws InterruptedException{
			if(this.connected) {
				throw new IllegalStateException();
			}else {
				this.connected = true;
				return this.binderQueue.take();
			}
		}
	}

	private static final class AdvIdProxy implements IInterface {
		private IBinder binder;

		public AdvIdProxy(IBinder pBinder) {
			this.binder = pBinder;
		}

		@Override
		public IBinder asBinder() {
			return binder;
		}

		public String fetchAdvertisingId() throws RemoteException {
			// gaid
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			String advertisingId;
			try {
				data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal" +
						".IAdvertisingIdService");
				// Uses the first transaction code; the reply holds any remote exception first,
				// then the id string.
				binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
				reply.readException();
				advertisingId = reply.readString();
			}finally {
				reply.recycle();
				data.recycle();
			}
			return advertisingId;
		}
	}
}
