// Stand-in for QuickAction (me.piruin.quickaction), which no registry serves: only what the app calls.
package me.piruin.quickaction;

/** One entry of a quick-action menu: an id, a title and an icon. */
public class ActionItem {
    private final int actionId;
    private final String title;
    private final int iconRes;

    public ActionItem(int actionId, String title, int iconRes) {
        this.actionId = actionId;
        this.title = title;
        this.iconRes = iconRes;
    }

    public int getActionId() { return actionId; }

    public String getTitle() { return title; }

    public int getIconRes() { return iconRes; }
}
