/*
 * Outcome of handling a packet: the device involved and whether handling succeeded. The
 * no-argument constructor yields a null device and false.
 */
package kros.device.rc.pk.library;

public class PK4PacketResult {

    private final PK4Device device;
    private final boolean ok;

    public PK4PacketResult(PK4Device device, boolean ok) {
        this.device = device;
        this.ok = ok;
    }

    public PK4PacketResult() {
        this.device = null;
        this.ok = false;
    }

    public PK4Device getDevice() {
        return device;
    }

    public boolean isOk() {
        return ok;
    }

    @Override
    public String toString() {
        return "PK4PacketResult{" + "device=" + device + ", ok=" + ok + '}';
    }
}
