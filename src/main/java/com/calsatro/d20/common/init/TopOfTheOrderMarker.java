package com.calsatro.d20.common.init;

import java.io.Serializable;

/**
 * Placed in the list of actives before whoever acts first in a round, so the roster can show
 * where the round begins.
 */
public class TopOfTheOrderMarker implements Serializable {
}
