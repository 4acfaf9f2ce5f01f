/*
 * ORMLite entity for one alert trigger, keyed by its type string, holding its two descriptions, an
 * on/off state and a threshold kept as text.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "AlertTrigger")
public class AlertTrigger {
    @DatabaseField(id = true, columnName="_id")
    private String type;

    @DatabaseField
    private String shortDescription;

    @DatabaseField
    private String longDescription;

    /**
     * Boxed Boolean, so this field can hold null as well as true or false.
     */
    @DatabaseField
    private Boolean enabled;

    @DatabaseField
    private String threshold;

    /**
     * No-argument constructor that ORMLite uses when it builds objects from table rows.
     */
    public AlertTrigger(){

    }

    public AlertTrigger(String type, String shortDescription, String longDescription, Boolean enabled, String threshold) {
        this.type = type;
        this.shortDescription = shortDescription;
        this.longDescription = longDescription;
        this.enabled = enabled;
        this.threshold = threshold;
    }

    @Override
    public String toString() {
        return String.format("<AlertTrigger:%s>", type);
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getThreshold() {
        return threshold;
    }

    public String getType() {
        return type;
    }

    /**
     * The threshold is the only field that a setter can change after construction.
     */
    public void setThreshold(String threshold) {
        this.threshold = threshold;
    }
}
