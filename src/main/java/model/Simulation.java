/*
 * An immutable result of one simulation, apart from testId, which can be set after construction.
 * It holds the counts of right, wrong and blank answers, the score as a double, and the Date
 * exactly as passed in.
 */
package model;

import java.util.Date;

/** One finished simulation (table simulazioni): counts of right, wrong and blank answers and the score. */
public class Simulation {

    private final String concorsoId;
    /**
     * Not final, unlike the other fields, so setTestId can change it after the object is built.
     */
    private int testId;
    private final int ok;
    private final int err;
    private final int no;
    private final double punti;
    /**
     * The same Date object the caller passed; changing it outside also changes what getDate
     * returns.
     */
    private final Date date;

    public Simulation(String concorsoId, int testId, int ok, int err, int no, double punti, Date date) {
        this.concorsoId = concorsoId;
        this.testId = testId;
        this.ok = ok;
        this.err = err;
        this.no = no;
        this.punti = punti;
        this.date = date;
    }

    public int getTestId() {
        return testId;
    }

    public void setTestId(int testId) {
        this.testId = testId;
    }

    public String getConcorsoId() {
        return concorsoId;
    }

    public int getOk() {
        return ok;
    }

    public int getErr() {
        return err;
    }

    public int getNo() {
        return no;
    }

    public double getPunti() {
        return punti;
    }

    public Date getDate() {
        return date;
    }
}
