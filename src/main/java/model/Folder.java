/*
 * A folder record tied to a contest by concorsoId. The id is the only field that can change, so a
 * folder made with -1 can take the id it gets once it is stored.
 */
package model;

/** A user folder of questions for one contest (table cartelle). An id of -1 marks a new folder. */
public class Folder {

    private int id;
    private final String concorsoId;
    private final String name;
    private final boolean excludedFromSim;

    public Folder(int id, String concorsoId, String name, boolean excludedFromSim) {
        this.id = id;
        this.concorsoId = concorsoId;
        this.name = name;
        this.excludedFromSim = excludedFromSim;
    }

    /**
     * Delegates with id -1, the value that marks a folder not yet stored.
     */
    public Folder(String concorsoId, String name, boolean excludedFromSim) {
        this(-1, concorsoId, name, excludedFromSim);
    }

    public int getId() {
        return id;
    }

    /**
     * The only setter: name, contest and the exclusion flag are fixed once built.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getConcorsoId() {
        return concorsoId;
    }

    public String getName() {
        return name;
    }

    public boolean isExcludedFromSim() {
        return excludedFromSim;
    }
}
