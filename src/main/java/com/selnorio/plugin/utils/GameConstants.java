/*
 * Extra keys that GameIntent writes and GameProxyService reads.
 */
package com.selnorio.plugin.utils;

public class GameConstants {
	/* 启动插件Service时传递的插件包名和类名 */
	public static final String EXTRA_PACKAGE = "extra.package";
	public static final String EXTRA_CLASS = "extra.class";
}
