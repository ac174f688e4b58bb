/*
 * Data holder for one contest that can travel in an Intent or Bundle as a Parcelable. The Parcel
 * constructor reads the fields back through the main constructor in exactly the order
 * writeToParcel writes them. Adding, removing or reordering a field therefore means changing both
 * lists together. Fields are public and can be changed by any holder.
 */
package com.miterix.quiz.struct;

import android.os.Parcel;
import android.os.Parcelable;

/** A contest as stored in the catalogue (table elenco). */
public class Concorso implements Parcelable {

    public String idConcorso;
    public String cleanTitle;
    public String info;
    // questions in a simulation
    public int questionCount;
    // questions per optional subject
    public int questionsPerOptional;
    public int durationMinutes;
    // points for a right, a wrong and a blank answer
    public Double pointsCorrect;
    public double pointsWrong;
    public double pointsBlank;
    // has_esatte: 0 means the contest has no official answers
    public int hasEsatte;
    public int versione;
    // number of options of each question
    public int alternative;
    public String parentId;
    public String parent;
    public int sort;
    // download: 1 when the contest's database is on the device
    public int maxAge;
    public int versioneDB;
    public int versioneDBnext;

    public Concorso(String id, String titolo, String info, int num, int numopt, int tempo, double puntiok,
                    double puntierr, double puntino, int has_esatte, int versione, int alternative,
                    String parentid, String parent, int sort, int download, int versioneDB, int versioneDBnext) {
        this.idConcorso = id;
        this.cleanTitle = titolo;
        this.info = info;
        this.questionCount = num;
        this.questionsPerOptional = numopt;
        this.durationMinutes = tempo;
        this.pointsCorrect = puntiok;
        this.pointsWrong = puntierr;
        this.pointsBlank = puntino;
        this.hasEsatte = has_esatte;
        this.versione = versione;
        this.alternative = alternative;
        this.parentId = parentid;
        this.parent = parent;
        this.sort = sort;
        // The download argument is kept in maxAge, and writeToParcel writes maxAge in that slot.
        this.maxAge = download;
        this.versioneDB = versioneDB;
        this.versioneDBnext = versioneDBnext;
    }

    protected Concorso(Parcel in) {
        // Reads three strings, three ints, three doubles, three ints, two strings and four ints.
        // This matches the sequence in writeToParcel field for field.
        this(in.readString(), in.readString(), in.readString(), in.readInt(), in.readInt(), in.readInt(),
                in.readDouble(), in.readDouble(), in.readDouble(), in.readInt(), in.readInt(), in.readInt(),
                in.readString(), in.readString(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(idConcorso);
        dest.writeString(cleanTitle);
        dest.writeString(info);
        dest.writeInt(questionCount);
        dest.writeInt(questionsPerOptional);
        dest.writeInt(durationMinutes);
        dest.writeDouble(pointsCorrect);
        dest.writeDouble(pointsWrong);
        dest.writeDouble(pointsBlank);
        dest.writeInt(hasEsatte);
        dest.writeInt(versione);
        dest.writeInt(alternative);
        dest.writeString(parentId);
        dest.writeString(parent);
        dest.writeInt(sort);
        dest.writeInt(maxAge);
        dest.writeInt(versioneDB);
        dest.writeInt(versioneDBnext);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * Parcel looks up this static CREATOR field by name to rebuild a Concorso; without it,
     * unparcelling fails.
     */
    public static final Creator<Concorso> CREATOR = new Creator<Concorso>() {
        @Override
        public Concorso createFromParcel(Parcel in) {
            return new Concorso(in);
        }

        @Override
        public Concorso[] newArray(int size) {
            // Used when Parcel reads an array of contests.
            return new Concorso[size];
        }
    };
}
