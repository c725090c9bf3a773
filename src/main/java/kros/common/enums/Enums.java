/*
 * Holds integer constants for root message codes, account limits, tariff options and object state
 * transitions, grouped by name prefix.
 */
package kros.common.enums;

/**
 * Has only static constants and no instance state.
 */
public class Enums {

    /**
     * ROOT_OK is zero, and the codes 0xFFFF, 0xEEEE and 0xDDDD all lie above 0x800, the highest
     * request code in this class.
     */
    public static final int ROOT_OK = 0;
    public static final int ROOT_ERROR = 0xFFFF;
    public static final int ROOT_CLOSE = 0xEEEE;
    public static final int ROOT_PING = 0xDDDD;
    /**
     * Base request codes go up in steps of 0x10 from 0x10 to 0xE0; several lite or address
     * variants below are the base plus one, e.g. ROOT_SET_VERSION_LITE is 0x30 + 1 = 0x31.
     */
    public static final int ROOT_REQUEST_KEY = 0x10;
    public static final int ROOT_SEND_SIGN = 0x20;
    public static final int ROOT_SET_VERSION = 0x30;
    public static final int ROOT_GET_OBJECTS_LIST = 0x40;
    public static final int ROOT_GET_OBJECT = 0x50;
    public static final int ROOT_GET_SERVER_VERSION = 0x60;
    public static final int ROOT_GET_SERVER_PCOUNT = 0x70;
    public static final int ROOT_GET_SERVER_SIZE = 0x80;
    public static final int ROOT_GET_SERVER_PART = 0x90;
    public static final int ROOT_REQUEST_TEST_KEY = 0xA0;
    public static final int ROOT_REQUEST_PING = 0xB0;
    public static final int ROOT_GET_SERVER_NEWS = 0xC0;
    public static final int ROOT_SEND_SIGN_WITH_ADDRESS = 0xD0;
    public static final int ROOT_REQUEST_KEY_WITH_ADDRESS = 0xE0;

    /**
     * 0xF0 continues the 0x10 step, while 0x100 is the first value that needs more than one byte.
     */
    public static final int ROOT_ACCEPT = 0xF0;
    public static final int ROOT_REJECT = 0x100;

    /**
     * These codes go up in steps of 0x100 from 0x200 to 0x800, so their low byte is always zero.
     */
    public static final int ROOT_REQUEST_STAT = 0x200;
    public static final int ROOT_REQUEST_CHECK = 0x300;
    public static final int ROOT_REQUEST_NEWS = 0x400;
    public static final int ROOT_REQUEST_UPGRADE = 0x500;
    public static final int ROOT_MESSAGE = 0x600;
    public static final int ROOT_STANDBY = 0x700;
    public static final int ROOT_REQUEST_REGISTER = 0x800;

    /**
     * Lite and address variants take the low nibble 1 next to their base code, e.g.
     * ROOT_REQUEST_TEST_KEY_WITH_ADDRESS 0xA1 beside ROOT_REQUEST_TEST_KEY 0xA0.
     */
    public static final int ROOT_REQUEST_REGISTRATION = 0x11;
    public static final int ROOT_SET_VERSION_LITE = 0x31;
    public static final int ROOT_REQUEST_TARIFF = 0x41;
    public static final int ROOT_GET_SERVER_VERSION_LITE = 0x61;
    public static final int ROOT_GET_SERVER_NEWS_LITE = 0xC1;
    public static final int ROOT_GET_SERVER_SIZE_LITE = 0x81;
    public static final int ROOT_GET_SERVER_PCOUNT_LITE = 0x71;
    public static final int ROOT_GET_SERVER_PART_LITE = 0x91;
    public static final int ROOT_REQUEST_TEST_KEY_WITH_ADDRESS = 0xA1;
    public static final int ROOT_REQUEST_USERS = 0xB1;
    public static final int ROOT_GET_TOKENS = 0xC1;

    /**
     * Billing, watcher and device push codes fill 0xD1 to 0xD7, one apart.
     */
    public static final int ROOT_PUSH_BILLING = 0xD1;
    public static final int ROOT_PUSH_BILLING_LITE = 0xD2;
    public static final int ROOT_QUERY_WATCHERS = 0xD3;
    public static final int ROOT_PUSH_WATCHERS = 0xD4;
    public static final int ROOT_PUSH_WATCHERS_LITE = 0xD5;
    public static final int ROOT_PUSH_DEVICES = 0xD6;
    public static final int ROOT_PUSH_DEVICES_LITE = 0xD7;

    /**
     * Sync exchange codes run from 0xF1 to 0xF4 in sequence.
     */
    public static final int ROOT_REQUEST_SYNC = 0xF1;
    public static final int ROOT_ACCEPT_SYNC = 0xF2;
    public static final int ROOT_SYNC_DATA = 0xF3;
    public static final int ROOT_ACCEPT_DATA = 0xF4;


    /**
     * Codes from 0x6A to 0x6F; no constant here uses 0x6E.
     */
    public static final int ROOT_GOODS = 0x6A;
    public static final int ROOT_REPAIR_HISTORY = 0x6B;
    public static final int ROOT_STORAGE_HISTORY = 0x6C;
    public static final int ROOT_DEVICES = 0x6D;
    public static final int ROOT_SYNCHRONIZE_PERIOD = 0x6F;

    //Ограничения работы личного кабинета
    public static final int LIMITED_NONE = 0x00;
    /**
     * The only limit codes defined are 0x00 and 0x02.
     */
    public static final int LIMITED_ISOLATED = 0x02;

    //Коды опций тарифов
    public static final int TARIFF_OPT_SURGARD = 1;
    /**
     * Tariff option codes run from 1 to 7 with no gaps.
     */
    public static final int TARIFF_OPT_ALARM_BUTTON = 2;
    public static final int TARIFF_OPT_CUSTOMER_ACCOUNT = 3;
    public static final int TARIFF_OPT_SMPP = 4;
    public static final int TARIFF_OPT_MIRROR = 5;
    public static final int TARIFF_OPT_JUPITER = 6;
    public static final int TARIFF_OPT_SATURN = 7;

    //Коды переходов состояний объектов
    public static final int OBJECT_CND_ALARM = 2;
    /**
     * Transition codes are sparse (2, 4, 5, 6 and 11), so an array indexed by code would have
     * unused slots.
     */
    public static final int OBJECT_CND_ARM = 4;
    public static final int OBJECT_CND_DISARM = 5;
    public static final int OBJECT_CND_FAULT = 6;
    public static final int OBJECT_CND_PARTIAL = 11;


}
