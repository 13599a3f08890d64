/*
 * Stand-in for the BlackBerry device API class CoverageInfo, which the host (MicroEmulator) lacks.
 * Only the member the program calls. The host has no BlackBerry radio: the network that is
 * there (the machine's own) counts as sufficient coverage for every coverage type.
 */
package net.rim.device.api.system;

public final class CoverageInfo {

    private CoverageInfo() {
    }

    /** Whether the network is good enough for the given coverage type (4 = BIS-B). */
    public static boolean isCoverageSufficient(int coverageType) {
        return true;
    }
}
