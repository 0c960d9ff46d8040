/*
 * Callback that hands an object its GamePlugin and plugin manager.
 */
package com.selnorio.plugin.internal;

import com.selnorio.plugin.GamePlugin;

public interface GameAttachable {

    void attach(GamePlugin plugin, GamePluginManager manager);
}
