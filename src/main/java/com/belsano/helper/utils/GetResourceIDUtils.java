package com.belsano.helper.utils;

import android.content.Context;

public class GetResourceIDUtils {
	
	/** 获取类和图片各种资源id（"string", "array", "anim", "drawable", "layout", "color", "id", "style"）
	 * @param defType 例如"string", "array", "anim", "drawable", "layout", "color", "id", "style"
	 */
	public static int getResourceId(Context context, String defType, String name) {
		// Stays 0 if the lookup throws; getIdentifier also returns 0 for no match, so callers must
		// treat 0 as not found.
		int rid = 0;
		try {
			rid = context.getResources().getIdentifier(name, defType, context.getPackageName());
		} catch (Exception e){
			e.printStackTrace();
		}
		return rid;
	}
}
