package net.dorrilin.common.model;

/**
 * The fields shared by the followable sources (calendars, feeds, links and media sources).
 */
public interface BasicInfo {
    /**
     * Every source is identified by id and name, with its organization.
     */
    int getId();

    String getName();

    Organization getOrganization();
}
