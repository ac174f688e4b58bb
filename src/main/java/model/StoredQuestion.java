/*
 * An immutable record of one question in a finished simulation. It ties a Domanda to the answer
 * given, its place in the test, and the simulation through testId and concorsoId.
 */
package model;

import com.miterix.quiz.struct.Domanda;

/** A question of a finished simulation (table stored), with the answer given and its position. */
public class StoredQuestion {

    private final Domanda question;
    /**
     * Stored exactly as given; this class puts no range on it.
     */
    private final int answer;
    private final int position;
    private final int testId;
    private final String concorsoId;

    public StoredQuestion(Domanda question, int answer, int position, int testId, String concorsoId) {
        this.question = question;
        this.answer = answer;
        this.position = position;
        this.testId = testId;
        this.concorsoId = concorsoId;
    }

    public Domanda getQuestion() {
        return question;
    }

    public int getAnswer() {
        return answer;
    }

    public int getPosition() {
        return position;
    }

    public int getTestId() {
        return testId;
    }

    public String getConcorsoId() {
        return concorsoId;
    }
}
