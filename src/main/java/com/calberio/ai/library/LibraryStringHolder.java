/*
 * Static text slot shared by library screens; the index menu resets it before opening borrow
 * management.
 */
package com.calberio.ai.library;

public class LibraryStringHolder {
    public static String sharedText;
}
