/*
 * Transport kinds TCP, UDP and HTTP, with Unknown at ordinal zero.
 */
package kros.common.enums;

public enum Protocol {
    Unknown,
    TCP,
    UDP,
    HTTP
}
