/*
 * Publishes the same connection details as MirrorScreen under a second UPnP service type, so a
 * client can find this screen through either service. Every call goes to MirrorManager's singleton
 * for the live ConnectionInfo, and this class keeps no state of its own. The field getters read
 * from that object and return fixed values when it is null.
 */
package com.obtazo.swiftlink.mirror.tv.upnp;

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
 * The type and id are both set to one string that differs from MirrorScreen's, so clients can tell
 * the two services apart by type.
 */
@UpnpService(
        serviceType = @UpnpServiceType("1001TVs"),
        serviceId = @UpnpServiceId("1001TVs")
)

@UpnpStateVariables({
        // These give the output types and defaults for the actions below. With sendEvents set to
        // false there is no eventing, so a client has to call an action to get current values.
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
public class TVs {
    // jUPnP calls this action and reads each named output from the returned ConnectionInfo through
    // its getterName, so those getters must exist on ConnectionInfo.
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
        return  MirrorManager.getInstance().getConnectionInfo();
    }
    // A second action that returns only the port. With no connection it reports 6002, which
    // differs from both the declared default of 6001 and MirrorScreen's fallback of 0.
    @UpnpAction(out = {@UpnpOutputArgument(name = "Port")} )
    public int getPort(){
        ConnectionInfo cinfo = getConnectionInfo();
        if(cinfo==null){
            return 6002;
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
    // Unlike MirrorScreen.getIp, this getter does no logging. It returns an empty string when
    // there is no connection.
    public String getIp(){
        ConnectionInfo cinfo = getConnectionInfo();
        if(cinfo==null){
            return "";
        }
        return cinfo.getIp();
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
    // As in MirrorScreen, falls back to the Android client type when the manager has no
    // connection.
    public ScreenMirrorProto.ClientType getType(){
        ConnectionInfo cinfo = getConnectionInfo();
        if(cinfo==null){
            return ScreenMirrorProto.ClientType.Android;
        }
        return cinfo.getType();
    }

}
