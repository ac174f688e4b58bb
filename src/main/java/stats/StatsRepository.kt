/*
 * Keeps per-question (stat_dom) and per-subject (stat_mat) quiz statistics in Firestore, and can
 * import the local SQLite tables of the same names. For each answer, recordAnswer reads the
 * question's stat_dom document and updateDomStat merges the new totals. applyOutcome then passes
 * old and new totals to applyAnswerStats, which turns them into grade-band deltas kept in pending.
 * flushPending merges those deltas into stat_mat documents once no recorded answer is still
 * running. getInstance hands out one lazily created instance, so callers that use it share pending
 * and pendingCount. The import path shows a multi-selection dialog, and StatsSyncCallback copies
 * the chosen competitions' rows in write batches before switching sync on.
 */
package stats

import android.app.ProgressDialog
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import app.db.QuizDatabaseHelper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.WriteBatch
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.miterix.quiz.account.SecurePrefs
import listener.SelectionListener
import mode.SelectionMode
import item.SpinnerItem
import dialog.SpinnerDialogFragment
import java.util.concurrent.atomic.AtomicInteger

/**
 * Handles synchronization of stats between local SQLite database and Firestore.
 */
class StatsRepository {

    // Firestore instance
    private val db: FirebaseFirestore = Firebase.firestore

    /**
     * Deltas not yet written to stat_mat, keyed by materia id; each value holds grade-band deltas
     * plus "num", "arr" and "newRisp". flushPending takes it and leaves an empty map, so answers
     * that complete during a flush gather for the next one.
     */
    private var pending: MutableMap<String, MutableMap<String, Any>> = mutableMapOf()
    /**
     * Number of recordAnswer calls whose async work is still running. recordAnswer raises it and
     * applyOutcome lowers it, and pending is flushed only when it drops to zero. Atomic, because
     * Test_NEW records answers from background threads while the listeners lower it on the main
     * thread.
     */
    private val pendingCount = AtomicInteger()

    /**
     * Checks if the user is logged in and has enabled synchronization.
     */
    fun isSyncEnabled(context: Context): Boolean =
        FirebaseAuth.getInstance().currentUser != null &&
                SecurePrefs.getPreferences(context)
                    .getBoolean("sync_enabled", false)

    /**
     * Import local stats to Firestore for user-selected competitions.
     * Shows a multi-selection dialog of the competitions with local stats, then uploads the selected ones.
     */
    fun showImportDialog(context: Context, fragmentManager: FragmentManager) {

        // Filled by StatsSyncCallback with the ids the user picks; it starts empty and is handed
        // to the callback by reference.
        val selected = mutableListOf<String>()
        val dbHelper = QuizDatabaseHelper(context)
        // The callback keeps this handle and runs its stat_dom and stat_mat queries on it after
        // the dialog returns.
        val dbHandler = dbHelper.writableDatabase

        // May be null when nobody is signed in; it is embedded as is in every imported document id
        // and in the user field.
        val userId = FirebaseAuth.getInstance().currentUser?.uid
        // One row per competition that has local per-question stats, joined to elenco for its
        // title and sorted by title for the dialog.
        val sql = "Select id_conc, e.titolo from stat_dom s join elenco e on s.id_conc = e.id group by id_conc order by titolo"
        var cursor =
            dbHandler.rawQuery(sql, null)

        // With nothing local to import, sync is switched on at once, just as after a successful
        // import.
        if (cursor.count <= 0) {
            cursor.close()
            Toast.makeText(context, "Nessuna statistica da importare", Toast.LENGTH_SHORT).show()
            SecurePrefs.getPreferences(context).edit()
                .putBoolean("sync_enabled", true).apply()
            return
        }

        val input = mutableListOf<SpinnerItem>()
        while (cursor.moveToNext()) {
            // Each item shows the title and carries the competition id, which onSelected reads
            // back from the chosen items.
            val item = SpinnerItem(cursor.getString(cursor.getColumnIndex("titolo")))
            item.id = cursor.getString(cursor.getColumnIndex("id_conc"))
            input.add(item)
        }
        // The callback receives this closed cursor but assigns a fresh query to its own field
        // before reading anything.
        cursor.close()

        val importFragment = SpinnerDialogFragment.newInstance(
            SelectionMode.MULTI_SELECTION,
            "Seleziona i concorsi da importare",
            input,
            StatsSyncCallback(context, cursor, dbHandler, this, selected, userId),
            0
        )

        // The dialog cannot be dismissed by back press or an outside touch.
        importFragment.isCancelable = false
        importFragment.show(fragmentManager, "SpinnerDialogFragmentMulti")
    }

    /**
     * Receives the dialog's selection and copies the matching local stat_dom and stat_mat rows to
     * Firestore. Each row is written with a plain set under a deterministic id, so any document
     * already stored under that id is replaced.
     */
    private class StatsSyncCallback(
        private val context: Context,
        private var cursor: Cursor,
        private val database: SQLiteDatabase,
        private val repository: StatsRepository,
        private val selected: MutableList<String>,
        private val userId: String?
    ) : SelectionListener {

        /**
         * Every row of both tables is read, and only rows whose id_conc is among the selected ids
         * are written. All batch commits are gathered so their outcome can be awaited together.
         */
        override fun onSelected(data: List<SpinnerItem>, i: Int) {
            // Indeterminate and not cancelable; onSyncComplete dismisses it when the commits
            // finish.
            val progress = ProgressDialog(context).apply {
                isIndeterminate = true
                setMessage("Sincronizzazione in corso...\n\nL'operazione potrebbe richiedere diversi minuti.\nSi prega di non chiudere l'app")
                setCancelable(false)
                show()
            }

            data.forEach { selected.add(it.id) }

            val tasks = mutableListOf<Task<Void>>()
            // counter tracks writes in the current batch so a batch never holds more than 499
            // sets.
            var counter = 0
            var batch: WriteBatch
            var id_conc: String?
            var id_mat: String?
            var id_dom: String?
            var ok: Int
            var risp: Int
            var sim: Int

            // Rows are filtered in Kotlin against selected, not in SQL.
            cursor = database.rawQuery("Select * from stat_dom", null)
            batch = repository.db.batch()
            while (cursor.moveToNext()) {
                id_conc = cursor.getString(cursor.getColumnIndex("id_conc"))
                if (selected.contains(id_conc)) {
                    counter++
                    id_mat = cursor.getString(cursor.getColumnIndex("id_mat"))
                    id_dom = cursor.getString(cursor.getColumnIndex("id_dom"))
                    ok = cursor.getInt(cursor.getColumnIndex("ok"))
                    risp = cursor.getInt(cursor.getColumnIndex("risp"))
                    sim = cursor.getInt(cursor.getColumnIndex("sim"))
                    // counter is raised before this check, so the first batch is committed holding
                    // 498 sets. After the reset, the row that triggered the commit goes into the
                    // new batch with counter at 0, so later batches commit at 499 sets.
                    if (counter >= 499) {
                        tasks.add(batch.commit())
                        batch = repository.db.batch()
                        counter = 0
                    }
                    // Same id scheme as recordAnswer and updateDomStat, so answers given after the
                    // import merge into these documents.
                    val docRef = repository.db.collection("stat_dom").document("${userId}_${id_conc}_${id_mat}_${id_dom}")
                    // Percentage of correct answers; for example, ok 3 and risp 4 give 75.0.
                    val voto = (ok * 1.0 / risp) * 100
                    // isEcc requires a grade of at least 99 and more than 4 answers: 5 of 5 gives
                    // true, 4 of 4 gives false. queryStatsByVote filters on isEcc and voto.
                    batch.set(
                        docRef,
                        hashMapOf(
                            "id_conc" to id_conc,
                            "id_mat" to id_mat,
                            "id_dom" to id_dom,
                            "ok" to ok,
                            "risp" to risp,
                            "sim" to sim,
                            "user" to userId,
                            "isEcc" to (voto >= 99 && risp > 4),
                            "voto" to voto
                        )
                    )
                }
            }
            // The last, possibly partial, batch is always committed.
            tasks.add(batch.commit())
            cursor.close()

            cursor = database.rawQuery("Select * from stat_mat", null)
            batch = repository.db.batch()
            counter = 0
            while (cursor.moveToNext()) {
                id_conc = cursor.getString(cursor.getColumnIndex("id_conc"))
                if (selected.contains(id_conc)) {
                    id_mat = cursor.getString(cursor.getColumnIndex("id_mat"))
                    val last: Int = cursor.getInt(cursor.getColumnIndex("last"))
                    val ecc: Int = cursor.getInt(cursor.getColumnIndex("ecc"))
                    val ott: Int = cursor.getInt(cursor.getColumnIndex("ott"))
                    val buo: Int = cursor.getInt(cursor.getColumnIndex("buo"))
                    val sufficiente: Int = cursor.getInt(cursor.getColumnIndex("suf"))
                    val medio: Int = cursor.getInt(cursor.getColumnIndex("med"))
                    val insufficiente: Int = cursor.getInt(cursor.getColumnIndex("ins"))
                    val nor: Int = cursor.getInt(cursor.getColumnIndex("nor"))

                    // Subjects whose six grade bands are all zero are skipped; last and nor are
                    // not considered in this test.
                    if (ecc == 0 && ott == 0 && buo == 0 && sufficiente == 0 && medio == 0 && insufficiente == 0) {
                        continue
                    }

                    // Only rows that will actually be written count toward the batch limit.
                    counter++

                    if (counter >= 499) {
                        tasks.add(batch.commit())
                        batch = repository.db.batch()
                        counter = 0
                    }
                    // Same id as the docName built by flushPending, so later flushes find and
                    // update this document.
                    val docRef =
                        repository.db.collection("stat_mat").document("${userId}_${id_conc}_${id_mat}")
                    // arr is uploaded empty, whereas flushMaterialStat fills a new document's arr
                    // with the unanswered question numbers.
                    batch.set(
                        docRef,
                        hashMapOf(
                            "id_conc" to id_conc,
                            "id_mat" to id_mat,
                            "last" to last,
                            "arr" to ArrayList<Int>(),
                            "user" to userId,
                            "ecc" to ecc,
                            "ott" to ott,
                            "buo" to buo,
                            "suf" to sufficiente,
                            "med" to medio,
                            "ins" to insufficiente,
                            "nor" to nor
                        )
                    )
                }
            }
            tasks.add(batch.commit())
            cursor.close()

            if (tasks.size > 0) {
                // whenAll fails if any commit fails; the listener runs in both cases and
                // onSyncComplete enables sync only when every commit succeeded.
                Tasks.whenAll(tasks)
                    .addOnCompleteListener { onSyncComplete(repository, progress, context, it) }
            } else {
                SecurePrefs.getPreferences(context).edit().putBoolean("sync_enabled", true).apply()
                Toast.makeText(context, "Sincronizzazione completata", Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * A single choice is forwarded as a one-element list.
         */
        override fun onSelected(data: SpinnerItem, i: Int) {
            onSelected(listOf(data), i)
        }

        /**
         * Runs once every import commit has completed, whether they succeeded or failed.
         */
        private fun onSyncComplete(
            repository: StatsRepository,
            progress: ProgressDialog,
            context: Context,
            task: Task<*>
        ) {
            // A failed commit leaves sync off and syncDone unset, so the import can be done again.
            if (!task.isSuccessful) {
                if (progress.isShowing) progress.dismiss()
                Toast.makeText(context, "Sincronizzazione non riuscita", Toast.LENGTH_SHORT).show()
                return
            }
            // Merges syncDone into the user's document without touching its other fields. This
            // write is not awaited, so the dialog closes and sync is enabled before it completes.
            val user = FirebaseAuth.getInstance().currentUser!!
            repository.getDb().collection("users").document(user.uid)
                .set(hashMapOf("syncDone" to true), SetOptions.merge())

            if (progress.isShowing) progress.dismiss()

            // isSyncEnabled reads this flag together with the signed-in check.
            SecurePrefs.getPreferences(context).edit().putBoolean("sync_enabled", true).apply()
            Toast.makeText(
                context,
                "Sincronizzazione completata",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * For each pending materia, reads the existing stat_mat document and then merges the deltas
     * into it. docName is "uid_concorso_materia".
     */
    fun flushPending(idc: String?, simulazione: Int?) {
        val userId = FirebaseAuth.getInstance().currentUser?.uid
        val flushing = pending
        pending = mutableMapOf()
        // One read per pending subject. Each read's listener writes its own document, so the
        // subjects are updated independently and in no fixed order.
        flushing.forEach { (idmat, statMat) ->
            val docName = "${userId}_${idc}_${idmat}"
            db.collection("stat_mat")
                .document(docName)
                .get()
                .addOnCompleteListener { task ->
                    flushMaterialStat(statMat, simulazione, this, docName, idc, idmat, userId, task)
                }
        }
    }

    /**
     * Records one answered question. It returns at once when nobody is signed in. Otherwise it
     * raises pendingCount and reads the question's stat_dom document, and updateDomStat continues
     * from the result of that read.
     */
    fun recordAnswer(
        concorso: String?,
        materia: String?,
        domanda: String?,
        esito: Int,
        risposte: Int,
        simulazione: Int,
        num: Int
    ) {
        if (FirebaseAuth.getInstance().currentUser == null) return

        // Raised before the read starts, so an applyAnswerStats call from another answer cannot
        // flush while this answer is still in flight.
        pendingCount.incrementAndGet()

        val user = FirebaseAuth.getInstance().currentUser!!
        val docRef = db.collection("stat_dom").document("${user.uid}_${concorso}_${materia}_$domanda")
        docRef.get().addOnCompleteListener { task ->
            updateDomStat(esito, risposte, concorso, materia, domanda, simulazione, this, num, task)
        }
    }

    /**
     * Exposes the Firestore instance; onSyncComplete writes the user document through it.
     */
    fun getDb() = db

    /**
     * Moves one question from the grade band of its old totals (ok/risp) to the band of its new
     * totals (newOk/newRisp), accumulating the changes in the subject's pending entry. It also
     * records questionNumber in arr, and flushes when no answer is still running.
     */
    fun applyAnswerStats(
        idc: String?,
        idm: String?,
        num: Int,
        ok: Int,
        risp: Int,
        newOk: Int,
        newRisp: Int,
        simulazione: Int,
        questionNumber: Int
    ) {
        // Equal counts mean no answer was added, for example risposte 0 on an existing document.
        // Nothing is recorded or flushed in that case.
        if (risp == newRisp)
            return

        // An existing pending entry is reused, so the deltas of several answers add up. num is
        // taken from the first answer seen for this subject since the last flush.
        val statMat =
            pending[idm] ?: hashMapOf<String, Any>(
                "ecc" to 0,
                "ott" to 0,
                "buo" to 0,
                "suf" to 0,
                "med" to 0,
                "ins" to 0,
                "num" to num,
                "last" to 0,
                "arr" to mutableListOf<Int>(),
                "newRisp" to 0
            )

        // Only used when risp > 0. updateDomStat passes -1 when the question had no document or
        // the read failed.
        val vecchio = (ok * 1.0 / risp) * 100

        val voto = (newOk * 1.0 / newRisp) * 100

        // diminuiamo il vecchio voto
        if (risp > 0) {
            // Bands: ecc is [99,101) with more than 4 answers; ott is [90,99), or [99,101) with 4
            // or fewer; buo is [70,90); suf [50,70); med [30,50); ins [0,30). For example, 10 of
            // 10 falls in ecc, 4 of 4 in ott, and 9 of 10 (90.0) in ott.
            if (vecchio >= 99 && vecchio < 101 && risp > 4) {
                statMat["ecc"] = statMat["ecc"] as Int - 1
            }

            if (
                (vecchio >= 99 && vecchio < 101 && risp <= 4) ||
                (vecchio < 99 && vecchio >= 90)
            ) {
                statMat["ott"] = statMat["ott"] as Int - 1
            }

            if (vecchio < 90 && vecchio >= 70) {
                statMat["buo"] = statMat["buo"] as Int - 1
            }

            if (vecchio < 70 && vecchio >= 50) {
                statMat["suf"] = statMat["suf"] as Int - 1
            }

            if (vecchio < 50 && vecchio >= 30) {
                statMat["med"] = statMat["med"] as Int - 1
            }

            if (vecchio < 30 && vecchio >= 0) {
                statMat["ins"] = statMat["ins"] as Int - 1
            }
        } else {
            // A question answered for the first time has no old band; instead newRisp drops by
            // one. Three new questions give -3, which flushMaterialStat adds to nor.
            statMat["newRisp"] = statMat["newRisp"] as Int - 1
        }

        // The new grade is placed with the same bands. For example, old 7 of 10 (70.0, buo) and
        // new 8 of 11 (about 72.7, buo) give buo -1 then +1, a net change of zero.
        if (voto >= 99 && voto < 101 && newRisp > 4) {
            statMat["ecc"] = statMat["ecc"] as Int + 1
        }

        if (
            (voto >= 99 && voto < 101 && newRisp <= 4) ||
            (voto < 99 && voto >= 90)
        ) {
            statMat["ott"] = statMat["ott"] as Int + 1
        }

        if (voto < 90 && voto >= 70) {
            statMat["buo"] = statMat["buo"] as Int + 1
        }

        if (voto < 70 && voto >= 50) {
            statMat["suf"] = statMat["suf"] as Int + 1
        }

        if (voto < 50 && voto >= 30) {
            statMat["med"] = statMat["med"] as Int + 1
        }

        if (voto < 30 && voto >= 0) {
            statMat["ins"] = statMat["ins"] as Int + 1
        }

        (statMat["arr"] as MutableList<Int>).add(questionNumber)

        // The idm!! throws if the subject id is null.
        pending[idm!!] = statMat

        // applyOutcome lowers pendingCount before calling here, so the last of several overlapping
        // answers triggers the flush. That call's idc and simulazione are used for every pending
        // subject.
        if (pendingCount.get() <= 0) {
            flushPending(idc, simulazione)
        }
    }

    /**
     * Requires a signed-in user. notifyLastFetched reduces the stat_mat document to one position
     * and passes it to callback.
     */
    fun fetchMaterialStat(cid: String, idmat: String, callback: (Int) -> Unit) {
        val user = FirebaseAuth.getInstance().currentUser!!
        db.collection("stat_mat")
            .document("${user.uid}_${cid}_${idmat}")
            .get()
            .addOnCompleteListener { task -> notifyLastFetched(callback, task) }
    }

    /**
     * All stat_dom documents of the signed-in user for one competition and subject; it throws if
     * nobody is signed in.
     */
    fun queryDomStats(cid: String, idmat: String): Task<QuerySnapshot> =
        db.collection("stat_dom")
            .whereEqualTo("id_conc", cid)
            .whereEqualTo("id_mat", idmat)
            .whereEqualTo("user", FirebaseAuth.getInstance().currentUser!!.uid)
            .get()

    /**
     * When nobody is signed in, callback is never called.
     */
    fun countDomStats(cid: String, idmat: String, callback: (Int) -> Unit) {
        if (FirebaseAuth.getInstance().currentUser == null) {
            return
        }
        queryDomStats(cid, idmat)
            .addOnCompleteListener { task -> notifyCount(callback, task) }
    }

    /**
     * Band v covers [votoMax[v+1], votoMax[v]), so v must be 0 to 5; 6 or more indexes past the
     * list. v 0 is ecc, [99,101) with isEcc true. v 2 is [70,90), and v 5 is [0,30).
     */
    fun queryStatsByVote(idc: String, idmat: String, v: Int): Task<QuerySnapshot> {
        val votoMax = listOf(101, 99, 90, 70, 50, 30, 0)
        return when (v) {
            0 -> db.collection("stat_dom")
                .whereEqualTo("user", FirebaseAuth.getInstance().currentUser!!.uid)
                .whereEqualTo("id_conc", idc)
                .whereEqualTo("id_mat", idmat)
                .whereLessThan("voto", votoMax[v])
                .whereGreaterThanOrEqualTo("voto", votoMax[v + 1])
                .whereEqualTo("isEcc", true)
                .orderBy("voto").orderBy("id_dom")
                .get()
            // v 1 widens the upper bound to votoMax[0] = 101, so ott is [90,101) with isEcc false.
            // This matches the ott rule in applyAnswerStats, which includes perfect scores with
            // few answers.
            1 -> db.collection("stat_dom")
                .whereEqualTo("user", FirebaseAuth.getInstance().currentUser!!.uid)
                .whereEqualTo("id_conc", idc)
                .whereEqualTo("id_mat", idmat)
                .whereLessThan("voto", votoMax[v - 1])
                .whereGreaterThanOrEqualTo("voto", votoMax[v + 1])
                .whereEqualTo("isEcc", false)
                .orderBy("voto").orderBy("id_dom")
                .get()
            else -> db.collection("stat_dom")
                .whereEqualTo("user", FirebaseAuth.getInstance().currentUser!!.uid)
                .whereEqualTo("id_conc", idc)
                .whereEqualTo("id_mat", idmat)
                .whereLessThan("voto", votoMax[v])
                .whereGreaterThanOrEqualTo("voto", votoMax[v + 1])
                .orderBy("voto").orderBy("id_dom")
                .get()
        }
    }

    /**
     * Finds the user's stat_dom documents for the subject. On completion, onMatStatsFetched
     * deletes them together with the stat_mat document. If the query fails, the failure listener
     * reports false.
     */
    fun deleteMaterialStats(cid: String?, idmat: String?, callback: (Boolean) -> Unit) {
        val user = FirebaseAuth.getInstance().currentUser!!
        db.collection("stat_dom")
            .whereEqualTo("user", user.uid)
            .whereEqualTo("id_conc", cid)
            .whereEqualTo("id_mat", idmat)
            .get()
            .addOnCompleteListener { task -> onMatStatsFetched(this, cid, idmat, callback, task) }
            .addOnFailureListener { notifyFailure(callback, it) }
    }

    companion object {
        private var instance: StatsRepository? = null

        /**
         * Lazily creates the instance on the first call and returns the same one afterwards.
         */
        fun getInstance(): StatsRepository {
            if (instance == null) instance = StatsRepository()
            return instance!!
        }

        /**
         * Merges one subject's accumulated deltas into its stat_mat document, or creates the
         * document if it does not exist.
         */
        private fun flushMaterialStat(
            value: MutableMap<String, Any>,
            simulazione: Int?,
            repository: StatsRepository,
            docName: String,
            idc: String?,
            idmat: String,
            userId: String?,
            task: Task<DocumentSnapshot>
        ) {
            // A failed read writes nothing: these deltas are dropped, as when the write fails.
            if (!task.isSuccessful) return
            // Band counts use server-side increments, so concurrent flushes add up rather than
            // overwrite each other. arrayRemove takes the answered question numbers out of arr,
            // which holds the unanswered ones.
            if (task.result.exists()) {
                val map = hashMapOf<String, Any>(
                    "arr" to FieldValue.arrayRemove(*(value["arr"] as MutableList<Int>).toTypedArray()),
                    "ecc" to FieldValue.increment(value["ecc"] as Int * 1L),
                    "ott" to FieldValue.increment(value["ott"] as Int * 1L),
                    "buo" to FieldValue.increment(value["buo"] as Int * 1L),
                    "suf" to FieldValue.increment(value["suf"] as Int * 1L),
                    "med" to FieldValue.increment(value["med"] as Int * 1L),
                    "ins" to FieldValue.increment(value["ins"] as Int * 1L)
                )
                // A negative stored "nor" (imported: minus the answered count) is replaced with
                // that value plus num, plus this flush's newRisp, instead of being incremented.
                if (task.result.getLong("nor")!! < 0) {
                    map["nor"] = task.result.getLong("nor")!! + value["num"] as Int + value["newRisp"] as Int
                } else {
                    map["nor"] = FieldValue.increment(value["newRisp"] as Int * 1L)
                }
                // num is written only when the stored document lacks it.
                if (task.result.getLong("num") == null)
                    map["num"] = value["num"] as Int * 1L

                // For simulazione 0, last becomes the first question number recorded in this
                // flush.
                if (simulazione != null && simulazione == 0)
                    map["last"] = (value["arr"] as ArrayList<Int>).first()

                repository.db.collection("stat_mat")
                    .document(docName)
                    .set(map, SetOptions.merge())
            } else {
                // A new document's arr starts as 1..num minus the answered numbers, and nor is num
                // plus newRisp. For example, num 5 with answers [2,4] and newRisp -2 gives arr
                // [1,3,5] and nor 3.
                val nor = value["num"] as Int
                val arrUns = (1..nor).toMutableList()
                arrUns.removeAll(value["arr"] as ArrayList<Int>)
                val newMap = hashMapOf<String, Any?>(
                    "id_conc" to idc,
                    "id_mat" to idmat,
                    "num" to value["num"],
                    "last" to if (simulazione != null && simulazione == 0) (value["arr"] as ArrayList<Int>).first() else 0,
                    "arr" to arrUns,
                    "user" to userId,
                    "ecc" to value["ecc"],
                    "ott" to value["ott"],
                    "buo" to value["buo"],
                    "suf" to value["suf"],
                    "med" to value["med"],
                    "ins" to value["ins"],
                    "nor" to (nor + value["newRisp"] as Int)
                )
                repository.db.collection("stat_mat")
                    .document(docName)
                    .set(newMap, SetOptions.merge())
            }
        }

        /**
         * Computes the question's new totals from the stored document plus this answer, and merges
         * the stat_dom document. It then hands the old and new totals to applyOutcome.
         */
        private fun updateDomStat(
            esito: Int,
            risposte: Int,
            concorso: String?,
            materia: String?,
            domanda: String?,
            simulazione: Int,
            repository: StatsRepository,
            num: Int,
            task: Task<DocumentSnapshot>
        ) {
            var newOk = esito
            var newRisposte = risposte
            var voto: Double
            var isEccellente = false
            // -1 marks "no previous totals"; applyAnswerStats treats any risp <= 0 as a first
            // answer.
            var oldOk = -1
            var oldRisposte = -1

            // Grade for a question with no stored totals; for example, esito 1 and risposte 1 give
            // 100.0.
            voto = (esito * 1.0 / risposte) * 100

            // A failed read is treated like a missing document: the increments are still written,
            // but the old totals stay -1.
            if (task.isSuccessful) {
                if (task.result.exists()) {
                    oldOk = (task.result.getLong("ok") ?: 0).toInt()
                    newOk = oldOk + esito
                    oldRisposte = (task.result.getLong("risp") ?: 0).toInt()
                    newRisposte = oldRisposte + risposte
                    voto = (newOk * 1.0 / newRisposte) * 100
                    // Counts previous answers, so 4 earlier answers plus this one already qualify.
                    // A new document always gets false.
                    isEccellente = voto >= 99 && oldRisposte >= 4
                }
            }

            // ok, risp and sim are sent as increments added on the server, while voto and isEcc
            // are overwritten with the values computed from the read.
            val map = hashMapOf<String, Any?>(
                "id_conc" to concorso,
                "id_mat" to materia,
                "id_dom" to domanda,
                "ok" to FieldValue.increment(esito.toLong()),
                "risp" to FieldValue.increment(risposte.toLong()),
                "sim" to FieldValue.increment(simulazione.toLong()),
                "user" to FirebaseAuth.getInstance().currentUser!!.uid,
                "isEcc" to isEccellente,
                "voto" to voto
            )

            val user = FirebaseAuth.getInstance().currentUser!!

            // applyOutcome runs when the write completes, whether it succeeded or failed, so
            // pendingCount is always lowered.
            repository.db.collection("stat_dom").document("${user.uid}_${concorso}_${materia}_$domanda")
                .set(map, SetOptions.merge())
                .addOnCompleteListener { t ->
                    applyOutcome(
                        repository,
                        concorso,
                        materia,
                        num,
                        oldOk,
                        oldRisposte,
                        newOk,
                        newRisposte,
                        simulazione,
                        domanda,
                        t
                    )
                }
        }

        /**
         * Lowers pendingCount before applyAnswerStats, so the call that brings it to zero flushes
         * pending. The question number is domanda without its first three characters; what remains
         * must parse as an Int, or toInt throws.
         */
        private fun applyOutcome(
            repository: StatsRepository,
            concorso: String?,
            materia: String?,
            num: Int,
            ok: Int,
            risp: Int,
            newOk: Int,
            newRisp: Int,
            simulazione: Int,
            domanda: String?,
            t: Task<Void>
        ) {
            repository.pendingCount.decrementAndGet()
            repository.applyAnswerStats(
                concorso,
                materia,
                num,
                ok,
                risp,
                newOk,
                newRisp,
                simulazione,
                domanda!!.substring(3).toInt()
            )
        }

        /**
         * Deletes the fetched stat_dom documents in batches and deletes the subject's stat_mat
         * document, then reports the combined outcome to callback.
         */
        private fun onMatStatsFetched(
            repository: StatsRepository,
            concorso: String?,
            materia: String?,
            callback: (Boolean) -> Unit,
            t: Task<QuerySnapshot>
        ) {
            // A failed query is left to the failure listener in deleteMaterialStats, so the
            // callback gets false once.
            if (t.isSuccessful) {
                // Chunks of 499 keep each batch under the Firestore limit; for example, 1000
                // documents give batches of 499, 499 and 2.
                val chunks = t.result.documents.chunked(499)
                val tasks = chunks.map { chunk ->
                    val batch = repository.db.batch()
                    chunk.forEach { doc -> batch.delete(doc.reference) }
                    batch.commit()
                }.toMutableList<Task<*>>()
                // Deleted alongside the question documents, so the subject's summary goes too.
                tasks.add(
                    repository.db.collection("stat_mat").document("${FirebaseAuth.getInstance().currentUser!!.uid}_${concorso}_${materia}").delete()
                )
                // whenAll completes once every delete has, and fails if any of them failed.
                Tasks.whenAll(tasks)
                    .addOnCompleteListener { task ->
                        notifySuccess(callback, task)
                    }
            }
        }

        /**
         * Passes true only when every delete in the combined task succeeded.
         */
        private fun notifySuccess(cb: (Boolean) -> Unit, t: Task<*>) {
            cb(t.isSuccessful)
        }

        /**
         * The exception itself is not passed on; callers only see false.
         */
        private fun notifyFailure(cb: (Boolean) -> Unit, ex: Exception) {
            cb(false)
        }

        /**
         * Reports the first entry of arr, the first unanswered question number. It falls back to
         * last when arr is empty and to 0 when the document is missing or the read failed. For
         * example, arr [3,5,8] gives 3, and an empty arr with last 12 gives 12.
         */
        private fun notifyLastFetched(
            cb: (Int) -> Unit,
            t: Task<DocumentSnapshot>
        ) {
            if (t.isSuccessful && t.result.exists()) {
                val last = t.result["last"] as Long
                val listaAnsw = t.result["arr"] as ArrayList<Number>
                val lst = if (listaAnsw.size > 0) listaAnsw[0].toInt() else last.toInt()
                cb(lst)
            } else {
                cb(0)
            }
        }

        private fun notifyCount(callback: (Int) -> Unit, task: Task<QuerySnapshot>) {
            // A failed query counts 0, as fetchMaterialStat passes 0 when its read fails.
            callback(if (task.isSuccessful) task.result.size() else 0)
        }
    }
}
