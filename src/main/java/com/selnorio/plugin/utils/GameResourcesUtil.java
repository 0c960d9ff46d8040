/*
 * Looks up a drawable's id by name in the context's own package; an unknown name gives 0.
 */
package com.selnorio.plugin.utils;

import android.content.Context;

public class GameResourcesUtil {

	public static int getDrawableId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
}
