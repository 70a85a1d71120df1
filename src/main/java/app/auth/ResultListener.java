package app.auth;

import org.json.JSONObject;

/**
 * Both outcomes carry a JSONObject, so errors arrive as JSON too.
 */
public interface ResultListener {

    public void onSuccess(JSONObject result);

    public void onFailure(JSONObject error);
}
