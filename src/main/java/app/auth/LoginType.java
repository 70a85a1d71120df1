package app.auth;

/**
 * Sign-in methods; each constant maps to the provider string that identifies it.
 */
public enum LoginType {

    GOOGLE_LOGIN {
        @Override
        public String getProvider() {
            return "google";
        }
    },
    FACEBOOK_LOGIN {
        @Override
        public String getProvider() {
            return "facebook";
        }
    },
    GUEST_LOGIN {
        @Override
        public String getProvider() {
            return "guest";
        }
    },
    MAIL_LOGIN {
        @Override
        public String getProvider() {
            return "email";
        }

    };

    public abstract String getProvider();

}
