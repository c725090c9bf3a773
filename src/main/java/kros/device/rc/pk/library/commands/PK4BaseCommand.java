/*
 * Abstract base that stores an optional callback once and returns it from getCallback; subclasses
 * supply compile.
 */
package kros.device.rc.pk.library.commands;

/**
 * Base class for PK4 device commands with callback.
 *
 */
public abstract class PK4BaseCommand implements IPK4Command {

    /**
     * Null when the no-argument constructor is used.
     */
    private final IPK4CommandCallback callback;

    public PK4BaseCommand(IPK4CommandCallback cb) {
        this.callback = cb;
    }

    public PK4BaseCommand() {
        this.callback = null;
    }

    @Override
    public IPK4CommandCallback getCallback() {
        return this.callback;
    }

}
