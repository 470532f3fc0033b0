/*
 * Formats an int IPv4 address as dotted text, starting from the lowest byte.
 */
package app.net;

public class IpAddress {
    public static String intToIp(int ip) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(((ip >> 0) & 0xff) + ".");
        buffer.append(((ip >> 8) & 0xff) + ".");
        buffer.append(((ip >> 16) & 0xff) + ".");
        buffer.append(((ip >> 24) & 0xff));
        return buffer.toString();
    }
}
