/*
 * An immutable row for a list of contests, built from three strings. The contest id serves both as
 * the messaging topic and as the name of the downloaded database file.
 */
package model;

/**
 * One row of the favourites or downloads list: the contest id, its title and the names of the
 * groups it belongs to, joined by " - ".
 */
public class ConcorsoSummary {

    /**
     * A single id, exposed by both getTopic and getDbName, so changing it changes both.
     */
    private final String id;
    private final String title;
    private final String parents;

    public ConcorsoSummary(String id, String title, String parents) {
        this.id = id;
        this.title = title;
        this.parents = parents;
    }

    public String getName() {
        return title;
    }

    public String getParentName() {
        return parents;
    }

    // The messaging topic and the click tag are the contest id.
    public String getTopic() {
        return id;
    }

    // A downloaded contest's database file is named after the contest id.
    public String getDbName() {
        return id;
    }
}
