/*
 * Declares an empty final class; it has no fields, constants or methods.
 */
package com.calberio.ai.community.growth;

public final class GrowthConstants {
}
