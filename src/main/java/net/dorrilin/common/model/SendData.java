/*
 * Holds the settings for one outgoing batch send (timing, priority, category, delivery and
 * translation flags, chosen languages) and turns them into the request options JSON through
 * getOptions. New instances copy their values from a static default, which setDefaultData builds
 * from server JSON and writes to the app-private file defaultData.obj, and which getDefaultData
 * reads back lazily; so the default must be loaded before instances are made. Static caches for
 * languages, permissions, priorities and feature flags are read from SettingsManager on first use
 * and written through by their setters. Blackout checks rebuild a daily window from the stored
 * start time and a duration in minutes.
 */
package net.dorrilin.common.model;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.SettingsManager;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public class SendData implements Serializable, Cloneable {

    /**
     * Tri-state caches: null means the value has not been read from SettingsManager yet, and the
     * matching getter fills it on first call.
     */
    private static Boolean translateEnabled = null;
    private static Boolean ignoreBlackoutEnabled = null;
    private static String defaultLanguage = null;

    /**
     * Shared default read by the constructor, useEmergencySettings, isDefault and BlackoutTime; it
     * stays null until getDefaultData or setDefaultData runs. Being static, it is not part of any
     * instance's serialized form, so writing an instance stores only its own fields.
     */
    private static SendData defaultData;
    private static JSONArray languages;
    /**
     * Language JSON objects keyed by their "id" string, built once from languages by
     * getLanguageMap.
     */
    private static HashMap<String, JSONObject> languageMap;
    private static JSONObject permissions;
    private static JSONArray priorityOptions;

    /**
     * Holds a priority option's "id" value, not its position in the options array; setPriority
     * converts one into the other.
     */
    private Integer  priority;
    private Integer  emergencyPriority;

    private Boolean translate;
    private Boolean deliverToAll;
    private Boolean emergencyDeliverToAll;
    private Boolean ignoreBlackout;
    private Boolean sendToParents = false;

    private DateTime startDateTime;
    private DateTime endDateTime;
    private String timezone;

    /**
     * Language ids sent as autoTranslateLanguageIDs. When a default exists, the constructor
     * replaces this empty set with the default's own set object, so adding to one instance's set
     * also changes the default's.
     */
    private HashSet<String> selectedLanguages = new HashSet<>();

    private Integer category;
    private Integer emergencyCategory;
    private Integer id;
    private Organization organization;

    private Boolean sendImmediately = false;

    /**
     * Copies the loaded default field by field. It reads the static field directly and does not
     * call getDefaultData, so no file is read here. category is not copied, and ignoreBlackout
     * always starts false. With no default, only sendToParents, sendImmediately, the empty
     * language set and id get values; the rest stay null.
     */
    public SendData() {
        if (defaultData != null) {
            this.startDateTime = defaultData.startDateTime;
            this.endDateTime = defaultData.endDateTime;
            this.translate = defaultData.translate;
            this.deliverToAll = defaultData.deliverToAll;
            this.timezone = defaultData.timezone;
            this.priority = defaultData.priority;
            this.emergencyDeliverToAll = defaultData.emergencyDeliverToAll;
            this.emergencyCategory = defaultData.emergencyCategory;
            this.emergencyPriority = defaultData.emergencyPriority;
            this.sendImmediately = defaultData.sendImmediately;
            this.ignoreBlackout = false;
            this.selectedLanguages = defaultData.selectedLanguages;
        }
        this.id = -1;
    }

    /**
     * Builds the options map for the request. Both dates are formatted as "yyyy-MM-dd HH:mm:ss" in
     * the zone the DateTime carries, which the setters keep at this instance's timezone.
     */
    public JSONObject getOptions() {
        Map<String, Object> options = new HashMap<>();
        options.put("endDateTime", DateUtil.formatDateTime(this.endDateTime, "yyyy-MM-dd HH:mm:ss"));
        options.put("autoTranslate", this.translate);
        options.put("deliverToParents", this.sendToParents);
        options.put("startDateTime", DateUtil.formatDateTime(this.startDateTime, "yyyy-MM-dd HH:mm:ss"));
        options.put("priority", this.priority);
        options.put("ignoreBlackouts", this.ignoreBlackout);
        options.put("category", this.category);
        options.put("deliverToAll", this.deliverToAll);
        options.put("sendImmediately", this.sendImmediately);
        
        // An empty language selection leaves the autoTranslateLanguageIDs key out instead of
        // sending an empty collection.
        if (!this.selectedLanguages.isEmpty()) {
            options.put("autoTranslateLanguageIDs", this.selectedLanguages);
        }

        return new JSONObject(options);
    }

    /**
     * Compares every instance field with the cached default. Returns true when no default is
     * loaded.
     */
    public boolean isDefault() {
        boolean isDefault = true;
        if (defaultData == null) {
            return true;
        }
        // Walks only the fields declared here, skipping statics so the cached JSON and flags never
        // count. id and organization are compared like every other field.
        Field[] currentFields = SendData.class.getDeclaredFields();
        for (Field f : currentFields) {
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            try {
                f.setAccessible(true);
                Object current = f.get(this);
                Object def = f.get(defaultData);
                // Two nulls match. Otherwise value equality is used, which for Joda DateTime means
                // the same instant in the same zone.
                isDefault = (current == null) ? def == null : current.equals(def);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            // The first differing field decides the result, so the remaining fields are not read.
            if (!isDefault) {
                break;
            }
        }
        return isDefault;
    }

    // region getters/setters
    public DateTime getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(DateTime endDateTime) {
        // Converts the instant to this instance's zone and drops seconds and millis, so timezone
        // must be set first; for example 14:37:52.123 becomes 14:37:00.000 at the same minute.
        this.endDateTime = endDateTime
                .withZone(DateTimeZone.forID(this.timezone))
                .withSecondOfMinute(0)
                .withMillisOfSecond(0);
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    /**
     * Calls getPriorityOptions to fill the cache, then scans the options linearly for the one
     * whose "id" equals priority. Returns null when the options are unavailable or none match.
     */
    public String getPriorityName() {
        getPriorityOptions();
        if (priorityOptions != null) {
            JSONObject o;
            for (int i = 0; i < priorityOptions.length(); i++) {
                o = priorityOptions.optJSONObject(i);
                // priority is unboxed for this comparison, so it must be set before the call.
                if (this.priority == o.optInt("id")) {
                    return o.optString("name");
                }
            }
        }
        return null;
    }

    public void setPriority(Integer priorityIndex) {
        // The argument is an index into the options array, for example index 1 of [{id:5},{id:9}]
        // stores 9. An index outside the array makes optJSONObject return null, and the chained
        // call then throws.
        this.priority = getPriorityOptions().optJSONObject(priorityIndex).optInt("id");
    }

    public Boolean getIgnoreBlackout() {
        return ignoreBlackout;
    }

    public void setIgnoreBlackout(Boolean ignoreBlackout) {
        this.ignoreBlackout = ignoreBlackout;
    }

    public DateTime getStartDateTime() {
        // A start already in the past is reported as the current time in the batch's zone, so
        // callers never see a past start; startDateTime must not be null.
        DateTime now = DateTime.now(DateTimeZone.forID(this.timezone));
        now = this.startDateTime.isBeforeNow() ? now : this.startDateTime;

        return now;
    }

    public void setStartDateTime(DateTime startDateTime) {
        this.startDateTime = startDateTime
                .withZone(DateTimeZone.forID(this.timezone))
                .withSecondOfMinute(0)
                .withMillisOfSecond(0);
        // Because seconds are truncated, a start chosen within the current minute is already not
        // after now, so sendImmediately becomes true; only a start in a later minute schedules the
        // batch.
        this.sendImmediately = !this.startDateTime.isAfterNow();
    }

    /**
     * An id that java.util.TimeZone does not recognise yields GMT.
     */
    public TimeZone getTimezone() {
        return TimeZone.getTimeZone(this.timezone);
    }

    public Boolean getTranslate() {
        return translate;
    }

    public void setTranslate(Boolean translate) {
        this.translate = translate;
    }
    // endregion

    public void useEmergencySettings(Boolean useEmergencySettings) {
        // The Boolean argument is unboxed, so null throws. true swaps in the emergency priority,
        // delivery and category, and forces an immediate start at the current time in this zone.
        if (useEmergencySettings) {
            this.priority = this.emergencyPriority;
            this.deliverToAll = this.emergencyDeliverToAll;
            this.category = this.emergencyCategory;
            // ignoreBlackout is raised only when the ignore-blackout option is enabled; otherwise
            // it keeps its current value.
            if (getBlackoutEnabledOption()) {
                ignoreBlackout = true;
            }
            this.sendImmediately = true;
            this.startDateTime = DateTime.now(DateTimeZone.forID(this.timezone));
        } else {
            // Restoring reads defaultData, so a default must be loaded before switching emergency
            // mode off.
            this.startDateTime = defaultData.startDateTime;
            this.priority = defaultData.priority;
            this.deliverToAll = defaultData.deliverToAll;
            this.category = defaultData.category;
            this.ignoreBlackout = false;
            this.sendImmediately = defaultData.sendImmediately;
        }
    }

    public Boolean getSendImmediately() {
        // if immediate is true then send immediate
        // - User selects a date and time but chooses to send immediately
        // if start date and time is before now then send immediate
        // - User selects a date and time with checkbox for immediate disabled
        if (this.sendImmediately) {
            return true;
        }
        // Only reached when the flag is false, so startDateTime must then be set.
        return startDateTime.isBeforeNow();
    }

    public static String getLanguageName(String languageID) {
        // The id must be a key in the language map, because get returns null otherwise and
        // optString then throws. A missing "name" gives an empty string, which falls back to
        // English when PLUtil.validateString rejects it.
        String name = getLanguageMap().get(languageID).optString("name");
        name = PLUtil.validateString(name) ? name : "English"; //If language name is not valid then default to English

        return name;
    }

    static public SendData getDefaultData() {

        // Loads the default from the app-private file only once. Any read or class error is
        // swallowed, so the method returns null when no file has been written yet.
        if (defaultData == null) {
            try {
                // Reading the object from a file
                FileInputStream fileIn;
                fileIn = PLApplication.getContext().openFileInput("defaultData.obj");

                ObjectInputStream in = new ObjectInputStream(fileIn);

                SendData.defaultData = (SendData)in.readObject();
            } catch (IOException | ClassNotFoundException ignored) {
            }
        }
        return defaultData;
    }

    public static boolean setDefaultData(JSONObject jData) {
        boolean success = true;
        // The constructor runs while the old default is still set, so fields not overwritten below
        // (selectedLanguages, sendToParents, organization) carry over from the previous default.
        // Missing JSON keys become 0 or false through the opt getters.
        SendData.defaultData = new SendData();
        SendData.defaultData.priority = jData.optInt("priority");
        SendData.defaultData.emergencyPriority = jData.optInt("emergencyPriority");
        SendData.defaultData.translate = jData.optBoolean("autoTranslate");
        SendData.defaultData.ignoreBlackout = false;
        SendData.defaultData.deliverToAll = jData.optBoolean("deliverToAll");
        SendData.defaultData.emergencyDeliverToAll = jData.optBoolean("emergencyDeliverToAll");
        SendData.defaultData.timezone = jData.optString("timezoneID");
        SendData.defaultData.category = jData.optInt("category");
        SendData.defaultData.emergencyCategory = jData.optInt("emergencyCategory");

        // Both dates are parsed in the server-given zone, so they follow the organisation's clock
        // and not the device's.
        DateTimeZone tz = DateTimeZone.forID(SendData.defaultData.timezone);
        DateTime now = DateTime.now(tz);
        DateTime startDateTime = DateUtil.parseDateTime(jData.optString("startDateTime"), tz);

        // if a default batch start time is provided and it is after now, use it; otherwise send immediately
        if(jData.optBoolean("hasDefaultBatchStartTime") && startDateTime.isAfter(now)) {
            SendData.defaultData.startDateTime = startDateTime;
            SendData.defaultData.sendImmediately = false;
        } else {
            SendData.defaultData.startDateTime = now;
            SendData.defaultData.sendImmediately = true;
        }

        SendData.defaultData.endDateTime = DateUtil.parseDateTime(jData.optString("endDateTime"), tz);


        try
        {
            // Saving of object in a file
            FileOutputStream fileOut = PLApplication.getContext().openFileOutput("defaultData.obj", Context.MODE_PRIVATE);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);

            // Method for serialization of object
            out.writeObject(SendData.defaultData);
            out.close();

        } catch(IOException ex) {
            // Only a write failure returns false; the in-memory default has already been replaced
            // by then.
            success = false;
        }

        return success;
    }

    public static HashMap<String, JSONObject> getLanguageMap() {
        // Built once from the languages array. setLanguages does not clear it, so the map keeps
        // the entries it was first built from.
        if (languageMap == null) {
            JSONArray languages = getLanguages();
            languageMap = new HashMap<>();

            JSONObject language;
            for (int i = 0; i < languages.length(); i++) {
                language = languages.optJSONObject(i);
                languageMap.put(language.optString("id"), language);
            }
        }

        return languageMap;
    }

    public static JSONArray getLanguages() {

        if (languages == null) {
            languages = SettingsManager.getJsonArray(SettingsManager.Setting.BatchLanguages);
        }

        return languages;
    }

    public static void setLanguages(JSONArray tmpLanguages) {
        // A null argument is ignored, leaving both the stored setting and the cache unchanged; the
        // same rule holds for setPermissions and setDefaultLanguage.
        if (tmpLanguages != null) {
            SettingsManager.setJsonArray(SettingsManager.Setting.BatchLanguages, tmpLanguages);

            languages = tmpLanguages;
        }
    }

    /*
     * Permissions
     */

    public static boolean hasPermission(String permission) {
        // A permission missing from the JSON reads as false.
        return getPermissions().optBoolean(permission);
    }

    public static JSONObject getPermissions() {

        if (permissions == null) {
            permissions = SettingsManager.getJsonObject(SettingsManager.Setting.BatchPermissions);
        }

        return permissions;
    }

    public static void setPermissions(JSONObject tmpPermissions) {
        if (tmpPermissions != null) {
            SettingsManager.setJsonObject(SettingsManager.Setting.BatchPermissions, tmpPermissions);

            permissions = tmpPermissions;
        }
    }

    public static String getDefaultLanguage() {

        if (defaultLanguage == null) {
            // Falls back to "en-US" when no default language has been stored.
            defaultLanguage = SettingsManager.getString(SettingsManager.Setting.BatchDefaultLanguage, "en-US");
        }

        return defaultLanguage;
    }

    public static void setDefaultLanguage(String tmpDefaultLanguage) {
        if (tmpDefaultLanguage != null) {
            SettingsManager.setString(SettingsManager.Setting.BatchDefaultLanguage, tmpDefaultLanguage);

            defaultLanguage = tmpDefaultLanguage;
        }
    }

    public static JSONArray getPriorityOptions() {
        if (priorityOptions == null) {
            priorityOptions = SettingsManager.getJsonArray(SettingsManager.Setting.BatchPriorities);
        }
        return priorityOptions;
    }

    public static boolean isTranslateEnabled() {
        if (translateEnabled == null) {
            translateEnabled = SettingsManager.getBoolean(SettingsManager.Setting.BatchTranslateEnabled, false);
        }

        return translateEnabled;
    }

    public static void setTranslateEnabled(boolean setting) {
        // Unlike the JSON setters, these flag setters always overwrite the cache and persist the
        // value.
        SendData.translateEnabled = setting;
        SettingsManager.setBoolean(SettingsManager.Setting.BatchTranslateEnabled, SendData.translateEnabled);
    }

    public static boolean getBlackoutEnabledOption() {
        if (ignoreBlackoutEnabled == null) {
            ignoreBlackoutEnabled = SettingsManager.getBoolean(SettingsManager.Setting.BatchIgnoreBlackoutEnabled, false);
        }

        return ignoreBlackoutEnabled;
    }

    public static void setBlackoutEnabledOption(boolean setting) {
        SendData.ignoreBlackoutEnabled = setting;
        SettingsManager.setBoolean(SettingsManager.Setting.BatchIgnoreBlackoutEnabled, SendData.ignoreBlackoutEnabled);
    }

    public static String getBlackoutStart() {
        // Expected as colon-separated hour, minute and second; an empty string means no blackout
        // is configured.
        return SettingsManager.getString(SettingsManager.Setting.BatchBlackoutStartTime, "");
    }

    public static void setBlackoutStart(String start) {
        SettingsManager.setString(SettingsManager.Setting.BatchBlackoutStartTime, start);
    }

    public static int getBlackoutDuration() {
        // Duration in minutes, added to the blackout start to get its end; 0 when unset.
        return SettingsManager.getInteger(SettingsManager.Setting.BatchBlackoutDuration, 0);
    }

    public static void setBlackoutDuration(int duration) {
        SettingsManager.setInteger(SettingsManager.Setting.BatchBlackoutDuration, duration);
    }

    public static boolean dateIsInBlackout(DateTime dateTime) {
        BlackoutTime blackoutTime = new BlackoutTime(dateTime);

        return blackoutTime.inBlackout();
    }

    public static String getBlackoutRangeString() {
        // Uses the current moment, so the range shown is the blackout window in effect or most
        // recently started.
        BlackoutTime blackoutTime = new BlackoutTime();

        // The times are shown in the logged-in organisation's zone, which may differ from the zone
        // the window was built in.
        DateTimeFormatter formatter = DateTimeFormat.shortTime().withZone(PLUtil.getLoginOrgTimezone());
        return DateUtil.formatDateTime(blackoutTime.blackoutStart, formatter) + " - " + DateUtil.formatDateTime(blackoutTime.blackoutEnd, formatter);
    }

    public boolean inBlackout() {
        // The start is always checked. The end is checked as well unless the PebClient setting is
        // true, so such clients can schedule a batch that runs into a blackout.
        return (
                dateIsInBlackout(startDateTime) ||
                        ( !SettingsManager.getBoolean(SettingsManager.Setting.PebClient, false) && dateIsInBlackout(endDateTime) )
        );
    }

    /**
     * One-shot calculator for the blackout window around a given moment; inBlackout advances the
     * window fields, so each instance answers only once.
     */
    private static class BlackoutTime {
        DateTime dateTime;
        DateTime blackoutStart;
        DateTime blackoutEnd;

        public BlackoutTime() {
            this.dateTime = DateTime.now();
            populateBlackoutTimes();
        }

        public BlackoutTime(DateTime dateTime) {
            this.dateTime = dateTime;
            populateBlackoutTimes();
        }

        public boolean inBlackout() {
            boolean inBlackout = false;

            // With no configured blackout start, nothing is ever in blackout.
            if (blackoutStart == null || blackoutEnd == null) {
                return false;
            }

            // Both bounds are strict, so a moment exactly at the start or the end is outside. For
            // example, with "22:00:00", 480 minutes and a check at 03:00, the window is 22:00 the
            // previous day to 06:00 and matches on the first pass; each miss moves the window
            // forward one day until its start is no longer before the moment.
            while (blackoutStart.isBefore(dateTime) && !inBlackout) {
                if (blackoutStart.isBefore(dateTime) && blackoutEnd.isAfter(dateTime)) {
                    inBlackout = true;
                } else {
                    inBlackout = false;
                }

                blackoutStart = blackoutStart.plusDays(1);
                blackoutEnd = blackoutEnd.plusDays(1);
            }

            return inBlackout;
        }

        private void populateBlackoutTimes() {
            // The window is placed on the date of the given moment, at the configured time in the
            // default data's zone, so defaultData must be loaded and the setting must have three
            // parts.
            String dateTimeString = (String) SendData.getBlackoutStart();
            List<String> parts = Arrays.asList(dateTimeString.split(":"));

            // no blackout start configured: leave the blackout times unset
            if (!dateTimeString.isEmpty() && !parts.isEmpty()) {
                blackoutStart = new DateTime(
                        dateTime.getYear(),
                        dateTime.getMonthOfYear(),
                        dateTime.getDayOfMonth(),
                        Integer.parseInt((String) parts.get(0)),
                        Integer.parseInt((String) parts.get(1)),
                        Integer.parseInt((String) parts.get(2)),
                        DateTimeZone.forID(SendData.defaultData.timezone)
                );

                // Moving back a day keeps the window start at or before the moment; for example, a
                // 22:00 start checked at 03:00 belongs to the previous evening.
                if (blackoutStart.isAfter(dateTime)) {
                    blackoutStart = blackoutStart.minusDays(1);
                }

                blackoutEnd = blackoutStart.plusMinutes(SendData.getBlackoutDuration());
            }
        }
    }

}
