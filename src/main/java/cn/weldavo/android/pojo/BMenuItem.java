/*
 * Menu entry pairing an icon resource id and a label with a ClickEvent; onClick() calls straight
 * through, so the callback must be non-null.
 */
package cn.weldavo.android.pojo;

public class BMenuItem {

    private ClickEvent clickEvent;

    public int iconID;

    public String name;

    public BMenuItem(int iconID, String name, ClickEvent clickEvent) {
        this.clickEvent = clickEvent;
        this.iconID = iconID;
        this.name = name;
    }

    public void onClick() {
        clickEvent.onClick();
    }

    public interface ClickEvent {
        void onClick();
    }
}
