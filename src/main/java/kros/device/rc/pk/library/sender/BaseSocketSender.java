/*
 * Writes a byte array through a wrapped connector, picking the UDP or TCP write call by the
 * connector's runtime class, and turns any exception into a false result passed to an optional
 * notifier.
 */
package kros.device.rc.pk.library.sender;

import kros.common.interfaces.IConnector;
import kros.common.network.TCPConnector;
import kros.common.network.UDPConnector;
import kros.device.rc.pk.library.IPK4AbstractSender;

public class BaseSocketSender implements IPK4AbstractSender
{
    private final IConnector connector;
    private final IErrorNotifier notifier;
    private final int delay;

    public BaseSocketSender(IConnector connector, int delay, IErrorNotifier notifier)
    {
        this.connector = connector;
        this.delay = delay;
        this.notifier = notifier;
    }

    @Override
    public boolean send(byte[] data)
    {
        try
        {

            // Each call pauses 150 ms before writing, which spaces out back-to-back sends.
            Thread.sleep(150);

            if (connector instanceof UDPConnector)
            {
                ((UDPConnector) connector).send(data, data.length);
                return true;
            }
            else if (connector instanceof TCPConnector)
            {
                ((TCPConnector) connector).writeData(data, data.length);
                return true;
            }
            // Any other connector type writes nothing and yields false.
            return false;

        } catch (Exception ex)
        {
            // A null notifier leaves the failure visible only as the false result.
            if (null != notifier)
            {
                notifier.notify(ex);
            }
            return false;
        }
    }

    public interface IErrorNotifier
    {

        void notify(Exception ex);
    }
}
