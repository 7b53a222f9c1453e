/*
 * Declares an empty final class with no members.
 */
package com.calberio.ai.message;

public final class MessageHelper {

}
