/*
 * Integer codes 1, 2 and 3 for three operator types, held only as static constants.
 */
package cn.weldavo.android.pojo;

public final class OperatorType {
	public static final int CMCC = 1;
	public static final int UNICOM = 2;
	public static final int CTC = 3;
}
