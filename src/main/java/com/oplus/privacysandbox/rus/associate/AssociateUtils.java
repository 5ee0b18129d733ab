/*
 * Keeps the process-wide associate table: which apps own which AssociateAbility entries, in-memory
 * call counts, and the set of apps that list the secure-pay sample provider and are under their
 * limit. The constructor seeds the table from a bundled raw JSON resource. updateAssociateList
 * applies later add or delete rules. isAssociateLimited checks per-app counts that SampleModule
 * persists in SharedPreferences. SampleModule installs appNameUpdater and reads prefs, countMap
 * and sampleAppNames directly.
 */
package com.oplus.privacysandbox.rus.associate;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.google.gson.Gson;
import com.google.gson.internal.LogUtil;
import com.google.gson.reflect.TypeToken;
import com.oplus.privacysandbox.R;
import com.oplus.privacysandbox.rus.RusConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class AssociateUtils {
    /**
     * Volatile so the double-checked locking in getInstance never publishes a partly built object.
     */
    public volatile static AssociateUtils instance;
    public final Context context;
    /**
     * Maps each apk name to its List of AssociateAbility; SampleModule.onFailed looks up the
     * failing app here.
     */
    public final ConcurrentHashMap abilityMap = new ConcurrentHashMap<>();
    /**
     * Set by the SampleModule constructor to an AppNameUpdater and null until then.
     */
    public Function appNameUpdater;
    /**
     * Counts keyed "appName:authority", filled and persisted by SampleModule.onFailed.
     */
    public final ConcurrentHashMap countMap =
            new ConcurrentHashMap<>();
    /**
     * App names joined with commas and sent to the remote sample service whenever stateCallback is
     * registered.
     */
    public final ConcurrentHashMap.KeySetView sampleAppNames =
            ConcurrentHashMap.newKeySet();
    /**
     * The "associate_prefs" store keeps the JSON count map under "associate_count" and the
     * counting day of year under "first_call_time".
     */
    public final SharedPreferences prefs;

    public AssociateUtils(Context context) {
        this.context = context;

        this.prefs = context.getSharedPreferences(
                "associate_prefs",
                Context.MODE_PRIVATE);

        LogUtil.debug("associateUtils", "init AssociateList");
        Gson gson = new Gson();
        // try-with-resources closes the stream even when parsing throws. Only missing-resource and
        // I/O errors are caught, so any other failure propagates out of the constructor.
        try (InputStream associateList =
                     context.getResources().openRawResource(R.raw.associate)) {
            BufferedReader associateReader = new BufferedReader(
                    new InputStreamReader(associateList, StandardCharsets.UTF_8));
            AssociateAbilityWrapper associateAbilityWrapper =
                    gson.fromJson(associateReader,
                            AssociateAbilityWrapper.class);
            associateReader.close();
            List<RusConfig.GrantAppInfo> list = associateAbilityWrapper.getList();
            // Each entry is stored under its apk name. A later entry with the same name replaces
            // the earlier list, but a name already added to sampleAppNames stays there.
            for (RusConfig.GrantAppInfo grantAppInfo : list) {
                abilityMap.put(grantAppInfo.getApkName(), grantAppInfo.getAssociateList());

                List<AssociateAbility> associateAbilities = grantAppInfo.getAssociateList();
                for (AssociateAbility associateAbility : associateAbilities) {
                    if (Objects.equals(associateAbility.getAuthorities(),
                            "com.oplus.securepay.SampleProvider")) {
                        String appName = grantAppInfo.getApkName();
                        // An app whose persisted sample-provider count has reached this ability's
                        // limit is left out of the set.
                        if (!isAssociateLimited(associateAbility.getAssociateCountLimit(),
                                appName)) {
                            LogUtil.debug("associateUtils", "add apk " + grantAppInfo.getApkName());
                            sampleAppNames.add(grantAppInfo.getApkName());
                        } else {
                            LogUtil.debug(
                                    "associateUtils", "not add apk " + grantAppInfo.getApkName());
                        }
                    }
                }
            }
        } catch (Resources.NotFoundException | IOException e) {
            LogUtil.logException("associateUtils", e);
        }
    }

    /**
     * The first caller's context is kept, and later calls ignore their argument.
     */
    public static AssociateUtils getInstance(Context context) {
        if (instance == null) {
            synchronized (AssociateUtils.class) {
                if (instance == null) {
                    instance = new AssociateUtils(context);
                }
            }
        }
        return instance;
    }

    /**
     * Decodes the persisted map on every call instead of reading countMap. It returns false when
     * the map is missing or empty. Otherwise it returns true only if the key
     * "appName:com.oplus.securepay.SampleProvider" holds at least limitCount. With limit 3, a
     * stored 3 gives true and a stored 2 gives false. A limit of 0, or a count stored on another
     * day than today, never limits.
     */
    public final boolean isAssociateLimited(int limitCount, String appName) {
        Gson gson = new Gson();
        String prefsString = prefs.getString("associate_count", "");
        TypeToken token = TypeToken.get(
                new TypeToken<ConcurrentHashMap<String, Integer>>() {}.getType());
        Map<String, Integer> countMap = (Map<String, Integer>) (prefsString == null
                ? null : gson.fromJson(new StringReader(prefsString), token));
        if (countMap == null || countMap.isEmpty()) return false;
        String countMapKey = appName + ":" + "com.oplus.securepay.SampleProvider";
        return limitCount != 0 && prefs.getLong("first_call_time", 0L) == Calendar.getInstance().get(6)
                && countMap.containsKey(countMapKey) && countMap.get(countMapKey) >= limitCount;
    }

    /**
     * action is used as the app-name key. An empty list returns before anything happens, so a
     * delete rule must carry at least one entry to take effect.
     */
    public final void updateAssociateList(String action, List associateAbilities, String ruleAction) {
        if (associateAbilities.isEmpty()) return;
        // Matched case-insensitively. Any other ruleAction replaces the app's list.
        if (ruleAction.equalsIgnoreCase("delete")) {
            abilityMap.remove(action);
            sampleAppNames.remove(action);
        } else {
            abilityMap.put(action, associateAbilities);
            LogUtil.debug("associateUtils", "appName: " + action +
                    "associateAbilityList new size: " + ((List) abilityMap.get(action)).size());

            // This branch only adds. If the new list lacks the sample authority, an app already in
            // sampleAppNames remains in it.
            for (Object o : associateAbilities) {
                AssociateAbility associateAbility = (AssociateAbility) o;
                if (Objects.equals(associateAbility.getAuthorities(),
                        "com.oplus.securepay.SampleProvider")) {
                    if (!isAssociateLimited(associateAbility.getAssociateCountLimit(),
                            action)) {
                        LogUtil.debug("associateUtils", "add by rus apk " + action);
                        sampleAppNames.add(action);
                    } else {
                        LogUtil.debug("associateUtils", "not add by rus apk " + action);
                    }
                }
            }
        }
    }
}
