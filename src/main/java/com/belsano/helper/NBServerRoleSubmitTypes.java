/*
 * Maps each role submission event to the lowercase string sent as submit_type, which getName
 * returns instead of the constant's name().
 */
package com.belsano.helper;

/**
 * 角色信息提交类型（server-role 事件的 submit_type）
 */
public enum NBServerRoleSubmitTypes {
    ENTER_GAME("enter_game"),      // 进入游戏
    CREATE_ROLE("create_role"),    // 创建角色
    ROLE_LEVELUP("role_levelup");  // 角色升级

    private final String name;

    NBServerRoleSubmitTypes(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
