/*
 * Groups string constants, each a fixed snake_case name, for code that refers to SettingsIndex.
 */
package pt.pelbelix.exames.utils;

public class SettingsIndex {

    public static final String USER_STATE_MD5 = "user_state_md5";
    public static final String CURRENT_PACK = "current_pack";
    public static final String KEYCLOAK_TOKEN = "keycloak_token";
    public static final String CURRENT_TOKEN = "current_token";
    public static final String LOGGED_USER = "logged_user";
}
