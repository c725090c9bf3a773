/*
 * Immutable pair of a number and an optional alias; for number 3 and alias Hall, toString gives
 * {num=3, alias=Hall}.
 */
package kros.device.rc.pk.library.messages;

/**
 * Entity with number and alias name.
 *
 */
public class PK4DeviceAliasedEntity {

    private final long num;

    private final String alias;

    public PK4DeviceAliasedEntity(long num, String alias) {
        this.num = num;
        this.alias = alias;
    }

    public long getNum() {
        return num;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public String toString() {
        return "{" + "num=" + num + ", alias=" + alias + '}';
    }
}
