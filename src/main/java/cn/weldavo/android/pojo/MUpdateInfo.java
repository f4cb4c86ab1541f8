/*
 * Update notice holding a numeric version, a message text and a URL.
 */
package cn.weldavo.android.pojo;

public class MUpdateInfo {
    public float version;
    public String updateMsg;
    public String url;
}
