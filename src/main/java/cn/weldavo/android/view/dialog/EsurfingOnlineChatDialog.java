/*
 * Declares an empty class with no fields, methods or explicit supertype.
 */
package cn.weldavo.android.view.dialog;

public class EsurfingOnlineChatDialog {

}
