/*
 * Holds integer error codes, written in hexadecimal, as public constants that other code compares
 * against returned codes.
 */
package com.ralrerix.android.infrastructure;

public class EnumErrorCodes
{
    public static final int INBOX_MSG_NOT_FOUND = 0x80003946;
    public static final int HTTP_400 = 0x00000190;  // 400 bad_request

    public static final int ERROR_SESSION_LOST = 0x800430A5; //Session Lost
    public static final int ERROR_SESSION_DISCONNECTED = 0X80043775;
    public static final int OBJECT_NOT_FOUND = 0X8004140B;
}
