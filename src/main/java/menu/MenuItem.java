/*
 * Value holder for one sidebar menu entry; every field is fixed at construction except the
 * red-point flag, which setShowRedPoint can change later.
 */
package menu;

/**
 * 帐号中心左边框菜单项（sidebar 配置中的一项）
 */
public class MenuItem {
    private final String keyword;
    private final String url;
    private final String iconUrl;
    /**
     * Unlike the other fields this one is not final, so the red point can be toggled after the
     * item is built.
     */
    private boolean showRedPoint;
    private final String title;
    private final boolean selected;

    public MenuItem(String keyword, String url, String iconUrl, String target, boolean showRedPoint, String title, boolean selected) {
        this.keyword = keyword;
        this.url = url;
        this.iconUrl = iconUrl;
        this.showRedPoint = showRedPoint;
        this.title = title;
        this.selected = selected;
    }

    public String getKeyword() {
        return keyword;
    }

    // 菜单动作即关键字（如 "hidden_button"）
    public String getAction() {
        return keyword;
    }

    public String getUrl() {
        return url;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getTitle() {
        return title;
    }

    public boolean isShowRedPoint() {
        return showRedPoint;
    }

    public void setShowRedPoint(boolean showRedPoint) {
        this.showRedPoint = showRedPoint;
    }

    // 默认选中项
    public boolean isSelected() {
        return selected;
    }
}
