/*
 * Catalogue of event-name keys and a lookup that resolves each key to the value configured for it
 * in AdjustEventConfig. Each constant's value equals its own name, so callers can use either the
 * constant or its literal text as a map key.
 */
package com.zalrovik.sdk;

import com.zalrovik.sdk.config.AdjustEventConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static constants and one static factory method; it keeps no state.
 */
public class AdjustName {

    /**
     * Keys only; the strings used for tracking are the matching AdjustEventConfig fields, paired
     * with these in getStringKeyMap.
     */
    public static final String ADJUST_user_retention = "ADJUST_user_retention";

    public static final String ADJUST_tutorial_complete = "ADJUST_tutorial_complete";

    public static final String ADJUST_start_game = "ADJUST_start_game";

    public static final String ADJUST_start_cdn = "ADJUST_start_cdn";

    public static final String ADJUST_role_Level = "ADJUST_role_Level";

    public static final String ADJUST_register = "ADJUST_register";

    public static final String ADJUST_pull_version = "ADJUST_pull_version";

    public static final String ADJUST_PAY_KEY = "ADJUST_PAY_KEY";

    public static final String ADJUST_LOGIN_KEY = "ADJUST_LOGIN_KEY";

    public static final String ADJUST_First_recharge ="ADJUST_First_recharge";

    public static final String ADJUST_enter_game = "ADJUST_enter_game";

    public static final String ADJUST_create_role = "ADJUST_create_role";

    /**
     * Numeric suffixes are part of the key text; ADJUST_consume_100, _500 and _1000 are three
     * separate keys with separate config values.
     */
    public static final String ADJUST_consume_500 = "ADJUST_consume_500";

    public static final String ADJUST_consume_1000 = "ADJUST_consume_1000";

    public static final String ADJUST_consume_100 = "ADJUST_consume_100";

    public static final String ADJUST_chat = "ADJUST_chat";

    public static final String ADJUST_cdn_failed = "ADJUST_cdn_failed";

    public static final String ADJUST_cdn_finish = "ADJUST_cdn_finish";

    public static final String ADJUST_cdn_60 = "ADJUST_cdn_60";

    public static final String ADJUST_cdn_5 = "ADJUST_cdn_5";

    public static final String ADJUST_cdn_30 = "ADJUST_cdn_30";

    /**
     * ADJUST_CALL_LOGIN_KEY and ADJUST_LOGIN_KEY are separate keys, each with its own config
     * field.
     */
    public static final String ADJUST_CALL_LOGIN_KEY = "ADJUST_CALL_LOGIN_KEY";

    public static final String ADJUST_barrier_level = "ADJUST_barrier_level";

    public static final String ADJUST_active_50 = "ADJUST_active_50";

    public static final String ADJUST_active_100 = "ADJUST_active_100";

    /**
     * ADJUST_First_recharge_1 is distinct from ADJUST_First_recharge and maps to its own config
     * field.
     */
    public static final String ADJUST_First_recharge_1 = "ADJUST_First_recharge_1";

    public static final String ADJUST_2 = "ADJUST_2";

    public static final String ADJUST_3 = "ADJUST_3";


    /**
     * Builds a new HashMap on every call with 28 entries, one per constant, each key mapped to the
     * AdjustEventConfig field of the same name; callers may modify the result without affecting
     * other callers.
     */
    public static Map<String,String> getStringKeyMap() {
        Map<String,String> stringMap = new HashMap<>();

        // A key added above but left out here would not resolve, so get would return null for it.
        stringMap.put(ADJUST_user_retention, AdjustEventConfig.ADJUST_user_retention);

        stringMap.put(ADJUST_tutorial_complete, AdjustEventConfig.ADJUST_tutorial_complete);

        stringMap.put(ADJUST_start_game, AdjustEventConfig.ADJUST_start_game);

        stringMap.put(ADJUST_start_cdn, AdjustEventConfig.ADJUST_start_cdn);

        stringMap.put(ADJUST_role_Level, AdjustEventConfig.ADJUST_role_Level);

        stringMap.put(ADJUST_register, AdjustEventConfig.ADJUST_register);

        stringMap.put(ADJUST_pull_version, AdjustEventConfig.ADJUST_pull_version);

        stringMap.put(ADJUST_PAY_KEY, AdjustEventConfig.ADJUST_PAY_KEY);

        stringMap.put(ADJUST_LOGIN_KEY, AdjustEventConfig.ADJUST_LOGIN_KEY);

        stringMap.put(ADJUST_First_recharge, AdjustEventConfig.ADJUST_First_recharge);

        stringMap.put(ADJUST_enter_game, AdjustEventConfig.ADJUST_enter_game);

        stringMap.put(ADJUST_create_role, AdjustEventConfig.ADJUST_create_role);

        stringMap.put(ADJUST_consume_500, AdjustEventConfig.ADJUST_consume_500);

        stringMap.put(ADJUST_consume_1000, AdjustEventConfig.ADJUST_consume_1000);

        stringMap.put(ADJUST_consume_100, AdjustEventConfig.ADJUST_consume_100);

        stringMap.put(ADJUST_chat, AdjustEventConfig.ADJUST_chat);

        stringMap.put(ADJUST_cdn_failed, AdjustEventConfig.ADJUST_cdn_failed);

        stringMap.put(ADJUST_cdn_finish, AdjustEventConfig.ADJUST_cdn_finish);

        stringMap.put(ADJUST_cdn_60, AdjustEventConfig.ADJUST_cdn_60);

        stringMap.put(ADJUST_cdn_5, AdjustEventConfig.ADJUST_cdn_5);

        stringMap.put(ADJUST_cdn_30, AdjustEventConfig.ADJUST_cdn_30);

        stringMap.put(ADJUST_CALL_LOGIN_KEY, AdjustEventConfig.ADJUST_CALL_LOGIN_KEY);

        stringMap.put(ADJUST_barrier_level, AdjustEventConfig.ADJUST_barrier_level);

        stringMap.put(ADJUST_active_50, AdjustEventConfig.ADJUST_active_50);

        stringMap.put(ADJUST_active_100, AdjustEventConfig.ADJUST_active_100);

        stringMap.put(ADJUST_First_recharge_1, AdjustEventConfig.ADJUST_First_recharge_1);

        stringMap.put(ADJUST_2, AdjustEventConfig.ADJUST_2);

        stringMap.put(ADJUST_3, AdjustEventConfig.ADJUST_3);


        // All keys are distinct, so no put overwrites another and the size equals the constant
        // count.
        return stringMap;

    }

}
