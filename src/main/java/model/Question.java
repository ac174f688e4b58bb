/*
 * An immutable record of a saved question; only the id and the preview text have getters, while
 * tipo and materia are kept as given.
 */
package model;

/** A question saved in a folder: its id, a preview of its text, its subject code and name. */
public class Question {

    private final String id;
    private final String previewText;
    private final String tipo;
    private final String materia;

    public Question(String id, String previewText, String tipo, String materia) {
        this.id = id;
        this.previewText = previewText;
        this.tipo = tipo;
        this.materia = materia;
    }

    public String getId() {
        return id;
    }

    public String getPreviewText() {
        return previewText;
    }
}
