/*
 * Declares an empty final class with no fields and no methods.
 */
package com.calberio.ai.Payment;

public final class PaymentUtil {
}
