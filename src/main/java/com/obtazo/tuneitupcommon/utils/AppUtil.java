/*
 * Static helpers for an Android app: bringing an existing task to the front or starting an
 * activity, packing UUIDs into 16-byte arrays and back, reading the version, device name and
 * locale, listing IPv4 addresses and building netmasks, comparing dotted version strings and
 * checking for a camera. The methods keep no state of their own. Several use
 * BaseApplication.getInstance() instead of a passed Context, so the application object must exist
 * first. Exceptions in package, version, network and camera lookups are caught and printed, and
 * the method then returns null, an empty value, 0 or false.
 */
package com.obtazo.tuneitupcommon.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.obtazo.tuneitupcommon.BaseApplication;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class AppUtil {

	// 当没有这个Activity时,就去创建 , 有Activity就显示出来
	public static void launchOrShowActivity(Context context, Bundle bundle, Class cls) {
		// API 23 (M) and later use the getAppTasks path; older releases scan getRunningTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			launchOrShowActivityUpper23(context, bundle, cls);
		} else {
			launchOrShowActivityUnder23(context, bundle, cls);
		}
	}

	// Build.VERSION.SDK_INT < 23时
	public static void launchOrShowActivityUnder23(Context context, Bundle bundle, Class cls) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Looks through at most 20 running tasks for one whose root activity is cls and brings it
		// forward; when none matches, a new activity is started.
		List<ActivityManager.RunningTaskInfo> recentTaskInfos = am.getRunningTasks(20);
		if (recentTaskInfos != null && !recentTaskInfos.isEmpty()) {
			for (ActivityManager.RunningTaskInfo info : recentTaskInfos) {
				if (info.baseActivity.getClassName().equals(cls.getName())) {
					am.moveTaskToFront(info.id, 0);
					return;
				}
			}
		}

		Intent intent = new Intent(context, cls);
		// FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity; the bundle
		// is attached only when it holds entries.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (bundle != null && !bundle.isEmpty()) {
			intent.putExtras(bundle);
		}
		context.startActivity(intent);
	}

	// Build.VERSION.SDK_INT >= 23时
	public static void launchOrShowActivityUpper23(Context context, Bundle bundle, Class cls) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// getAppTasks lists this app's own tasks, and one is matched on its root activity class;
		// the fallback starts from the application context, not the one passed in.
		List<ActivityManager.AppTask> appTasks = am.getAppTasks();
		if (appTasks != null && !appTasks.isEmpty()) {
			for (ActivityManager.AppTask appTask : appTasks) {
				ActivityManager.RecentTaskInfo taskInfo = appTask.getTaskInfo();
				if (taskInfo.baseActivity.getClassName().equals(cls.getName())) {
					appTask.moveToFront();
					return;
				}
			}
		}

		Intent intent = new Intent(BaseApplication.getInstance().getApplicationContext(), cls);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (bundle != null && !bundle.isEmpty()) {
			intent.putExtras(bundle);
		}
		BaseApplication.getInstance().startActivity(intent);
	}

	public static String getUUIDString() {
		return UUID.randomUUID().toString();
	}

	public static byte[] getUUID() {
		return getUUIDBytes(UUID.randomUUID());
	}

	/**
	 * Writes the most significant 64 bits first, big-endian as ByteBuffer does by default, giving
	 * 16 bytes that getUUIDString(byte[]) turns back into a UUID.
	 */
	public static byte[] getUUIDBytes(UUID uuid) {
		ByteBuffer byteBuffer = ByteBuffer.allocate(16);
		byteBuffer.putLong(uuid.getMostSignificantBits());
		byteBuffer.putLong(uuid.getLeastSignificantBits());
		return byteBuffer.array();
	}

	public static String getUUIDString(byte[] byteArr) {
		// Anything but exactly 16 bytes, null included, yields null.
		if (byteArr == null || byteArr.length != 16) {
			return null;
		}
		// 把数组转换为Buffer,在获取long
		ByteBuffer byteBuffer = ByteBuffer.wrap(byteArr);
		// Arguments are evaluated left to right, so the first getLong reads bytes 0 to 7 as the
		// most significant half, matching getUUIDBytes.
		return new UUID(byteBuffer.getLong(), byteBuffer.getLong()).toString();
	}

	/**
	 * Returns an empty string instead of null when the package info or its version name is missing
	 * or empty.
	 */
	public static String getVersionName(Context context) {
		PackageInfo packageInfo = AppUtil.getPackageInfo(context);
		if (packageInfo == null) {
			return "";
		}
		String versionName = packageInfo.versionName;
		if (versionName == null) {
			return "";
		}
		return versionName.length() <= 0 ? "" : versionName;
	}

	public static PackageInfo getPackageInfo(Context context) {
		PackageInfo packageInfo = null;
		try {
			// Flags 0 asks for the basic PackageInfo; a NameNotFoundException is printed and null
			// is returned.
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packageInfo;
	}

	/**
	 * 获取当前设备名称
	 */
	public static String getLocalDeviceName() {
		return getLocalDeviceName(BaseApplication.getInstance().getApplicationContext());
	}

	/**
	 * 获取当前设备名称
	 */
	public static String getLocalDeviceName(Context context) {
		// Tries Global then System device_name, then Secure bluetooth_name, then Secure
		// device_name, and finally Build.BRAND; a null or empty value moves on to the next source.
		String deviceName = Settings.Global.getString(context.getContentResolver(), "device_name");
		if (TextUtils.isEmpty(deviceName)) {
			deviceName = Settings.System.getString(context.getContentResolver(), "device_name");
		}
		if (TextUtils.isEmpty(deviceName)) {
			deviceName = Settings.Secure.getString(context.getContentResolver(), "bluetooth_name");
		}
		if (TextUtils.isEmpty(deviceName)) {
			deviceName = Settings.Secure.getString(context.getContentResolver(), "device_name");
		}
		if (TextUtils.isEmpty(deviceName)) {
			deviceName = Build.BRAND;
		}
		return deviceName;
	}

	/**
	 * 获取语言-地区
	 */
	public static String getLanguageAndCountry() {
		// E.g. English in the US gives "en-US"; a locale without a country gives "en-".
		Locale locale = Locale.getDefault();
		return locale.getLanguage() + "-" + locale.getCountry();
	}

	public static String ipIntToString(int ip) {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(((ip >> 0) & 0xff) + ".");
		stringBuffer.append(((ip >> 8) & 0xff) + ".");
		stringBuffer.append(((ip >> 16) & 0xff) + ".");
		stringBuffer.append(((ip >> 24) & 0xff));
		return stringBuffer.toString();
	}

	/**
	 * 比较版本号，返回两个版本号的差值
	 *
	 * @param version1 版本号1
	 * @param version2 版本号2
	 * @return 差值 = version2- version1
	 */
	public static int compareVersion(String version1, String version2) {
		// Compares numeric parts from left to right, treating missing parts as 0, and returns
		// version2's part minus version1's at the first difference: "1.2" against "1.10" gives 8,
		// and "1.0" against "1" gives 0.
		try {
			String[] versionArr1 = version1.split("\\.");
			String[] versionArr2 = version2.split("\\.");
			int n1, n2, n;
			int version1Length = versionArr1.length;
			int version2Length = versionArr2.length;
			if (version1Length > version2Length) {
				n = version1Length;
			} else {
				n = version2Length;
			}
			for (int i = 0; i < n; i++) {
				if (i < version1Length) {
					n1 = Integer.valueOf(versionArr1[i]);
				} else {
					n1 = 0;
				}
				if (i < version2Length) {
					n2 = Integer.valueOf(versionArr2[i]);
				} else {
					n2 = 0;
				}
				if (n1 != n2) {
					return n2 - n1;
				}
			}
		} catch (Exception e) {
			// A null string or a part that is not a number, such as "1.2a", ends up here and the
			// method returns 0, the same result as for equal versions.
			e.printStackTrace();
		}
		return 0;
	}

	public static ArrayList<String> getIpAddressArray() {
		// Gathers every IPv4 address that is neither a wildcard nor a loopback address, across all
		// interfaces; after an exception it returns what was gathered so far, which may be empty
		// but is never null.
		ArrayList<String> ips = new ArrayList<>();
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
				 en.hasMoreElements(); ) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
					 enumIpAddr.hasMoreElements(); ) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// 返回地址是否是为任何本地地址
					// 回环地址
					// ipv4
					if (!inetAddress.isAnyLocalAddress()
							&& !inetAddress.isLoopbackAddress()
							&& inetAddress instanceof Inet4Address) {
						ips.add(inetAddress.getHostAddress());
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ips;
	}

	// 网段比较尚未实现,始终返回false
	public static boolean isSameNetworkSegment(String ip1, String ip2) {
		return false;
	}

	/**
	 * 计算掩码
	 *
	 * @param cidrNet 前缀长度  255.255.255.0 的前缀长度为 24
	 * @return 点分十进制格式的掩码
	 */
	public static String calcMaskByPrefixLength(int cidrNet) {
		// cidrNet为前缀长度，0<=cidrNet<=32
		// 移位距离为32时Java按0处理,所以前缀长度0单独处理
		int mask = cidrNet == 0 ? 0 : 0xFFFFFFFF << (32 - cidrNet);    //用二进制计算掩码，"="前面左移32-cidrnet位，相当于把右边遮住cidrnet，左边剩下子网掩码了
		//将掩码二进制转换成十进制点分IP格式
		int[] arrayDec = new int[4];//存放十进制掩码点分IP格式各个字节
		for (int i = 0; i < arrayDec.length; i++) {//循环给arrayDec赋值
			arrayDec[arrayDec.length - 1 - i] = (mask >> (i * 8)) & 0xFF;
			//从右到左给arrayDec赋值，右移i*8位，再&0xFF,与上0xFF是为了只取后面8位数
		}
		String str = "" + arrayDec[0];    //重点：第一轮的时候""前面部分为""，下面""前为上一轮"."
		for (int i = 1; i < arrayDec.length; i++) {
			str += "." + arrayDec[i];
		}
		return str;
	}

	/**
	 * 获取ip地址
	 */
	public static String getIpAddress() {
		// Returns the first such IPv4 address in interface enumeration order, or null when there
		// is none or the lookup throws.
		String ipaddress = null;
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
				 en.hasMoreElements(); ) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
					 enumIpAddr.hasMoreElements(); ) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// 返回地址是否是为任何本地地址
					// 回环地址
					// ipv4
					if (!inetAddress.isAnyLocalAddress()
							&& !inetAddress.isLoopbackAddress()
							&& inetAddress instanceof Inet4Address) {
						ipaddress = inetAddress.getHostAddress();
						return ipaddress;

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取相同网段下的ip地址
	 *
	 * @param remoteIp 远端ip
	 * @return 本机ip,没有则为null
	 */
	public static String getIpAddressSameNetworkSegment(String remoteIp) {
		// A single address is returned with no comparison; with several, the first one
		// isSameNetworkSegment accepts is returned, else null, which is also the result when no
		// address is found.
		ArrayList<String> ipAddressArray = AppUtil.getIpAddressArray();
		if (ipAddressArray != null && ipAddressArray.size() > 0) {
			if (ipAddressArray.size() == 1) {
				return ipAddressArray.get(0);
			} else {
				for (String ipAddress : ipAddressArray) {
					if (AppUtil.isSameNetworkSegment(ipAddress, remoteIp)) {
						return ipAddress;
					}
				}
			}
		}
		return null;
	}

	/**
	 * 设备是否有可用的摄像头
	 */
	public static boolean hasCamera() {
		// True when the camera service lists at least one camera id of any kind; an access error
		// is printed and reported as false.
		CameraManager cameraManager = (CameraManager) BaseApplication.getInstance().getSystemService(Context.CAMERA_SERVICE);
		boolean ret = false;
		try {
			String[] cameraIdList = cameraManager.getCameraIdList();
			if (cameraIdList != null && cameraIdList.length > 0) {
				ret = true;
			}
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
