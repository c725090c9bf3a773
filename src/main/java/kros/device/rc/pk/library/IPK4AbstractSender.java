/*
 * Outbound byte channel for a PK4Device; a true result counts as a successful send.
 */
package kros.device.rc.pk.library;

public interface IPK4AbstractSender {
    
    public boolean send(byte[] data);
}
