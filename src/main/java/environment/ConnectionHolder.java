/*
 * Static, process-wide holders for a ServiceConnection, kept both strongly and weakly, plus a
 * bound flag that callers set themselves.
 */
package environment;

import android.content.ServiceConnection;

import java.lang.ref.WeakReference;

public abstract class ConnectionHolder {

    // 静态变量持有 ServiceConnection 对象
    public static ServiceConnection serviceConnection;//服务连接对象
    // 标志位，指示服务是否已经绑定。
    public static boolean bound = false;

    // 静态弱引用
    public static WeakReference<ServiceConnection> connectionRef;

}
