package com.ralvavia.plugin.api.srd;

/**
 * What the application hands an SRDPlugin when it builds its content.
 */
public interface SRDServices {
}
