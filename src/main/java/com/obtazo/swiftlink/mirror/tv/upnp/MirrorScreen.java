/*
 * Exposes the mirror connection details as a UPnP service through jUPnP annotations, so a device
 * on the network can ask how to reach this screen. Each query calls MirrorManager's singleton for
 * the current ConnectionInfo. Nothing is cached here, so every getter sees whatever the manager
 * holds at call time. The per-field getters each read one field from that object and return a
 * fixed value when the manager returns null, so the outputs stay non-null before a connection
 * exists.
 */
package com.obtazo.swiftlink.mirror.tv.upnp;

import android.util.Log;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.tv.mirror.ConnectionInfo;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;

import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.binding.annotations.UpnpStateVariables;

/**
 * The service type and the service id are both set to the same string, and jUPnP publishes this
 * class under them.
 */
@UpnpService(
        serviceType = @UpnpServiceType("MirrorScreen"),
        serviceId = @UpnpServiceId("MirrorScreen")
)
@UpnpStateVariables({
        // These state variables give the types and defaults for the action outputs below. None of
        // them sends events, so a client only sees current values by calling the action again.
        @UpnpStateVariable(
                name = "Ip",
                sendEvents = false,
                datatype = "string",
                defaultValue = "127.0.0.1"
        )
        ,
        @UpnpStateVariable(
                name = "Ssid",
                sendEvents = false,
                datatype = "string",
                defaultValue = "1001TVs"
        )
        ,
        @UpnpStateVariable(
                name = "Port",
                sendEvents = false,
                datatype = "int",
                defaultValue = "6001"
        )
        ,
        @UpnpStateVariable(
                name = "Name",
                sendEvents = false,
                datatype = "string",
                defaultValue = ""
        )
        ,
        @UpnpStateVariable(
                name = "Version",
                sendEvents = false,
                datatype = "string",
                defaultValue = ""
        )
        ,@UpnpStateVariable(
                name = "RequiredPhoneVersion",
                sendEvents = false,
                datatype = "string",
                defaultValue = ""
        )
        ,@UpnpStateVariable(
                name = "Type",
                sendEvents = false,
                datatype = "string",
                defaultValue = "TV"
        )
        ,@UpnpStateVariable(
                name = "Id",
                sendEvents = false,
                datatype = "string",
                defaultValue = ""
        )
})
public class MirrorScreen {
    // The one action of this service. jUPnP calls this method, then reads each output argument
    // from the returned object through its getterName, so each named getter has to exist on
    // ConnectionInfo.
    @UpnpAction(out = {@UpnpOutputArgument(name = "Ip",getterName = "getIp"),
            @UpnpOutputArgument(name = "Ssid",getterName = "getSSID"),
            @UpnpOutputArgument(name = "Port", getterName = "getPort"),
            @UpnpOutputArgument(name = "Name", getterName = "getName"),
            @UpnpOutputArgument(name = "Version", getterName = "getVersion"),
            @UpnpOutputArgument(name = "RequiredPhoneVersion",getterName = "getRequiredPhoneVersion"),
            @UpnpOutputArgument(name = "Type",getterName = "getType"),
            @UpnpOutputArgument(name = "Id",getterName = "getId"),
    })
    public ConnectionInfo getConnectionInfo(){
        // This may return null when the manager holds no connection, which is why each getter
        // below checks for null.
        return  MirrorManager.getInstance().getConnectionInfo();
    }
    // Returns 0 when there is no connection, not the declared default of 6001.
    public int getPort(){
        ConnectionInfo cinfo = getConnectionInfo();
        if(cinfo==null){
            return 0;
        }
        return cinfo.getPort();
    }
    public String getId(){
        ConnectionInfo cinfo = getConnectionInfo();
        if(cinfo==null){
            return "";
        }
        return cinfo.getId();
    }
    public String getName(){
        ConnectionInfo cinfo = getConnectionInfo();
        if(cinfo==null){
            return "";
        }
        return cinfo.getName();
    }
    public String getVersion(){
        ConnectionInfo cinfo = getConnectionInfo();
        if(cinfo==null){
            return "";
        }
        return cinfo.getVersion();
    }
    // Unlike the other getters, this one logs the address, or its absence, under the
    // MirrorService_4TV tag. It returns an empty string when there is no connection.
    public String getIp(){
        ConnectionInfo cinfo = getConnectionInfo();
        if(cinfo!=null){
            Log.i("MirrorService_4TV","MirrorScreen getIp: "+cinfo.getIp());
            return cinfo.getIp();
        }
        Log.i("MirrorService_4TV","MirrorScreen getIp is null: ");
        return "";
    }
    public String getSsid(){
        ConnectionInfo cinfo = getConnectionInfo();
        if(cinfo==null){
            return "";
        }
        return cinfo.getSSID();
    }
    public String getRequiredPhoneVersion(){
        ConnectionInfo cinfo = getConnectionInfo();
        if(cinfo==null){
            return "";
        }
        return cinfo.getRequiredPhoneVersion();
    }
    // Falls back to the Android client type when there is no connection, although the state
    // variable's declared default is the string TV.
    public ScreenMirrorProto.ClientType getType(){
        ConnectionInfo cinfo = getConnectionInfo();
        if(cinfo==null){
            return ScreenMirrorProto.ClientType.Android;
        }
        return cinfo.getType();
    }

}
