/*
 * Mutable data for one drawer row, read and reset by QuestionNavAdapter.
 */
package quiz;

/**
 * One row of the question drawer: a section (subject) of the test, or the totals row. lastIndex
 * is cumulative and exclusive: the section holds the pages lastIndex - count to lastIndex - 1.
 */
public class QuestionStatsItem {

    public String title;
    public int count;
    public int correct;
    public int wrong;
    public int blank;
    /**
     * Worked example: sections of 10 and 15 questions have lastIndex 10 and 25, so the second
     * holds pages 10 to 24.
     */
    public int lastIndex;
    // icon of the last scored answer, 0 for none
    public int iconRes;
    // weighted score, shown when the drawer shows scores
    public double score;

    public QuestionStatsItem(String title, int count, int correct, int wrong, int blank, int lastIndex) {
        this.title = title;
        this.count = count;
        this.correct = correct;
        this.wrong = wrong;
        this.blank = blank;
        this.lastIndex = lastIndex;
    }
}
