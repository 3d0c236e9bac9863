/*
 * Integer codes for how the PC is linked: USB, Wi-Fi or none.
 */
package com.caltetor.pcassist.networkUtil;

public class ConnectType {
    //USB
    public static final int USB = 0;
    //WIFI
    public static final int WIFI = 1;
    public static final int None = 2;
}
