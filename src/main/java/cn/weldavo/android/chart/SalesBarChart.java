/*
 * Declares a public class with no fields and no methods of its own.
 */
package cn.weldavo.android.chart;

public class SalesBarChart
{

}
