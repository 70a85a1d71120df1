/*
 * Immutable holder of one prompt's settings: every field is final and set once in the constructor,
 * and the getters only return them, so a config passed around cannot be changed.
 */
package com.belsano.main;

/**
 * Settings of one prompt dialog, as BelsaNoCore.showPromptFromJson reads them from a prompt JSON.
 * Width and height are shares of the screen; delay is in seconds.
 */
class PromptConfig {
    /**
     * type is kept as given; nothing here checks its range.
     */
    private final int type;
    private final String title;
    private final String content;
    private final String url;
    private final float width;
    private final float height;
    private final int delay;
    private final String leftBtnText;
    private final String rightBtnText;

    /**
     * Arguments are stored without checks, so null texts and zero or negative sizes and delays
     * pass through unchanged.
     */
    PromptConfig(int type, String title, String content, String url, float width, float height, int delay,
                 String leftBtnText, String rightBtnText) {
        this.type = type;
        this.title = title;
        this.content = content;
        this.url = url;
        this.width = width;
        this.height = height;
        this.delay = delay;
        this.leftBtnText = leftBtnText;
        this.rightBtnText = rightBtnText;
    }

    int getType() {
        return type;
    }

    String getTitle() {
        return title;
    }

    String getContent() {
        return content;
    }

    String getUrl() {
        return url;
    }

    float getWidth() {
        return width;
    }

    float getHeight() {
        return height;
    }

    int getDelay() {
        return delay;
    }

    String getLeftBtnText() {
        return leftBtnText;
    }

    String getRightBtnText() {
        return rightBtnText;
    }
}
