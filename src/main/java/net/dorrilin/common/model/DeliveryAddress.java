/*
 * Models one contact point of an account (phone, SMS number, email or postal address), stored as
 * an OrmLite row with a foreign key to Account. fromJSON fills it from an API object and uses the
 * type to choose which value fields to read; toJSON writes them back under matching keys. Labels
 * are kept as a JSON array string and parsed lazily into cachedLabels, and setLabels keeps the
 * string and the list in step.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName="DeliveryAddress")
public class DeliveryAddress implements Serializable {
    /**
     * Primary key in column _id. It is taken from the API's id rather than generated.
     */
    @DatabaseField(id = true, columnName="_id")
    private Long id;

    @DatabaseField
    private Boolean enabled;
    @DatabaseField
    private Boolean enableAllowed;
    @DatabaseField
    private Boolean removeAllowed;
    @DatabaseField
    private String labels;
    /**
     * Stored as column accountID. Because of canBeNull=false, every saved row needs an account.
     */
    @DatabaseField(columnName="accountID", canBeNull=false, foreign=true)
    private Account account;
    /**
     * Stored by enum constant name, e.g. EMAIL, not by apiType.
     */
    @DatabaseField(dataType= DataType.ENUM_STRING)
    private Type type;
    /**
     * For ADDRESS, value and value2 hold the two address lines; PHONE, SMS and EMAIL use only
     * value.
     */
    @DatabaseField
    private String value, value2, city, state, postal, latitude, longitude, fullAddress;
    @DatabaseField
    private String location;
    /**
     * Sort position set through setOrder. fromJSON leaves it as it was.
     */
    @DatabaseField
    private int order;

    /**
     * Not a database column. Holds the parsed labels and stays null until getLabels first runs.
     */
    private List<String> cachedLabels;

    public DeliveryAddress() { }
    /**
     * Defaults for an address made locally: empty location and all three flags true. The id stays
     * null until set.
     */
    public DeliveryAddress(Account account, Type type) {
        this.account = account;
        this.type = type;
        this.location = "";
        this.removeAllowed = true;
        this.enableAllowed = true;
        this.enabled = true;
    }
    public DeliveryAddress(JSONObject jContactInfo, Account account) {
        fromJSON(jContactInfo, account);
    }

    @Override
    public String toString() {
        return String.format("<DeliveryAddress:%s>", id);
    }

    /**
     * Static factory with the same effect as the JSON constructor.
     */
    public static DeliveryAddress fromJson(JSONObject jo, Account account) {
        return new DeliveryAddress(jo, account);
    }

    /**
     * Replaces the fields from an API object, reading missing keys as 0, "" or false. The value
     * fields are set only for a recognized addressType, so an unknown type leaves type null and
     * the value fields as they were.
     */
    public void fromJSON(JSONObject jContactInfo, Account account)
    {
        this.account = account;
        id = jContactInfo.optLong("id");
        location = jContactInfo.optString("location");

        enabled = jContactInfo.optBoolean("enable");
        JSONObject permissions = jContactInfo.optJSONObject("permissions");
        enableAllowed = permissions.optBoolean("enable");
        removeAllowed = permissions.optBoolean("remove");

        // Matches the API's string exactly, e.g. "SMSPhoneNumber" gives SMS.
        type = Type.fromApiType(jContactInfo.optString("addressType"));

        if (type != null) {
            switch (type) {
                case ADDRESS:
                    value = jContactInfo.optString("addressLine1");
                    value2 = jContactInfo.optString("addressLine2");
                    city = jContactInfo.optString("city");
                    state = jContactInfo.optString("state");
                    postal = jContactInfo.optString("postCode");
                    // fullAddress feeds getSingleLineAddress; toJSON does not write it back.
                    fullAddress = jContactInfo.optString("address");
                    latitude = jContactInfo.optString("latitude");
                    longitude = jContactInfo.optString("longtitude");
                    break;
                case PHONE:
                case SMS:
                    value = jContactInfo.optString("phoneNumber");
                    break;
                case EMAIL:
                    value = jContactInfo.optString("emailAddress");
                    break;
            }
        }

        // Stores the raw labels text, or "[]" when the key is absent.
        if (jContactInfo.has("labels"))
            labels = jContactInfo.optString("labels");
        else
            labels = "[]";
    }

    /**
     * Needs a non-null type, since a switch on a null enum throws NullPointerException.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jAddress = new JSONObject();
        jAddress.put("id", id);
        jAddress.put("enable", enabled);
        JSONObject permissions = new JSONObject();
        permissions.put("enable", enableAllowed);
        permissions.put("remove", removeAllowed);
        jAddress.put("permissions", permissions);
        // Chosen per type so the main value goes under the same key fromJSON read it from; for
        // example, EMAIL puts value under emailAddress.
        String valueKey = null;
        switch (type) {
            case ADDRESS:
                valueKey = "addressLine1";
                jAddress.put("addressLine2", value2);
                jAddress.put("city", city);
                jAddress.put("state", state);
                jAddress.put("postCode", postal);
                jAddress.put("latitude", latitude);
                jAddress.put("longitude", longitude);
                break;
            case PHONE:
            case SMS:
                valueKey = "phoneNumber";
                break;
            case EMAIL:
                valueKey = "emailAddress";
                break;
        }

        // Labels are sent as a real JSON array built from getLabels, not as the stored string.
        JSONArray labelsArray = new JSONArray();
        List<String> labels = getLabels();
        if (labels != null) {
            for (String label : labels)
                labelsArray.put(label);
        }
        jAddress.put("labels", labelsArray);

        jAddress.put(valueKey, value);
        return jAddress;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Account getAccount() {
        return account;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean isRemoveAllowed() {
        return removeAllowed;
    }

    public enum Type
    {
        PHONE("PhoneNumber"), SMS("SMSPhoneNumber"), EMAIL("EmailAddress"), ADDRESS("Address");

		/**
		 * The values() array is taken once, so lookups do not allocate a new array on each call.
		 */
		private final static Type[] cachedValues = values();
		public final String apiType;
		Type(String apiType) { this.apiType = apiType; }

        /**
         * Matches the constant name case-insensitively by upper-casing the input, e.g. "sms" gives
         * SMS. Returns null when nothing matches; name must be non-null.
         */
        public static Type fromName(String name)
        {
			String upper = name.toUpperCase();
			for (Type type : cachedValues) {
				if (type.name().equals(upper)) {
					return type;
				}
			}
			return null;
        }

        /**
         * Matches the API string exactly; null or unknown input gives null.
         */
        public static Type fromApiType(String apiType)
        {
            for (Type type : cachedValues) {
                if (type.apiType.equals(apiType)) {
                    return type;
                }
			}
            return null;
        }

		/**
		 * Returns a localized name from the app's string resources, in title case or lower case.
		 * SMS uses the same resource either way.
		 */
		public String toString(boolean titleCase) {
			String string = "";
			switch (this) {
				case ADDRESS:
					string = PLApplication.getContext().getString(titleCase ? R.string.Address : R.string.address);
					break;
				case EMAIL:
					string = PLApplication.getContext().getString(titleCase ? R.string.Email : R.string.email);
					break;
				case PHONE:
					string = PLApplication.getContext().getString(titleCase ? R.string.Phone : R.string.phone);
					break;
				case SMS:
					string = PLApplication.getContext().getString(titleCase ? R.string.TextSMS : R.string.TextSMS);
					break;
			}
			return string;
		}
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getPostal() {
        return postal;
    }

    public void setPostal(String postal) {
        this.postal = postal;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getValue2() {
        return value2;
    }

    public void setValue2(String value2) {
        this.value2 = value2;
    }

    /**
     * Returns the API's full address text with each line break turned into ", ", or null if none
     * was read.
     */
    public String getSingleLineAddress() {
        return fullAddress != null ? fullAddress.replace("\n", ", ") : null;
    }

    /**
     * Builds the address from its parts, skipping any that are missing. For example, value "1 Main
     * St", city "Springfield", state "IL" and postal "62701" give "1 Main St\nSpringfield, IL
     * 62701". A part goes on a new line only when it has no earlier part on its own line to join.
     */
    public String getFullAddress() {
        String addString = "";
        if (PLUtil.validateString(value))
            addString += value;
        if (PLUtil.validateString(value2)) {
            addString += (addString.length() != 0 ? "\n" : "") + value2;
        }
        if (PLUtil.validateString(city))
            addString += (addString.length() != 0 ? "\n" : "") + city;
        if (PLUtil.validateString(state)) {
            if (PLUtil.validateString(city))
                addString += ", " + state;
            else
                addString += (addString.length() != 0 ? "\n" : "") + state;
        }
        if (PLUtil.validateString(postal)) {
            if (PLUtil.validateString(state))
                addString += " " + postal;
            else if (PLUtil.validateString(city))
                addString += ", " + postal;
            else
                addString += (addString.length() != 0 ? "\n" : "") + postal;
        }
        return addString;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Parses the stored string once. A null string counts as empty, and malformed JSON yields an
     * empty list instead of an exception.
     */
    public List<String> getLabels() {
        if (cachedLabels == null) {
            try {
                cachedLabels = PLUtil.stringListFromJSONArray(new JSONArray(labels != null ? labels : "[]"));
            } catch (JSONException e) {
                cachedLabels = new ArrayList<String>();
            }
        }
        return cachedLabels;
    }

    /**
     * Updates both the stored JSON string and the cached list, so getLabels and the saved column
     * agree.
     */
    public void setLabels(List<String> labels) {
        JSONArray arr = new JSONArray();
        for (String label : labels)
            arr.put(label);
        this.labels = arr.toString();
        cachedLabels = PLUtil.newArrayList(labels);
    }

    public boolean hasLabel(String label) {
        return getLabels().contains(label);
    }

    /**
     * Returns true as soon as one of the given labels is present; an empty list gives false.
     */
    public boolean hasAnyLabel(List<String> labels) {
        for (String label : labels)
            if (hasLabel(label)) return true;
        return false;
    }

    /**
     * Equality depends only on id, and only objects of exactly this class can match. This object's
     * id must be non-null.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != DeliveryAddress.class) return false;
        return id.equals(((DeliveryAddress)o).getId());
    }
}
