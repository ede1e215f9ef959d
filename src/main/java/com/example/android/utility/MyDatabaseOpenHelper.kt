/*
 * Wraps one app-wide SQLite database through Anko's ManagedSQLiteOpenHelper: it builds a schema of
 * users, farms, fields, cultures, tasks, questions and answers, and offers typed reads and writes
 * over it. Callers get the single helper from getInstance and then call its methods. Each method
 * opens readableDatabase or writableDatabase itself, so no connection is passed between calls.
 * Reads use Anko select builders with classParser or rowParser, so the order of selected columns
 * must match the target constructor. Writes change task state, move given answers to another task
 * id, clear cached picture answers and bulk insert rows built by reflection.
 */
package com.example.android.utility

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log

import com.example.android.model.Answer
import com.example.android.model.GivenAnswer
import com.example.android.model.Question
import com.example.android.model.QuestionAnsweredExtended
import com.example.android.model.QuestionExtended
import com.example.android.model.TaskOnField
import com.example.android.model.TaskOnFieldExtended

import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.RowParser
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.SelectQueryBuilder
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.UNIQUE
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.dropTable
import org.jetbrains.anko.db.intParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.rowParser
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.stringParser
import org.jetbrains.anko.db.update

/**
 * The constructor is private, so instances come from getInstance. The schema version passed to the
 * base class is 1; raising it makes SQLite call onUpgrade.
 */
class MyDatabaseOpenHelper private constructor(ctx: Context) : 
    ManagedSQLiteOpenHelper(ctx, MyDatabaseOpenHelper.DATABASE_NAME, null, 1) {
    companion object {

        const val DATABASE_NAME = "abds_app"

        /**
         * Holds the one helper shared by all callers; it stays null until the first getInstance
         * call.
         */
        private var instance: MyDatabaseOpenHelper? = null

        /**
         * Synchronized, so two threads calling at once cannot both see null and each build a
         * helper.
         */
        @Synchronized
        fun getInstance(ctx: Context): MyDatabaseOpenHelper {
            if (instance == null) {
                // Keeps the application context rather than the caller's, so the helper does not
                // hold on to a short-lived Activity.
                instance = MyDatabaseOpenHelper(ctx.applicationContext)
            }
            return instance as MyDatabaseOpenHelper
        }
    }

    init {
        instance = this
    }
    
    /**
     * Runs only when the database has no schema yet, which is why the raw CREATE TABLE statements
     * need no IF NOT EXISTS. The tables built with createTable pass true for if-not-exists. The
     * rest are raw SQL strings that carry FOREIGN KEY and table-level PRIMARY KEY clauses.
     */
    override fun onCreate(db: SQLiteDatabase) {

        db.createTable(
            "abds_user", true,
            "user_id" to INTEGER + PRIMARY_KEY,
            "username" to TEXT + UNIQUE,
            "name" to TEXT,
            "surname" to TEXT
        )

        db.createTable(
            "farm", true,
            "farm_id" to INTEGER + PRIMARY_KEY,
            "name" to TEXT
        )

        // Each row ties one user to one farm over a start and end date stored as text.
        val USER_IN_FARM_TABLE_CREATE =
                "CREATE TABLE " + "user_in_farm" + " ( " +
                "uif_id INTEGER PRIMARY KEY, " +
                "farm_id INTEGER, " +
                "user_id INTEGER, " +
                "date_start TEXT, " +
                "date_end TEXT, " +
                "FOREIGN KEY (farm_id) REFERENCES farm(farm_id), " +
                "FOREIGN KEY (user_id) REFERENCES abds_user(user_id));"

        db.execSQL(USER_IN_FARM_TABLE_CREATE)

        db.createTable(
            "culture", true,
            "culture_id" to INTEGER + PRIMARY_KEY,
            "name" to TEXT
        )

        val TASK_TABLE_CREATE = "CREATE TABLE " + "task" + " ( " +
                "task_id INTEGER PRIMARY KEY, " +
                "name TEXT, " +
                "culture_id INTEGER, " +
                "FOREIGN KEY (culture_id) REFERENCES culture(culture_id));"

        db.execSQL(TASK_TABLE_CREATE)

        // question_id is a text key, and answer.question_id references it as text.
        val QUESTION_TABLE_CREATE = "CREATE TABLE " + "question" + " ( " +
                "question_id TEXT, " +
                "text TEXT, " +
                "reply_type INTEGER," +
                "task_id INTEGER," +
                "FOREIGN KEY (task_id) REFERENCES task(task_id), " +
                "PRIMARY KEY (question_id));"

        db.execSQL(QUESTION_TABLE_CREATE)

        // field references particle, which is created just below. SQLite resolves a REFERENCES
        // target only when rows are written, so this order is accepted.
        val FIELD_TABLE_CREATE = "CREATE TABLE " + "field" + " ( " +
                "gid INTEGER PRIMARY KEY, " +
                "particle_id TEXT, " +
                "name TEXT, " +
                "FOREIGN KEY (particle_id) REFERENCES particle(particle_id));"

        db.execSQL(FIELD_TABLE_CREATE)

        val PARTICLE_TABLE_CREATE = "CREATE TABLE " + "particle" + " ( " +
                "particle_id TEXT PRIMARY KEY, " +
                "farm_id INTEGER, " +
                "FOREIGN KEY (farm_id) REFERENCES farm(farm_id));"

        db.execSQL(PARTICLE_TABLE_CREATE)

        val MONITORING_SESSION_TABLE_CREATE =
                "CREATE TABLE " + "monitoring_session" + " ( " +
                "ms_id INTEGER PRIMARY KEY, " +
                "user_id INTEGER, " +
                "date_start TEXT, " +
                "date_end TEXT, " +
                "FOREIGN KEY (user_id) REFERENCES abds_user(user_id));"

        db.execSQL(MONITORING_SESSION_TABLE_CREATE)

        // Each row records one culture on one field (gid) between date_start and date_end.
        // getCurrentCultureAndCultureOnFieldIDbyFieldID reads a NULL date_end as the current
        // culture.
        val CULTURE_ON_FIELD =
                "CREATE TABLE " + "culture_on_field" + " ( " +
                "cof_id INTEGER PRIMARY KEY, " +
                "gid INTEGER, " +
                "culture_id INTEGER, " +
                "date_start TEXT, " +
                "date_end TEXT, " +
                "ms_id INTEGER, " +
                "FOREIGN KEY (gid) REFERENCES field(gid), " +
                "FOREIGN KEY (culture_id) REFERENCES culture(culture_id), " +
                "FOREIGN KEY (ms_id) REFERENCES monitoring_session(ms_id));"

        db.execSQL(CULTURE_ON_FIELD)

        // state is compared against STATE values by the methods further down. Rows are joined to
        // task and culture_on_field through task_id and cof_id.
        val TASK_ON_FIELD_TABLE_CREATE = "CREATE TABLE " + "task_on_field" + " ( " +
                "tof_id INTEGER PRIMARY KEY, " +
                "timestamp_assignment TEXT, " +
                "timestamp_end TEXT, " +
                "timestamp_completed TEXT, " +
                "state INTEGER, " +
                "user_id INTEGER, " +
                "cof_id INTEGER, " +
                "task_id INTEGER, " +
                "scheduled INTEGER, " +
                "FOREIGN KEY (task_id) REFERENCES task(task_id), " +
                "FOREIGN KEY (cof_id) REFERENCES culture_on_field(cof_id));"

        db.execSQL(TASK_ON_FIELD_TABLE_CREATE)

        val ANSWER_TABLE_CREATE = "CREATE TABLE " + "answer" + " ( " +
                "answer_id TEXT PRIMARY KEY, " +
                "question_id TEXT, " +
                "text TEXT, " +
                "go_to TEXT, " +
                "FOREIGN KEY (question_id) REFERENCES question(question_id));"

        db.execSQL(ANSWER_TABLE_CREATE)

        // The composite key allows at most one row per answer per task_on_field.
        // cleanAnswersInCache relies on this pair to update a single row. For picture answers,
        // text holds comma-separated file paths; cache is compared against CACHE values.
        val GIVEN_ANSWER_TABLE_CREATE = "CREATE TABLE " + "given_answer"+ " ( " +
                "answer_id TEXT, " +
                "tof_id INTEGER, " +
                "cache INTEGER, " +
                "text TEXT, " +
                "FOREIGN KEY (tof_id) REFERENCES task_on_field(tof_id), " +
                "FOREIGN KEY (answer_id) REFERENCES answer(answer_id), " +
                "PRIMARY KEY (tof_id, answer_id));"

        db.execSQL(GIVEN_ANSWER_TABLE_CREATE)
        
    }

    /**
     * Every table is dropped and created again on a version change, so all local users, tasks and
     * given answers are lost.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.dropTable("abds_user", true)
        db.dropTable("culture", true)
        db.dropTable("task", true)
        db.dropTable("question", true)
        db.dropTable("field", true)
        db.dropTable("task_on_field", true)
        db.dropTable("answer", true)
        db.dropTable("given_answer", true)
        db.dropTable("culture_on_field", true)
        db.dropTable("farm", true)
        db.dropTable("user_in_farm", true)
        db.dropTable("particle", true)
        db.dropTable("monitoring_session", true)
        // Rebuilds every table at the new version, all of them empty.
        onCreate(db)
    }

    /**
     * Empties every table but keeps the schema. Children go first: given_answer before answer and
     * task_on_field, and abds_user and farm last. This way no row is removed while another row
     * still points at it.
     */
    fun deleteDatabase(){

        writableDatabase.delete("given_answer")
        writableDatabase.delete("answer")
        writableDatabase.delete("task_on_field")
        writableDatabase.delete("culture_on_field")
        writableDatabase.delete("monitoring_session")
        writableDatabase.delete("culture")
        writableDatabase.delete("particle")
        writableDatabase.delete("field")
        writableDatabase.delete("question")
        writableDatabase.delete("task")
        writableDatabase.delete("user_in_farm")
        writableDatabase.delete("farm")
        writableDatabase.delete("abds_user")

    }

    /**
     * parseSingle throws unless exactly one task has this id.
     */
    fun getTaskNameByTaskId(taskId: Int): String{
        return readableDatabase.select("task", "name")
            .whereArgs("task_id == {task_id}",
                "task_id" to taskId)
            .parseSingle(stringParser)
    }

    /**
     * Same single-row rule as above: a gid with no field row makes parseSingle throw.
     */
    fun getFieldNameByGid(gid: Int): String {
        return readableDatabase.select("field", "name")
                                    .whereArgs("gid == {gid}",
                                                "gid" to gid)
                                    .parseSingle(stringParser)
    }

    /**
     * Inner joins drop any task_on_field whose task, culture_on_field, culture or field row is
     * missing. The 14 selected columns must follow the constructor order of TaskOnFieldExtended
     * for classParser to map them.
     */
    fun getTaskOnFieldExtended(): List<TaskOnFieldExtended> {
        val taskOnFieldExtendedParser = classParser<TaskOnFieldExtended>()
        var taskOnFieldExtended: MutableList<TaskOnFieldExtended> = mutableListOf()
        var queryTaskOnFieldExtended: SelectQueryBuilder = readableDatabase.select(
                "task_on_field AS tof INNER JOIN task AS t ON tof.task_id = t.task_id" +
                        " INNER JOIN culture_on_field AS cof ON tof.cof_id = cof.cof_id" +
                        " INNER JOIN culture AS c ON cof.culture_id = c.culture_id" +
                        " INNER JOIN field AS f ON f.gid = cof.gid",
                "tof.tof_id", "tof.timestamp_assignment", "tof.timestamp_end", "tof.timestamp_completed", "tof.state",
                "cof.cof_id", "cof.gid", "f.name", "c.culture_id", "c.name", "cof.date_start", "cof.date_end",
                "t.task_id", "t.name"
        )

        // The parsed rows are copied into a mutable list and logged before being returned.
        taskOnFieldExtended.addAll(queryTaskOnFieldExtended.parseList(taskOnFieldExtendedParser))
        Log.v("[Pending]", taskOnFieldExtended.toString())

        return taskOnFieldExtended
    }

    /**
     * Same join and column order as getTaskOnFieldExtended, limited to one tof_id. The list is
     * empty when the id is unknown or a join partner is missing. Because tof_id is the primary
     * key, the list holds at most one element.
     */
    fun getTaskOnFieldExtendedByID(taskOnFieldID: Int): List<TaskOnFieldExtended> {
        val taskOnFieldExtendedParser = classParser<TaskOnFieldExtended>()
        var taskOnFieldExtended: MutableList<TaskOnFieldExtended> = mutableListOf()
        var queryTaskOnFieldExtended: SelectQueryBuilder = readableDatabase.select(
                "task_on_field AS tof INNER JOIN task AS t ON tof.task_id = t.task_id" +
                        " INNER JOIN culture_on_field AS cof ON tof.cof_id = cof.cof_id" +
                        " INNER JOIN culture AS c ON cof.culture_id = c.culture_id" +
                        " INNER JOIN field AS f ON f.gid = cof.gid" +
                        " WHERE tof_id = $taskOnFieldID",
                "tof.tof_id", "tof.timestamp_assignment", "tof.timestamp_end", "tof.timestamp_completed", "tof.state",
                "cof.cof_id", "cof.gid", "f.name", "c.culture_id", "c.name", "cof.date_start", "cof.date_end",
                "t.task_id", "t.name"
        )

        taskOnFieldExtended.addAll(queryTaskOnFieldExtended.parseList(taskOnFieldExtendedParser))
        Log.v("[Pending]", taskOnFieldExtended.toString())


        return taskOnFieldExtended
    }

    /**
     * The nine columns are listed in the order TaskOnField's constructor expects. parseSingle
     * throws if no row has this id.
     */
    fun getTaskOnFieldByID(taskOnFieldID: Int): TaskOnField {
        val taskOnFieldParser = classParser<TaskOnField>()
        var queryTaskOnField: SelectQueryBuilder = readableDatabase.select(
                "task_on_field WHERE tof_id = $taskOnFieldID",
                "tof_id", "timestamp_assignment", "timestamp_end", "timestamp_completed", "state", "user_id", "cof_id",
                "task_id", "scheduled"
        )

        return queryTaskOnField.parseSingle(taskOnFieldParser)
    }

    /**
     * A row with NULL date_end counts as the field's current culture. parseSingle throws if the
     * field has no open row or more than one.
     */
    fun getCurrentCultureAndCultureOnFieldIDbyFieldID(targetGid: Int): Pair<Int, Int> {
        return readableDatabase.select("culture_on_field" +
                " WHERE date_end IS NULL AND gid = $targetGid",
                "culture_id, cof_id")
                .parseSingle(rowParser { culture_id: Int, cof_id: Int -> Pair(culture_id, cof_id) })

    }

    /**
     * Unlike the method above, this one ignores date_end, so closed cultures also match.
     */
    fun getCultureByFieldID(targetGid: Int): Pair<Int, String>{

        val queryCultureName: SelectQueryBuilder = readableDatabase.select(
                "culture_on_field" + " AS cof INNER JOIN " + "culture" + " AS c" +
                        " ON cof.culture_id = c.culture_id WHERE cof.gid = $targetGid",
                "cof.cof_id, cof.gid, c.name"
        )

        val parser = rowParser { cof_id: Int, gid: Int, name: String -> Triple(cof_id, gid, name) }
        val cultureName = queryCultureName.parseList(parser)

        // Takes the first joined row as cof_id and culture name. With no match it returns 0 and a
        // fixed placeholder name rather than throwing.
        return if(cultureName.size != 0){
            Pair(cultureName[0].first, cultureName[0].third)
        }else {
            Pair(0, "Sconosciuto")
        }

    }


    /**
     * Returns every cof_id as an Int, in the order SQLite returns them.
     */
    fun getCultureOnFieldIDS(): List<Int> {
        return readableDatabase.select("culture_on_field", "cof_id").
                parseList(intParser)
    }

    /**
     * firstOrNull yields null when no row matches, and null never equals an Int. So a missing id
     * gives false.
     */
    fun checkIfCultureOnFieldExistsByID(cultureOnFieldID: Int): Boolean {
        return cultureOnFieldID == readableDatabase.select("culture_on_field", "cof_id")
                .whereArgs("cof_id == {cof_id}",
                            "cof_id" to cultureOnFieldID)
                .parseList(intParser).firstOrNull()
    }

    /**
     * parseSingle requires exactly one row in abds_user, so this throws when no user or several
     * users are stored.
     */
    fun getUserID(): Int {
        return readableDatabase.select("abds_user", "user_id")
            .parseSingle(intParser)
    }

    /**
     * Expects exactly one task per culture; zero or several matching tasks make parseSingle throw.
     */
    fun getTaskIDbyCultureID(cultureID: Int): Int {
        return readableDatabase.select("task", "task_id")
            .whereArgs("culture_id == {culture_id}",
                "culture_id" to cultureID)
            .parseSingle(intParser)
    }

    //Returns a QuestionExtended from DB
    fun getQuestionWithAnswers(questionId: String): QuestionExtended {
        val questionParser = classParser<Question>()

        // select with no columns returns every question column in table order, which classParser
        // maps onto Question. parseSingle throws if the id is absent.
        val questionQuery: SelectQueryBuilder = readableDatabase.select("question q")
                .whereArgs("q.question_id = {question_id}", "question_id" to questionId)
        val question: Question = questionQuery.parseSingle(questionParser)
        // The answers come from a second query on the answer table. A question with no answers
        // gets an empty list.
        return QuestionExtended(question.question_id,
                question.text,
                question.reply_type,
                question.task_id,
                getTargetQuestionAnswers(question.question_id
        ))
    }

    /**
     * Reads every answer column; parseSingle throws if answer_id matches no row.
     */
    fun getAnswerById(answerId: String): Answer {
        val answerParser = classParser<Answer>()
        val answerQuery: SelectQueryBuilder = readableDatabase
                .select("answer")
                .whereArgs("answer_id = {answer_id}", "answer_id" to answerId)

        return answerQuery.parseSingle(answerParser)
    }

    /**
     * This function returns the relative full information for all the given answer in a certain task_on_field:
     * relative question answered, the answers value and the question text and properties
     */
    fun getRecapInfosForTask(taskOnFieldId: Int): MutableList<QuestionAnsweredExtended> {

        // mutableMapOf is a LinkedHashMap, so the questions come out in the order each first
        // appears among the given answers.
        val outputAnsweredQuestionMap: MutableMap<String, QuestionAnsweredExtended> = mutableMapOf()

        //classes for input
        val givenAnswersParser = classParser<GivenAnswer>()
        val answerParser = classParser<Answer>()
        val questioParser = classParser<Question>()

        // The CASE picks the stored value per row. When the answer's own text is 'Text' or
        // 'Picture', the user's entry in ga.text is used; otherwise the answer's fixed text is.
        // The four columns must match GivenAnswer's constructor order.
        val givenAnswerQuery = readableDatabase.select("given_answer" + " AS ga INNER JOIN " +
                "answer" + " AS ans ON ga.answer_id = ans.answer_id " +
                "WHERE tof_id = $taskOnFieldId",
                "ga.answer_id, ga.tof_id, ga.cache, CASE ans.text WHEN 'Text' THEN ga.text WHEN 'Picture' THEN ga.text ELSE ans.text END ")


        val givenAnswerList: List<GivenAnswer> = givenAnswerQuery.parseList(givenAnswersParser)
        Log.v("[DB] Ans", givenAnswerList.toString())

        //For each given answer, get the corresponding question
        for (givenAnswer in givenAnswerList) {

            Log.v("[DB]", givenAnswer.answer_id)

            val questionQuery: SelectQueryBuilder = readableDatabase.select(
                    "given_answer AS ga INNER JOIN answer AS ans ON ga.answer_id = ans.answer_id" +
                            " INNER JOIN question AS q ON ans.question_id = q.question_id",
                    "q.question_id, q.text, q.reply_type, q.task_id"
            ).whereArgs("ga.answer_id = {answer_id}", "answer_id" to givenAnswer.answer_id)

            // The join filters by answer_id only, so it may match given answers of other tasks
            // too. Each answer belongs to one question, so every matched row names the same
            // question and the first one is taken.
            val question: Question = questionQuery.parseList(questioParser)[0]
            var currentList: MutableList<GivenAnswer> = mutableListOf()

            //if the current question is already inside the map containing all the questions of all
            //the given answer for this task on Field, then updates its entry. If is not present,
            //then create a new entry

            if (outputAnsweredQuestionMap.containsKey(question.question_id)) {
                val qae: QuestionAnsweredExtended = outputAnsweredQuestionMap[question.question_id]!!
                currentList.addAll(qae.givenAnswers)
                currentList.add(givenAnswer)
            } else {
                currentList.add(givenAnswer)
            }

            // The entry is rebuilt with a copied, extended list. For example, given answers a1 and
            // a2 to q1 and a3 to q2 produce q1 with [a1, a2] and q2 with [a3].
            outputAnsweredQuestionMap[question.question_id] = QuestionAnsweredExtended(question.question_id,
                    question.text, question.reply_type,
                    currentList)
        }

        // Produce the output
        return mutableListOf<QuestionAnsweredExtended>().apply {
            // Copies the grouped entries out of the map, keeping the map's insertion order.
            for(aq in outputAnsweredQuestionMap.values){
                add(aq)
            }
        }
    }

    /**
     * Returns all answers whose question_id matches. The list is empty when the question has none.
     */
    private fun getTargetQuestionAnswers(questionId: String): List<Answer> {
        //Classes for input
        val answerParser = classParser<Answer>()

        val answerQuery: SelectQueryBuilder = readableDatabase.select("answer")
                .whereArgs("question_id = {question_id}", "question_id" to questionId)
        return answerQuery.parseList(answerParser)
    }

    /**
     * This function marks a task on field as completed and uploaded
     */
    fun updateTaskOnFieldState(taskOnFieldUpdated: TaskOnField){
        // Only tof_id and timestamp_completed are read from the argument. The row's other columns
        // stay as they were.
        writableDatabase.update("task_on_field",
            "timestamp_completed" to taskOnFieldUpdated.timestamp_completed,
            "state" to STATE.COMPLETED_AND_UPLOADED.value)
            .whereArgs("tof_id == {tof_id}", "tof_id" to taskOnFieldUpdated.tof_id)
            .exec()
    }

    /**
     * Same state change for a task known only by its id; timestamp_completed is not touched.
     */
    fun updateTaskOnFieldState(tofID: Int){
        writableDatabase.update("task_on_field",
                "state" to STATE.COMPLETED_AND_UPLOADED.value)
                .whereArgs("tof_id == {tof_id}", "tof_id" to tofID)
                .exec()
    }

    /**
     * This function returns the relative full information for all the given answer in a certain task_on_field:
     * relative question answered, the answers value and the question text and properties
     */
    fun getReSendInfosForTask(taskOnFieldId: Int): MutableList<QuestionAnsweredExtended> {

        // Unlike getRecapInfosForTask, this returns raw ga.text with no CASE and makes one entry
        // per given answer. So a question answered twice appears twice, each time with a
        // single-element list.
        val outputAnsweredQuestionList: MutableList<QuestionAnsweredExtended> = mutableListOf()

        //classes for input
        val givenAnswersParser = classParser<GivenAnswer>()
        val answerParser = classParser<Answer>()
        val questioParser = classParser<Question>()

        val givenAnswerQuery = readableDatabase.select(
                "given_answer" + " AS ga INNER JOIN " + "answer" + " AS ans ON ga.answer_id = ans.answer_id " +
                        "WHERE tof_id = $taskOnFieldId",
                "ga.answer_id, ga.tof_id, ga.cache, ga.text ")

        val givenAnswerList: List<GivenAnswer> = givenAnswerQuery.parseList(givenAnswersParser)
        Log.v("[DB]", givenAnswerList.toString())

        //For each given answer, get the corresponding question
        for (givenAnswer in givenAnswerList) {

            Log.v("[DB]", givenAnswer.answer_id)

            val questionQuery: SelectQueryBuilder = readableDatabase.select(
                    "given_answer" + " AS ga INNER JOIN " + "answer" + " AS ans ON ga.answer_id = ans.answer_id" +
                            " INNER JOIN " + "question" + " AS q ON ans.question_id = q.question_id",
                    "q.question_id, q.text, q.reply_type, q.task_id")
                    .whereArgs("ga.answer_id = {answer_id}", "answer_id" to givenAnswer.answer_id)

            // Same question lookup as in getRecapInfosForTask: any row for this answer_id gives
            // the question.
            val question: Question = questionQuery.parseList(questioParser)[0]
            outputAnsweredQuestionList.add(QuestionAnsweredExtended(question.question_id, question.text, question.reply_type, mutableListOf(givenAnswer)))
        }



        return outputAnsweredQuestionList
    }

    /**
     * Returns an id below every stored negative id, or -1. For example, ids [5, 7] give -1, ids
     * [-1, 3] give -2, ids [-3, -2, 4] give -4, and an empty table gives -1. The result is always
     * negative, so it never equals a positive tof_id.
     */
    fun getIdForNotScheduledTaskOnField(): Int {

        val listID = readableDatabase.select("task_on_field", "tof_id")
                .parseList(intParser)
        
        if(listID.isEmpty()) return -1

        val minID = listID.min()!!
        // min() is non-null here because the list was checked for emptiness just above.
        return if (minID < 0) minID - 1 else -1
    }

    /**
     * Tasks in the COMPLETED state are the ones returned here. The state value is written straight
     * into the clause, with no named arguments.
     */
    fun getUnSentTask() : List<TaskOnField> {
        return readableDatabase.select("task_on_field")
            .whereArgs("state = ${STATE.COMPLETED.value}")
            .parseList(classParser<TaskOnField>())
    }

    /**
     * Sets only the state, matching the tof_id overload of updateTaskOnFieldState.
     */
    fun updateTaskAsSent(tofId: Int){
        readableDatabase.update("task_on_field", "state" to STATE.COMPLETED_AND_UPLOADED.value)
                .whereArgs("tof_id == {tof_id}", "tof_id" to tofId)
                .exec()
    }

    /*
    Moves a task_on_field and its given_answer rows from oldId to tofId
    and marks the task_on_field as completed and uploaded.
     */
    fun updateNotScheduledTaskAsSent(oldId: Int, tofId: Int){
        // The whole task_on_field table is logged before and after, so the id move can be checked
        // in the log.
        val taskOnFieldDataBefore = getDataInTable("task_on_field", classParser<TaskOnField>())
        Log.v("[DB]", taskOnFieldDataBefore.toString())

        // Renames the task row's key and marks it uploaded in one update. For example, oldId -2
        // and tofId 57 turn row -2 into row 57.
        readableDatabase.update("task_on_field",
                "tof_id" to tofId,
                "state" to STATE.COMPLETED_AND_UPLOADED.value)
                .whereArgs("tof_id == {tof_id}",
                "tof_id" to oldId)
                .exec()

        // Moves every given answer from oldId to the new id, so they stay attached to the renamed
        // task.
        readableDatabase.update("given_answer",
                "tof_id" to tofId)
                .whereArgs("tof_id == {tof_id}",
                        "tof_id" to oldId)
                .exec()

        val taskOnFieldDataAfter = getDataInTable("task_on_field", classParser<TaskOnField>())
        Log.v("[DB]", taskOnFieldDataAfter.toString())
    }


    /**
     * Deletes every given answer for this task and keeps the task_on_field row itself. The table
     * is logged as (tof_id, answer_id) pairs before and after.
     */
    fun updateAlreadyFilledTaskOnField(tofId: Int){

        //Print table
        val givenAnswerList = readableDatabase.select("given_answer")
                .parseList(classParser<GivenAnswer>())
                .map{ Pair(it.tof_id, it.answer_id)}

        Log.v("[DB]", givenAnswerList.toString())

        //delete rows
        readableDatabase.delete("given_answer", "tof_id = $tofId")

        //Print table
        val givenAnswerListAfter = readableDatabase.select("given_answer")
                .parseList(classParser<GivenAnswer>())
                .map{ Pair(it.tof_id, it.answer_id)}

        Log.v("[DB]", givenAnswerListAfter.toString())
    }

    fun deleteLocalGivenAnswerByTaskOnFieldId(tofId: Int) {

        // Collects ga.text for this task's cached picture answers. Each string may list several
        // comma-separated paths.
        val filePathList: List<String> =
                writableDatabase.select("given_answer"+" AS ga " +
                        "INNER JOIN " + "answer"+" AS ans ON ga.answer_id = ans.answer_id " +
                        "INNER JOIN "+"question"+" AS q ON ans.question_id = q.question_id " +
                        "WHERE ga.tof_id = $tofId "+
                        "AND q.reply_type = ${REPLY_TYPE.PICTURE.value} " +
                        "AND ga.cache = ${CACHE.CACHED.value}",
                        "ga.text")
                        .parseList(stringParser)

        for (imageStr in filePathList){
            // For example, "a.jpg,b.jpg" splits into [a.jpg, b.jpg] before being passed to
            // deleteFileFromPathList.
            var splitted = imageStr.split(',') as MutableList<String>
            deleteFileFromPathList(splitted)
        }

        // Removes every given answer of the task, including non-picture ones, after the picture
        // paths have been handled.
        writableDatabase.delete("given_answer", "tof_id = {tof_id}",
                                                                    "tof_id" to tofId)
    }

    fun deleteLocalGivenAnswerAndTaskOnField(){

        // Same path collection as deleteLocalGivenAnswerByTaskOnFieldId, but across all tasks.
        val filePathList: List<String> =
                            writableDatabase.select("given_answer"+" AS ga " +
                            "INNER JOIN " + "answer"+" AS ans ON ga.answer_id = ans.answer_id " +
                            "INNER JOIN "+"question"+" AS q ON ans.question_id = q.question_id " +
                            "WHERE q.reply_type = ${REPLY_TYPE.PICTURE.value} " +
                            "AND ga.cache = ${CACHE.CACHED.value}",
                            "ga.text")
                            .parseList(stringParser)

        for (imageStr in filePathList){
            var splitted = imageStr.split(',') as MutableList<String>
            deleteFileFromPathList(splitted)
        }

        //Delete all given answers and tasks on field
        writableDatabase.delete("given_answer")
        // given_answer is emptied before task_on_field, so no answer row is left pointing at a
        // deleted task.
        writableDatabase.delete("task_on_field")
    }


    fun cleanAnswersInCache(): List<String> {

        val pictureAbsolutePathList: MutableList<String> = mutableListOf()

        // Selects cached picture answers whose task is in the COMPLETED_AND_UPLOADED state. The
        // four columns follow GivenAnswer's constructor order.
        val givenAnswerList = writableDatabase.select(
                "answer AS a INNER JOIN given_answer AS ga ON a.answer_id = ga.answer_id " +
                        "INNER JOIN question AS q ON q.question_id = a.question_id " +
                        "INNER JOIN task_on_field AS tof ON tof.tof_id = ga.tof_id " +
                        "WHERE q.reply_type = ${REPLY_TYPE.PICTURE.value} " +
                        "AND ga.cache = ${CACHE.CACHED.value} " +
                        "AND tof.state = ${STATE.COMPLETED_AND_UPLOADED.value}",
                "ga.answer_id", "ga.tof_id", "ga.cache", "ga.text")
                .parseList(classParser<GivenAnswer>())


        for (givenAnswer in givenAnswerList) {

            //Update cache status
            writableDatabase.update("given_answer", "cache" to CACHE.NOT_CACHED.value)
                    .whereArgs("answer_id == {answer_id} AND tof_id == {tof_id}",
                            "answer_id" to givenAnswer.answer_id,
                            "tof_id" to givenAnswer.tof_id)
                    .exec()

            // text is split on commas, so one answer can add several paths. The !! throws if a
            // matched row has NULL text.
            val givenAnswerAbsolutePathList = givenAnswer.text!!.split(",")

            //Collect the picture paths
            for (absolutePath in givenAnswerAbsolutePathList) {
                pictureAbsolutePathList.add(absolutePath)
            }
        }

        getDataInTable("given_answer", classParser<GivenAnswer>())

        return pictureAbsolutePathList

    }

    /*
    gets a list of distinct ID for a table
     */
    fun getDistinctID(tableName: String, uniqueColumn: String, parser: RowParser<Any>) : List<Any>{
        // Duplicates are removed in memory after reading the whole column, not by SQL DISTINCT.
        return readableDatabase.select(tableName, uniqueColumn).parseList(parser).distinct()
    }

    /*
    Given a list of objects, builds a ContentValues for each of them
    from the non-null values of its declared fields.
     */
    private inline fun <reified T> createContentValuesList(listOfT: List<T>) : List<ContentValues> {
        val contentValuesList = mutableListOf<ContentValues>()
        // declaredFields lists only fields declared on T itself, not inherited ones. Each field's
        // name is used as the column name.
        val fields = T::class.java.declaredFields

        for(element in listOfT){
            var contentValues = ContentValues()
            for (f in fields){
                f.isAccessible = true
                val fName = f?.name.toString()

                //Avoid system classes
                if(fName == "serialVersionUID" || fName=="\$change" || fName=="CREATOR") continue
                // Fields holding null are skipped, so their columns are left out of the
                // ContentValues.
                val fValue = f.get(element)
                contentValues = if (fValue != null) {
                    putValue(contentValues, fName, fValue)
                }else continue
            }
            contentValuesList.add(contentValues)
        }

        return contentValuesList
    }

    /**
     * Only String and Int values are accepted. Any other type, such as Long or Boolean, throws
     * IllegalStateException.
     */
    fun putValue(contentValues: ContentValues, fName: String, fValue: Any) : ContentValues {
        when(fValue){
            is String -> contentValues.put(fName, fValue)
            is Int -> contentValues.put(fName, fValue)
            else -> throw IllegalStateException("Type not allowed in putValue")
        }
        return contentValues
    }

    /*
    Inserts the rows whose unique column value is not already in listID
     */
    fun checkAndInsert(tableName: String, uniqueColumn: String, values: List<ContentValues>, listID: List<Any>){

        val db = writableDatabase

        for (value in values) {
            // contains compares with equals, so listID must hold the same boxed type that the
            // ContentValues stores; an Int put matches an Int id but not a Long. listID is not
            // updated as rows go in, so duplicates within values are not filtered against each
            // other.
            if (!listID.contains(value.get(uniqueColumn)))
                db.insert(tableName, null, value)
        }

    }

    //simply insert list of ContentValues into table
    fun insert(tableName: String, values: List<ContentValues>){

        // Each row is a separate insert. SQLiteDatabase.insert returns -1 on a failed row instead
        // of throwing, so a constraint failure does not stop the loop.
        val db = writableDatabase
        for (value in values)  db.insert(tableName, null, value)

    }

    /*
    returns the values of a certain table (with the correct classParser)
     */
    fun getDataInTable(tableName: String, parser: RowParser<Any>): List<Any>{

        // Returns every row of the table; the parser must match the table's column order.
        return readableDatabase.select(tableName).parseList(parser)
    }



}
