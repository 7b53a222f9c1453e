/*
 * A final class with no declared members, so it adds no behaviour.
 */
package com.calberio.ai.widget.dialog;

public final class DialogUtils {
}
