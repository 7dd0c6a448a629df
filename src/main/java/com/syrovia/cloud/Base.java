/*
 * Base for the JSON-mapped cloud data objects: fastjson handles serialization and parsing, and
 * fieldsToMap flattens @JSONField fields into string request parameters. CResult and CBase.union
 * merge change states when versioned data is compared. parse(String, Class) runs a subclass hook
 * after fastjson builds the object and can reject it.
 */
package com.syrovia.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public abstract class Base implements Cloneable {
	public static enum CResult {
		Equal, VersionChanged, ContentChanged, BothChanged,
	}

	public static abstract class CBase extends Base {
		public abstract CResult compareTo(CBase from);

		/**
		 * BothChanged absorbs everything and Equal yields the other side: Equal with X gives X,
		 * VersionChanged with ContentChanged gives BothChanged, and VersionChanged with
		 * VersionChanged stays VersionChanged.
		 */
		public static CResult union(CResult f, CResult t) {
			switch (f) {
			case VersionChanged:
				switch (t) {
				case ContentChanged:
				case BothChanged:
					return CResult.BothChanged;
				}
				return f;

			case ContentChanged:
				switch (t) {
				case VersionChanged:
				case BothChanged:
					return CResult.BothChanged;
				}
				return f;

			case BothChanged:
				return f;
			}
			return t;
		}

		/**
		 * The item flag comes first and the version flag second, so (true, false) gives
		 * ContentChanged.
		 */
		public static CResult union(boolean itemChanged, boolean versionChanged) {
			return itemChanged ? (versionChanged ? CResult.BothChanged : CResult.ContentChanged) : (versionChanged ? CResult.VersionChanged : CResult.Equal);
		}
	}

	@Override
	public Base clone() {
		Base obj = null;
		try {
			// Shallow copy; null is returned if cloning throws.
			obj = (Base) super.clone();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return obj;
	}

	@Override
	public String toString() {
		return JSON.toJSONString(this, true);
	}

	public String toString(boolean isPretty) {
		return JSON.toJSONString(this, isPretty);
	}

	public void fieldsToMap(Map<String, String> outParams) {
		fieldsToMap(this, outParams);
	}

	public static Map<String, String> fieldsToMap(Object obj, Map<String, String> outParams) {
		if (obj == null) {
			return outParams;
		}
		if (outParams == null) {
			outParams = new HashMap<>();
		}
		Class<?> cls = obj.getClass();
		while (cls != null && cls != Object.class && cls != Base.class) {
			Field[] fields = cls.getDeclaredFields();
			for (Field field : fields) {
				if (field != null) {
					JSONField annotation = field.getAnnotation(JSONField.class);
					if (annotation == null) {
					} else if (annotation.serialize()) {
						try {
							Object value = field.get(obj);
							if (value != null) {
								outParams.put(field.getName(), value.toString());
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}
			}
			cls = cls.getSuperclass();
		}
		return outParams;
	}

	/**
	 * Returns null on a parse error or when the subclass's parse() hook returns false; a null from
	 * fastjson is passed through as null.
	 */
	public static <T extends Base> T parse(String content, Class<T> resultClass) {
		T obj = null;
		try {
			obj = JSON.parseObject(content, resultClass);
			return obj == null || obj.parse() ? obj : null;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	public static JSONObject parse(String content) {
		try {
			return JSON.parseObject(content);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Override to validate or post-process after parsing; returning false makes parse(String,
	 * Class) return null.
	 */
	protected boolean parse() {
		return true;
	}
}
