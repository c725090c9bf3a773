/*
 * Three channel kinds, PK4 and CID, with Unknown at ordinal zero.
 */
package kros.common.enums;

public enum ChannelType {
    Unknown,
    PK4,
    CID
}
