/*
 * An Intent that carries a plugin's package name and component class name as extras, which
 * GameProxyService reads back; GamePluginManager sets the target component later.
 */
package com.selnorio.plugin.internal;

import android.content.Intent;

import com.selnorio.plugin.utils.GameConstants;

/**
 * 启动插件组件的Intent，带插件包名和组件类名
 */
public class GameIntent extends Intent {

	public GameIntent(String pluginPackage, Class<?> pluginClass) {
		putExtra(GameConstants.EXTRA_PACKAGE, pluginPackage);
		putExtra(GameConstants.EXTRA_CLASS, pluginClass.getName());
	}
}
