/*
 * Bundles a PairType with a DeviceInfo2 in two public fields.
 */
package app.network;

public class PairMessage {
    public PairType type;
    public DeviceInfo2 device;
    public PairMessage(PairType type,DeviceInfo2 device){
        this.type=type;
        this.device=device;
    }
}
