/*
 * Marker interface with no methods.
 */
package com.selnorio.plugin;

public interface GamePlugin {
}
