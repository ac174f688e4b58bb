/*
 * Parcelable holder for one question, passed between screens. Its Parcel constructor reads the ten
 * fields, arrays included, in the order writeToParcel writes them, so a change to one side must be
 * made on the other too.
 */
package com.miterix.quiz.struct;

import android.os.Parcel;
import android.os.Parcelable;

/** A question with its answers, the index of the right one, its image, explanation and subject. */
public class Domanda implements Parcelable {

    public String questionId;
    public String text;
    public String[] answers;
    // 0-based index of the right answer, -1 when unknown
    public int correctIndex;
    // the server's C value of each displayed slot, and the same values in the original order
    public int[] answerOrder;
    public int[] scoreValues;
    public String imageUrl;
    public String explanation;
    // subject name, and its code: the first three characters of the question id
    public String topic;
    public String topicCode;

    public Domanda(String id, String text, String[] answers, int correct, int[] answerOrder, int[] scoreValues,
                   String image, String explanation, String topic, String topicCode) {
        this.questionId = id;
        this.text = text;
        // The arrays are stored as given, not copied, so the caller and this object share them.
        this.answers = answers;
        this.correctIndex = correct;
        this.answerOrder = answerOrder;
        this.scoreValues = scoreValues;
        this.imageUrl = image;
        this.explanation = explanation;
        this.topic = topic;
        this.topicCode = topicCode;
    }

    protected Domanda(Parcel in) {
        // createStringArray and createIntArray rebuild what writeStringArray and writeIntArray
        // wrote, and a null array written comes back as null.
        this(in.readString(), in.readString(), in.createStringArray(), in.readInt(), in.createIntArray(),
                in.createIntArray(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(questionId);
        dest.writeString(text);
        dest.writeStringArray(answers);
        dest.writeInt(correctIndex);
        dest.writeIntArray(answerOrder);
        dest.writeIntArray(scoreValues);
        dest.writeString(imageUrl);
        dest.writeString(explanation);
        dest.writeString(topic);
        dest.writeString(topicCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel looks up this static CREATOR field by name to rebuild a Domanda from its parcel.
     */
    public static final Creator<Domanda> CREATOR = new Creator<Domanda>() {
        @Override
        public Domanda createFromParcel(Parcel in) {
            return new Domanda(in);
        }

        @Override
        public Domanda[] newArray(int size) {
            return new Domanda[size];
        }
    };
}
