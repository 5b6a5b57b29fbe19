package org.garririx.app;

/**
 * This class has no members.
 */
public final class PcmConversion$$ExternalSyntheticBackport0 {
}
