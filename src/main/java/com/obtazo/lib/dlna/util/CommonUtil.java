/*
 * Converts an int holding an IPv4 address, with its first octet in the lowest byte, into
 * dotted-decimal text.
 */
package com.obtazo.lib.dlna.util;

public class CommonUtil {

    public static String ipIntToString(int ipAddress){
        /*
         * Build a String out of an IP address.
         */
        StringBuffer sbuf = new StringBuffer();
        int intField = (ipAddress >> 0) & 0xff;
        sbuf.append(intField + "." );
        intField = (ipAddress >> 8) & 0xff;
        sbuf.append(intField + "." );
        intField = (ipAddress >> 16) & 0xff;
        sbuf.append(intField + ".");
        sbuf.append((ipAddress >> 24) & 0xff);
        return sbuf.toString();
    }
}
