/*
 * Callback carrying an optional param: onNotified() forwards param to onNotified(T), which does
 * nothing unless a subclass overrides it.
 */
package cn.weldavo.android.event;

public abstract class Notifier<T> {

    public T param;

    public void onNotified(T param) {}

    public Notifier() {}

    public Notifier(T param) {
        this.param = param;
    }

    public void onNotified() {
        onNotified(param);
    }
}
