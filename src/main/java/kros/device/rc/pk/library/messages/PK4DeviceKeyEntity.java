/*
 * Immutable key record with public final number, id and alias fields; toString prints them as,
 * e.g., {num=1, id=7, alias=A}.
 */
package kros.device.rc.pk.library.messages;

/**
 * Key entity with number, id and alias name.
 *
 */
public class PK4DeviceKeyEntity {

    public final int num;

    public final int id;

    public final String alias;

    public PK4DeviceKeyEntity(int num, int id, String alias) {
        this.num = num;
        this.id = id;
        this.alias = alias;
    }

    @Override
    public String toString() {
        return "{" + "num=" + num + ", id=" + id + ", alias=" + alias + '}';
    }
}
