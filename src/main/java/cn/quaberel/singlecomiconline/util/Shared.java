package cn.quaberel.singlecomiconline.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps the "config" preferences file, which is private to the app.
 */
public class Shared {
	private SharedPreferences shared;

	// /<summary>
	// / 构造函数
	// /</summary>
	// /<param name="context">上下文</param>
	public Shared(Context context) {
		shared = context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	// /<summary>
	// / 将字符串保存到share中
	// /</summary>
	// /<param name="key">键</param>
	// /<param name="value">值</param>
	// /<returns>如果保存成功，返回true</returns>
	public boolean Save(String key, String value) {
		// The result shows only that no exception was thrown; the boolean returned by commit is
		// not used.
		boolean is = false;
		try {
			SharedPreferences.Editor editor = shared.edit();
			editor.putString(key, value);
			// commit writes synchronously, so the caller waits until the value is stored.
			editor.commit();
			is = true;
		} catch (Exception e1) {
		}
		return is;
	}

	// /<summary>
	// / 将布尔值保存到share中
	// /</summary>
	// /<param name="key">键</param>
	// /<param name="value">值</param>
	// /<returns>如果保存成功，返回true</returns>
	public boolean Save(String key, boolean value) {
		boolean is = false;
		try {
			SharedPreferences.Editor editor = shared.edit();
			editor.putBoolean(key, value);
			editor.commit();
			is = true;
		} catch (Exception e1) {
		}
		return is;
	}

	// /<summary>
	// / 将整数保存到share中
	// /</summary>
	// /<param name="key">键</param>
	// /<param name="value">值</param>
	// /<returns>如果保存成功，返回true</returns>
	public boolean Save(String key, int value) {
		boolean is = false;
		try {
			SharedPreferences.Editor editor = shared.edit();
			editor.putInt(key, value);
			editor.commit();
			is = true;
		} catch (Exception e1) {
		}
		return is;
	}

	// /<summary>
	// / 将长整型保存到share中
	// /</summary>
	// /<param name="key">键</param>
	// /<param name="value">值</param>
	// /<returns>如果保存成功，返回true</returns>
	public boolean Save(String key, long value) {
		boolean is = false;
		try {
			SharedPreferences.Editor editor = shared.edit();
			editor.putLong(key, value);
			editor.commit();
			is = true;
		} catch (Exception e1) {
		}
		return is;
	}

	// /<summary>
	// / 将浮点型保存到share中
	// /</summary>
	// /<param name="key">键</param>
	// /<param name="value">值</param>
	// /<returns>如果保存成功，返回true</returns>
	public boolean Save(String key, float value) {
		boolean is = false;
		try {
			SharedPreferences.Editor editor = shared.edit();
			editor.putFloat(key, value);
			editor.commit();
			is = true;
		} catch (Exception e1) {
		}
		return is;
	}

	// /<summary>
	// /得到share的字符串
	// /</summary>
	// /<param name="key">键</param>
	// /<param name="ifNull">如果为空，返回什么值</param>
	// /<returns>返回值</returns>
	public String getString(String key, String ifNull) {
		// ifNull is returned when the key is absent. A key stored with a different type throws
		// ClassCastException, and the getters below do the same.
		return shared.getString(key, ifNull);
	}

	// /<summary>
	// /得到share的整数
	// /</summary>
	// /<param name="key">键</param>
	// /<param name="ifNull">如果为空，返回什么值</param>
	// /<returns>返回值</returns>
	public int getInt(String key, int ifNull) {
		return shared.getInt(key, ifNull);
	}

	// /<summary>
	// /得到share的布尔值
	// /</summary>
	// /<param name="key">键</param>
	// /<param name="ifNull">如果为空，返回什么值</param>
	// /<returns>返回值</returns>
	public boolean getBoolean(String key, boolean ifNull) {
		return shared.getBoolean(key, ifNull);
	}

	// /<summary>
	// /得到share的长整型
	// /</summary>
	// /<param name="key">键</param>
	// /<param name="ifNull">如果为空，返回什么值</param>
	// /<returns>返回值</returns>
	public long getLong(String key, long ifNull) {
		return shared.getLong(key, ifNull);
	}

	// /<summary>
	// /得到share的浮点型
	// /</summary>
	// /<param name="key">键</param>
	// /<param name="ifNull">如果为空，返回什么值</param>
	// /<returns>返回值</returns>
	public float getFloat(String key, float ifNull) {
		return shared.getFloat(key, ifNull);
	}
}
