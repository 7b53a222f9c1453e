/*
 * Empty final class that declares no members or behavior.
 */
package com.calberio.ai;

public final class ReservedHolderB {}
