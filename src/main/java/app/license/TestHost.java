/*
 * Per-position quiz state that the question fragment reads and writes (answer, selected index,
 * status), plus mode, finish state, report config and image display.
 */
package app.license;

import org.json.JSONObject;

public interface TestHost {

    void initAnswer(int position, int answer);

    boolean isFinished();

    int getMode();

    int getStatus(int idx);

    JSONObject getConfig();

    void showImage(String explanation, String imageUrl);

    void setSelectedIndex(int idx, int option);

    void setAnswerIndex(int idx, int option);

    int getAnswerIndex(int idx);

    int getSelectedIndex(int idx);

    void markAnswer(int position, int checked);

}
