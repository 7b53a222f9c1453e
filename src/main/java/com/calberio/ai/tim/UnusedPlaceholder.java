/*
 * Declares an empty final class with no fields or methods.
 */
package com.calberio.ai.tim;

public final class UnusedPlaceholder {
}
