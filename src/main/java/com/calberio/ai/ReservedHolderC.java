/*
 * Empty final class; it holds no fields or methods.
 */
package com.calberio.ai;

public final class ReservedHolderC {}
