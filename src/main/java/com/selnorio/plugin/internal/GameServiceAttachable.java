/*
 * Callback that hands an object its GameServicePlugin and plugin manager.
 */
package com.selnorio.plugin.internal;

import com.selnorio.plugin.GameServicePlugin;

public interface GameServiceAttachable {

    void attach(GameServicePlugin plugin, GamePluginManager manager);
}
