/*
 * Plain data holder for parsed login-method settings: a list of LoginMethodItem entries. Each
 * entry names a login method and may carry a NotifyInfo with the notice's type, title, content,
 * URL, size, button labels and delay. Nothing here validates or converts values; LoginConfigParser
 * fills them through the setters.
 */
package com.belsano.main;

import java.util.List;

public class LoginNotifyConfig {

    /**
     * Holds LoginMethodItem objects in the source array's order. It stays null until a parse
     * completes without error, so readers should expect null.
     */
    private List items;

    public List getItems() {
        return items;
    }

    public void setItems(List items) {
        this.items = items;
    }

    public static class LoginMethodItem {

        private String loginMethod;
        /**
         * Null when the source element had no notify object, so callers must check it before
         * reading any notice field.
         */
        private NotifyInfo notify;


        public void setNotify(NotifyInfo notify) {
            this.notify = notify;
        }

        public NotifyInfo getNotify() {
            return this.notify;
        }

        public void setLoginMethod(String loginMethod) {
            this.loginMethod = loginMethod;
        }

        public String getLoginMethod() {
            return this.loginMethod;
        }

    }

    public static class NotifyInfo {

        private int type;
        /**
         * Width and height keep the double values exactly as parsed; no unit conversion or range
         * check happens in this class.
         */
        private double width;
        private double height;
        private int delay;
        private String title;
        private String content;
        private String url;
        private String leftBtn;
        private String rightBtn;


        public String getContent() {
            return content;
        }

        public int getDelay() {
            return delay;
        }

        public double getHeight() {
            return height;
        }

        public String getLeftBtn() {
            return leftBtn;
        }

        public String getRightBtn() {
            return rightBtn;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setLeftBtn(String leftBtn) {
            this.leftBtn = leftBtn;
        }

        public void setRightBtn(String rightBtn) {
            this.rightBtn = rightBtn;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setDelay(int delay) {
            this.delay = delay;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setHeight(double height) {
            this.height = height;
        }

        public void setWidth(double width) {
            this.width = width;
        }

        public String getTitle() {
            return title;
        }

        public int getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }

        public double getWidth() {
            return width;
        }

    }

}
