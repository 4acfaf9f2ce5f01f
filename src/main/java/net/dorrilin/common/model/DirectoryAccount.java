/*
 * ORMLite entity for the DirectoryAccount table, holding only an Integer id that is the table's
 * primary key in the _id column.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An account listed in a directory.
 */
@DatabaseTable(tableName = "DirectoryAccount")
public class DirectoryAccount {

    @DatabaseField(id = true, columnName = "_id")
    private Integer id;

    public DirectoryAccount() {}

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
