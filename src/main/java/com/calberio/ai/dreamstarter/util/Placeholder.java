/*
 * An empty final class with no members or behavior.
 */
package com.calberio.ai.dreamstarter.util;

public final class Placeholder {
}
