/*
 * Static access to the favourite contests, backed by one QuizDao that is held in a static field.
 * The constructor must run before any static method, since each of them calls the database without
 * a null check. A later construction opens a new QuizDao and replaces the one held.
 */
package quiz;

import android.content.Context;

import java.util.List;

import app.db.QuizDao;

/**
 * Favourite contests (table preferiti) for the home screen's lists and stars. The constructor
 * opens the database that the static calls then use.
 */
public class FavoritesQuery {

  /**
   * Shared by all static calls; it is null until the first constructor call.
   */
  private static QuizDao database;

  public FavoritesQuery(Context context) {
    database = new QuizDao(context);
    database.open();
  }

  // ConcorsoSummary rows, ordered by title
  public static List getFavorites() {
    return database.getPreferiti();
  }

  public static boolean isFavorite(String idConcorso) {
    // A contest counts as a favourite when the lookup returns any non-null row.
    return database.getPreferito(idConcorso) != null;
  }

  // the row id, > 0 when stored
  public static long addFavorite(String idConcorso) {
    return database.addPreferito(idConcorso);
  }

  // how many were removed
  public static long removeFavorite(String idConcorso) {
    return database.deletePreferito(idConcorso);
  }
}
