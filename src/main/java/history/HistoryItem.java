/*
 * A mutable holder for one History row and its checked flag. setValues fills it and getters read
 * it; only checked changes afterwards.
 */
package history;

/**
 * One removed app of the History table. The screen shows no memo, so setValues does not keep it.
 */
public class HistoryItem {
    private int id;
    private String appName;
    private String packageName;
    private String deleteDate;
    /**
     * The array passed in is kept as it is, so later changes to it show through getIcon.
     */
    private byte[] icon;
    private boolean checked;

    public void setValues(int id, String appName, String packageName, String deleteDate, String memo,
            byte[] icon, boolean checked) {
        this.id = id;
        this.appName = appName;
        this.packageName = packageName;
        this.deleteDate = deleteDate;
        this.icon = icon;
        this.checked = checked;
    }

    public int getId() {
        return id;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDeleteDate() {
        return deleteDate;
    }

    public byte[] getIcon() {
        return icon;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * HistoryAdapter reads this flag on each bind, so the change shows once the adapter is
     * notified.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
