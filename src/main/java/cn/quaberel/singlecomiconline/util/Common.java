package cn.quaberel.singlecomiconline.util;

public class Common {

	/** boolean => Integer */
	public static Integer booleanToInteger(boolean bFlag) {
		if (bFlag) {
			return new Integer(1); // true
		} else {
			return new Integer(0); // false
		}
	}

	/** Integer(1 or 0) => boolean */
	public static boolean integerToBoolean(Integer iFlag) {
		// Any non-zero value counts as true. A null argument throws NullPointerException when
		// unboxed.
		return (iFlag != 0);
	}
}
