package vpn;

/**
 * Starts and stops the local VPN that the car browser reaches the mirror page through.
 */
public interface VpnController {
    void connect();

    String getVirtualAddress();

    void disconnect();
}
