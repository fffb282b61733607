package com.calsatro.d20.dm.map.instrument.fow;

/**
 * Declares an empty package-private class with no fields or methods.
 */
class FogOfWarActivityMonitor$0 {
}
