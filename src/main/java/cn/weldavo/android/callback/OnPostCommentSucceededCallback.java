/*
 * Listener interface with one method that takes no arguments and returns nothing.
 */
package cn.weldavo.android.callback;

public interface OnPostCommentSucceededCallback {

	void onPostCommentSucceeded();
}
