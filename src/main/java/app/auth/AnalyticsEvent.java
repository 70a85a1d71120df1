package app.auth;

/**
 * Events the app reports; each constant supplies the name string that is sent for it.
 */
public enum AnalyticsEvent {

    START_PLAY {
        @Override
        public String getEventName() {
            return "start_play";
        }
    },
    BAR_CLICK {
        @Override
        public String getEventName() {
            return "bar_click";
        }
    },
    COMPLETE_PLAY {
        @Override
        public String getEventName() {
            return "complete_play";
        }
    };

    /**
     * Each constant overrides this with its fixed event name.
     */
    public abstract String getEventName();
}
