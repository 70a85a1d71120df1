package app.auth;

/**
 * Plain holder; every field stays null until set. The code is written but never read back.
 */
public class Credentials {

    private String phone;
    private String code;
    private String userId;
    private String token;

    public String getPhone() {
        return phone;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setUserId(String userId){
        this.userId = userId;
    }
}
