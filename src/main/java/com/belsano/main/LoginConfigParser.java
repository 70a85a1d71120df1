/*
 * Turns a JSON array string into a LoginNotifyConfig. Each array element becomes one
 * LoginMethodItem, and an element that carries a notify object also gets a NotifyInfo. Any
 * JSONException is printed, and the config is returned as far as it was built.
 */
package com.belsano.main;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录方式配置数据 解析
 */
public abstract class LoginConfigParser {

    /**
     * 解析 登录方式配置参数
     *
     * @param response JSON 数组字符串
     */
    public static LoginNotifyConfig parse(String response) {

        LoginNotifyConfig loginNotifyConfig = new LoginNotifyConfig();

        // Collected locally and handed to the config only after every element parses, so a failure
        // anywhere leaves the config's items unset rather than partly filled.
        List items = new ArrayList<>();

        JSONArray responseArray;
        try {
            responseArray = new JSONArray(response);
            for (int index = 0; index < responseArray.length(); ++index) {

                JSONObject item = responseArray.getJSONObject(index);

                LoginNotifyConfig.LoginMethodItem loginMethodItem = new LoginNotifyConfig.LoginMethodItem();
                // login_method is required: a missing key throws a JSONException, which ends the
                // whole parse.
                loginMethodItem.setLoginMethod(item.getString("login_method"));

                // Without a notify key the item keeps a null notify. When the key is present,
                // every field read below is required, because each getter throws when its key is
                // absent.
                if (item.has("notify")) {

                    JSONObject notifyItem = item.getJSONObject("notify");

                    LoginNotifyConfig.NotifyInfo notifyInfo = new LoginNotifyConfig.NotifyInfo();
                    notifyInfo.setType(notifyItem.getInt("type"));

                    notifyInfo.setTitle(notifyItem.getString("title"));
                    notifyInfo.setContent(notifyItem.getString("content"));
                    notifyInfo.setUrl(notifyItem.getString("url"));

                    notifyInfo.setWidth(notifyItem.getDouble("width"));
                    notifyInfo.setHeight(notifyItem.getDouble("height"));

                    notifyInfo.setLeftBtn(notifyItem.getString("leftbtn"));
                    notifyInfo.setRightBtn(notifyItem.getString("rightbtn"));
                    notifyInfo.setDelay(notifyItem.getInt("delay"));

                    loginMethodItem.setNotify(notifyInfo);

                }

                items.add(loginMethodItem);

            }

            loginNotifyConfig.setItems(items);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return loginNotifyConfig;

    }

}
