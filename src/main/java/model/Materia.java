/*
 * A plain record with public, mutable fields for one subject. There are three chained
 * constructors: the shortest sets only id and name, the next adds the subject's counts and order,
 * and the longest adds the score-band statistics. Fields that a shorter constructor leaves out
 * stay 0.
 */
package model;

/**
 * A subject of a contest (tables materie and tmp_materie) and, when read from stat_mat, its
 * statistics: the number of questions in each score band.
 */
public class Materia {

    public String id;
    public String name;
    public int numDomande;
    // questions of this subject in a simulation
    public int test;
    /**
     * The two int fields just below are copied straight from the constructor and are read nowhere
     * in this class.
     */
    public int optional;
    public int numCollegate;
    public int sort;

    public int last;
    public int attemptedCount;
    public int excellent;
    public int optimal;
    public int good;
    public int sufficient;
    public int mediocre;
    public int insufficient;
    public int negativeTotal;

    public Materia(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public Materia(String id, String name, int numDomande, int test, int optional, int numCollegate, int sort) {
        this(id, name);
        this.numDomande = numDomande;
        this.test = test;
        this.optional = optional;
        this.numCollegate = numCollegate;
        this.sort = sort;
    }

    /**
     * The last nine arguments go in order into last, attemptedCount, excellent, optimal, good,
     * sufficient, mediocre, insufficient and negativeTotal.
     */
    public Materia(String id, String name, int numDomande, int test, int optional, int numCollegate, int sort,
                   int last, int risp, int ecc, int ott, int buo, int suf, int med, int ins, int nor) {
        this(id, name, numDomande, test, optional, numCollegate, sort);
        this.last = last;
        this.attemptedCount = risp;
        this.excellent = ecc;
        this.optimal = ott;
        this.good = buo;
        this.sufficient = suf;
        this.mediocre = med;
        this.insufficient = ins;
        this.negativeTotal = nor;
    }
}
