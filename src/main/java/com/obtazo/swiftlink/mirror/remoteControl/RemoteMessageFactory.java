/*
 * Static builders for the protobuf RemoteMessage and PairingMessage types used by the remote
 * connection, plus helpers for the pairing secret. Every pairing message carries STATUS_OK and
 * protocol version 2. The configuration and the option both declare the input role with a
 * six-symbol hexadecimal encoding. computePairingSecretDigest hashes both certificates' RSA key
 * parts and the PIN bytes with SHA-256, and hexToBytes turns hex text into bytes for such input.
 * The class is abstract and has only static members, so it is used without instances.
 */
package com.obtazo.swiftlink.mirror.remoteControl;

import com.google.protobuf.ByteString;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Pairingmessage;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Pairingmessage.PairingConfiguration;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Pairingmessage.PairingEncoding;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Pairingmessage.PairingMessage;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Pairingmessage.PairingOption;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Pairingmessage.PairingRequest;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Pairingmessage.PairingSecret;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Pairingmessage.RoleType;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Remotemessage;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Remotemessage.RemoteAppLinkLaunchRequest;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Remotemessage.RemoteConfigure;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Remotemessage.RemoteDeviceInfo;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Remotemessage.RemoteKeyInject;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Remotemessage.RemoteMessage;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Remotemessage.RemotePingResponse;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Remotemessage.RemoteSetActive;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;

import exception.CommandException;

public abstract class RemoteMessageFactory
{

    /**
     * Wraps the link in a launch request inside a RemoteMessage. The generated protobuf setter
     * throws NullPointerException on a null appLink.
     */
    public static Remotemessage.RemoteMessage buildAppLinkLaunchRequest(String appLink)
    {
        RemoteAppLinkLaunchRequest launchRequest = RemoteAppLinkLaunchRequest.newBuilder().setAppLink(appLink).build();
        return RemoteMessage.newBuilder().setRemoteAppLinkLaunchRequest(launchRequest).build();
    }

    /**
     * Builds one key event carrying the given code and direction. A caller that wants a press and
     * a release sends a message for each direction.
     */
    public static Remotemessage.RemoteMessage buildKeyInjectMessage(Remotemessage.RemoteKeyCode keyCode,
                                                                      Remotemessage.RemoteDirection direction)
    {
        return RemoteMessage.newBuilder()
                .setRemoteKeyInject(RemoteKeyInject.newBuilder().setKeyCode(keyCode).setDirection(direction).build())
                .build();
    }

    /**
     * The client role and encoding here match those offered in buildPairingOptionMessage.
     */
    public static Pairingmessage.PairingMessage buildPairingConfigurationMessage()
    {
        PairingEncoding encoding = PairingEncoding.newBuilder()
                .setType(PairingEncoding.EncodingType.ENCODING_TYPE_HEXADECIMAL)
                .setSymbolLength(6)
                .build();

        PairingConfiguration configuration = PairingConfiguration.newBuilder()
                .setClientRole(RoleType.ROLE_TYPE_INPUT)
                .setEncoding(encoding)
                .build();

        return PairingMessage.newBuilder()
                .setPairingConfiguration(configuration)
                .setStatus(PairingMessage.Status.STATUS_OK)
                .setProtocolVersion(2)
                .build();
    }

    public static Pairingmessage.PairingMessage buildPairingRequest(String clientName, String serviceName)
    {
        // The nested builder is passed as is; protobuf builds it when the outer message is built.
        return PairingMessage.newBuilder()
                .setPairingRequest(PairingRequest.newBuilder().setClientName(clientName).setServiceName(serviceName))
                .setStatus(PairingMessage.Status.STATUS_OK)
                .setProtocolVersion(2)
                .build();
    }

    public static PairingMessage buildPairingOptionMessage() {
        PairingEncoding encoding = PairingEncoding.newBuilder()
                .setType(PairingEncoding.EncodingType.ENCODING_TYPE_HEXADECIMAL)
                .setSymbolLength(6)
                .build();

        // Only one input encoding is offered, with the same type and length as in the
        // configuration message.
        PairingOption option = PairingOption.newBuilder()
                .setPreferredRole(RoleType.ROLE_TYPE_INPUT)
                .addInputEncodings(encoding).build();

        return PairingMessage.newBuilder()
                .setPairingOption(option)
                .setStatus(PairingMessage.Status.STATUS_OK)
                .setProtocolVersion(2)
                .build();
    }

    /**
     * Puts val1 unchanged into a RemotePingResponse wrapped in a RemoteMessage.
     */
    public static RemoteMessage buildPingResponse(int val1)
    {
        RemotePingResponse pingResponse = RemotePingResponse.newBuilder().setVal1(val1).build();
        return RemoteMessage.newBuilder().setRemotePingResponse(pingResponse).build();
    }

    public static RemoteMessage buildSetActiveMessage(int active)
    {
        RemoteSetActive setActive = RemoteSetActive.newBuilder().setActive(active).build();
        return RemoteMessage.newBuilder().setRemoteSetActive(setActive).build();
    }

    /**
     * model, vendor, unknown1 and unknown2 are passed through as given. The package name comes
     * from the running application, and the app version is always the literal "1.0.0".
     */
    public static RemoteMessage buildConfigureMessage(int code1, String model, String vendor, int unknown1, String unknown2)
    {
        RemoteDeviceInfo remoteDeviceInfo = RemoteDeviceInfo.newBuilder()
                .setModel(model)
                .setVendor(vendor)
                .setUnknown1(unknown1)
                .setUnknown2(unknown2)
                .setPackageName(MirrorApplication.getInstance().getPackageName())
                .setAppVersion("1.0.0")
                .build();


        RemoteConfigure configure = RemoteConfigure.newBuilder()
                .setCode1(code1).setDeviceInfo(remoteDeviceInfo).build();

        return wrapConfigure(configure);
    }

    /**
     * Public, so a caller that already holds a RemoteConfigure can wrap it without building one.
     */
    public static RemoteMessage wrapConfigure(RemoteConfigure configure)
    {
        return RemoteMessage.newBuilder().setRemoteConfigure(configure).build();
    }

    public static Pairingmessage.PairingMessage buildPairingSecretMessage(byte[] bytes) {
        // ByteString.copyFrom copies the array, so changing bytes afterwards does not alter the
        // message.
        PairingSecret secret = PairingSecret.newBuilder()
                .setSecret(ByteString.copyFrom(bytes))
                .build();

        return PairingMessage.newBuilder()
                .setPairingSecret(secret)
                .setStatus(PairingMessage.Status.STATUS_OK)
                .setProtocolVersion(2)
                .build();
    }


    /**
     * The hash input is, in order: the source modulus, source exponent, target modulus, target
     * exponent and the PIN bytes. Swapping the two certificates therefore gives a different
     * digest. Keys that are not RSA and a missing SHA-256 provider both surface as
     * CommandException.
     */
    public static byte[] computePairingSecretDigest(Certificate sourcePublicKeyCertificate
            , Certificate targetPublicKeyCertificate
            , byte[] sourcePIN)
            throws CommandException
    {
        PublicKey sourcePublicKey = sourcePublicKeyCertificate.getPublicKey();

        PublicKey targetPublicKey = targetPublicKeyCertificate.getPublicKey();

        if (!(sourcePublicKey instanceof RSAPublicKey) || !(targetPublicKey instanceof RSAPublicKey))
        {
            throw new CommandException("Public keys error : Only supports RSA public keys.");
        }

        RSAPublicKey srcRSAPublicKey = (RSAPublicKey) sourcePublicKey;
        RSAPublicKey tgtRSAPublicKey = (RSAPublicKey) targetPublicKey;

        //NOTE digest the values
        MessageDigest md;
        try
        {
            md = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException nsae)
        {
            throw new CommandException("Digest algorithm error : Could not get digest algorithm.", nsae);
        }

        // BigInteger.toByteArray is signed big-endian, so a value whose top bit is set gains a
        // leading 0x00. A modulus starting 0x80 yields 00 80 ..., and the stripping below brings
        // it back to 80 .... Exponent 65537 gives 01 00 01 and stays unchanged.
        byte[] srcModulus = srcRSAPublicKey.getModulus().abs().toByteArray();
        byte[] srcExponent = srcRSAPublicKey.getPublicExponent().abs().toByteArray();
        byte[] tgtModulus = tgtRSAPublicKey.getModulus().abs().toByteArray();
        byte[] tgtExponent = tgtRSAPublicKey.getPublicExponent().abs().toByteArray();

        srcModulus = stripLeadingZeros(srcModulus);
        srcExponent = stripLeadingZeros(srcExponent);
        tgtModulus = stripLeadingZeros(tgtModulus);
        tgtExponent = stripLeadingZeros(tgtExponent);

        md.update(srcModulus);
        md.update(srcExponent);
        md.update(tgtModulus);
        md.update(tgtExponent);
        md.update(sourcePIN);

        return md.digest();
    }

    /**
     * Returns a new array without the leading zero bytes, keeping the rest in order. For example,
     * {0, 0, 5, 7} stops at index 2 and yields {5, 7}.
     */
    private static byte[] stripLeadingZeros(byte[] array)
    {
        int i = 0;
        // both operands are evaluated on every pass
        while ((i < array.length) & (array[i] == 0))
        {
            i++;
        }
        byte[] result = new byte[array.length - i];
        for (int j = i; j < array.length; j++)
        {
            result[j - i] = array[j];
        }
        return result;
    }


    public static byte[] hexToBytes(String hexString)
    {
        // Null, empty or odd-length input is rejected before parsing, so each output byte has a
        // full pair of characters.
        if (hexString == null || hexString.length() == 0 || hexString.length() % 2 != 0)
        {
            throw new IllegalArgumentException("Bad input string.");
        }
        byte result[] = new byte[hexString.length() / 2];
        for (int i = 0; i < result.length; i++)
        {
            // Each pair is read in base 16, in either letter case, and cast to a byte. For
            // example, "0aFF" gives {0x0A, -1}. A pair that is not hex throws
            // NumberFormatException.
            result[i] = (byte) Integer.parseInt(hexString.substring(i * 2, (i + 1) * 2), 16);
        }
        return result;
    }

}
