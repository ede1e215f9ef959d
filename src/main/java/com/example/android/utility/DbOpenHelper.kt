/*
 * Keeps a local SQLite store of users, farms, cultures, geo objects, tasks assigned on geo
 * objects, question trees and the answers given to them, and merges lists fetched from a server
 * into it. DbOpenHelper is a process-wide singleton; every method opens the shared readable or
 * writable handle itself, so callers need no setup beyond getInstance. The usual flow is
 * syncLocalGeoObjectWithServerData and syncLocalTaskOnGeoObjectWithServerData, then
 * syncLocalGivenAnswerWithServerData with the id list the task sync returns. Reads build joined
 * views for the UI, while the update methods move a task's state to expired, sent or uncached.
 * Objects are turned into rows by reflection, so model field names must equal column names.
 */
package com.example.android.utility

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.example.android.model.AnswerBSMS
import com.example.android.model.GeoObject
import com.example.android.model.GivenAnswerBSMS
import com.example.android.model.QuestionAnsweredExtendedBMSM
import com.example.android.model.QuestionBSMS
import com.example.android.model.QuestionExtendedBSMS
import com.example.android.model.TaskOnGeoObjectBSMS
import com.example.android.model.TaskOnGeoObjectExtended
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.RowParser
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
 * The constructor is private, so the only way in is getInstance. The version passed here is 1;
 * raising it is what makes the framework call onUpgrade.
 */
class DbOpenHelper private constructor(ctx: Context) : ManagedSQLiteOpenHelper(ctx, DATABASE_NAME, null, 1) {
    init {
        // Publishing the new object here is what lets getInstance return it on later calls, since
        // getInstance itself never assigns the field.
        instance = this
    }

    companion object {
        const val DATABASE_NAME = "abds_app_bmsb"
        private var instance: DbOpenHelper? = null
        /**
         * Synchronized on the companion, so two threads calling at once cannot both see null and
         * build two helpers over the same file.
         */
        @Synchronized
        fun getInstance(ctx: Context): DbOpenHelper {
            // The application context is used so the singleton does not keep an Activity alive;
            // the first caller's context decides which one is used.
            return instance ?: DbOpenHelper(ctx.applicationContext)
        }
    }

    /**
     * Runs only when the database file has no schema yet. SQLite accepts a REFERENCES clause
     * naming a table that is created later, so task can point at question and geo_object at
     * particle before those exist.
     */
    override fun onCreate(db: SQLiteDatabase) {

        //DB CREATION
        val ABDS_USER_TABLE = "abds_user"
        val USER_IN_FARM_TABLE = "user_in_farm"
        val FARM_TABLE = "farm"
        val GEO_OBJECT_TABLE = "geo_object"
        val TASK_TABLE = "task"
        val TASK_ON_GEO_OBJECT_TABLE = "task_on_geo_object"
        val QUESTION_TABLE = "question"
        val ANSWER_TABLE = "answer"
        val GIVEN_ANSWER_TABLE = "given_answer"
        val CULTURE_TABLE = "culture"
        val CULTURE_TYPE_TABLE = "culture_type"
        val MONITORING_SESSION_TABLE = "monitoring_session"
        val PARTICLE_TABLE = "particle"

        // The anko-built tables pass ifNotExists = true, while the raw CREATE TABLE statements
        // below have no such guard and would throw if the table were already there.
        db.createTable(
            ABDS_USER_TABLE,
            true,
            "user_id" to INTEGER + PRIMARY_KEY,
            "username" to TEXT + UNIQUE,
            "name" to TEXT,
            "surname" to TEXT
        )

        db.createTable(
            FARM_TABLE, true,
            "farm_id" to INTEGER + PRIMARY_KEY,
            "name" to TEXT
        )


        // Links a user to a farm over a period; the date columns are plain TEXT, so any comparison
        // on them is done by callers, not by SQLite.
        val USER_IN_FARM_TABLE_CREATE =
            "CREATE TABLE $USER_IN_FARM_TABLE ( " +
                    "uif_id INTEGER PRIMARY KEY, " +
                    "user_id INTEGER, " +
                    "farm_id INTEGER, " +
                    "date_start TEXT, " +
                    "date_end TEXT, " +
                    "FOREIGN KEY (farm_id) REFERENCES $FARM_TABLE(farm_id), " +
                    "FOREIGN KEY (user_id) REFERENCES $ABDS_USER_TABLE(user_id));"
        db.execSQL(USER_IN_FARM_TABLE_CREATE)

        db.createTable(
            CULTURE_TABLE, true,
            "culture_id" to INTEGER + PRIMARY_KEY,
            "name" to TEXT
        )

        val CULTURE_TYPE_TABLE_CREATE =
            "CREATE TABLE $CULTURE_TYPE_TABLE ( " +
                    "ct_id INTEGER PRIMARY KEY, " +
                    "name TEXT, " +
                    "culture_id INTEGER, " +
                    "FOREIGN KEY (culture_id) REFERENCES $CULTURE_TABLE(culture_id) " +
                    ");"
        db.execSQL(CULTURE_TYPE_TABLE_CREATE)

        // gps_required is stored as an INTEGER and read back by isGpsRequired, where only the
        // value 1 counts as true.
        val TASK_TABLE_CREATE =
            "CREATE TABLE $TASK_TABLE ( " +
                    "task_id INTEGER PRIMARY KEY, " +
                    "name TEXT, " +
                    "gps_required INTEGER, " +
                    "first_question TEXT, " +
                    "culture_id INTEGER, " +
                    "FOREIGN KEY (culture_id) REFERENCES $CULTURE_TABLE(culture_id), " +
                    "FOREIGN KEY (first_question) REFERENCES $QUESTION_TABLE(question_id)" +
                    ");"
        db.execSQL(TASK_TABLE_CREATE)


        // question_id is TEXT, not INTEGER, so question and answer keys are strings throughout,
        // for example in getFirstQuestionFromTaskId.
        val QUESTION_TABLE_CREATE = "CREATE TABLE $QUESTION_TABLE ( " +
                "question_id TEXT, " +
                "text TEXT, " +
                "reply_type INTEGER," +
                "task_id INTEGER," +
                "FOREIGN KEY (task_id) REFERENCES $TASK_TABLE(task_id), " +
                "PRIMARY KEY (question_id)" +
                ");"
        db.execSQL(QUESTION_TABLE_CREATE)


        // type distinguishes polygon and point objects; getNotScheduledTaskIdByGid and
        // getCultureNameAndCultureTypeNameByGid branch on it, and only polygons are expected to
        // carry ct_id.
        val GEO_OBJECT_TABLE_CREATE =
            "CREATE TABLE $GEO_OBJECT_TABLE ( " +
                    "gid INTEGER PRIMARY KEY, " +
                    "geom TEXT, " +
                    "name TEXT, " +
                    "ct_id INTEGER, " +
                    "ms_id INTEGER, " +
                    "particle_id INTEGER, " +
                    "date_start TEXT, " +
                    "date_end TEXT, " +
                    "type INTEGER, " +
                    "FOREIGN KEY (particle_id) REFERENCES $PARTICLE_TABLE(particle_id), " +
                    "FOREIGN KEY (ms_id) REFERENCES $MONITORING_SESSION_TABLE(ms_id), " +
                    "FOREIGN KEY (ct_id) REFERENCES $CULTURE_TYPE_TABLE(ct_id)" +
                    ");"
        db.execSQL(GEO_OBJECT_TABLE_CREATE)


        val PARTICLE_TABLE_CREATE =
            "CREATE TABLE $PARTICLE_TABLE ( " +
                    "particle_id INTEGER PRIMARY KEY, " +
                    "farm_id INTEGER, " +
                    "FOREIGN KEY (farm_id) REFERENCES $FARM_TABLE(farm_id)" +
                    ");"
        db.execSQL(PARTICLE_TABLE_CREATE)


        val MONITORING_SESSION_TABLE_CREATE =
            "CREATE TABLE $MONITORING_SESSION_TABLE ( " +
                    "ms_id INTEGER PRIMARY KEY, " +
                    "user_id INTEGER, " +
                    "date_start TEXT, " +
                    "date_end TEXT, " +
                    "harvest INTEGER, " +
                    "FOREIGN KEY (user_id) REFERENCES $ABDS_USER_TABLE(user_id)" +
                    ");"
        db.execSQL(MONITORING_SESSION_TABLE_CREATE)


        // The row for one task assigned on one geo object. state drives the sync rules, the expiry
        // check and the sent/unsent queries; geom and prec_in_m hold the position recorded for it.
        val TASK_ON_GEO_OBJECT_TABLE_CREATE =
            "CREATE TABLE $TASK_ON_GEO_OBJECT_TABLE ( " +
                    "togo_id INTEGER PRIMARY KEY, " +
                    "timestamp_assignment TEXT, " +
                    "timestamp_end TEXT, " +
                    "timestamp_completed TEXT, " +
                    "state INTEGER, " +
                    "user_id INTEGER, " +
                    "gid INTEGER, " +
                    "geom TEXT, " +
                    "prec_in_m INTEGER, " +
                    "task_id INTEGER, " +
                    "scheduled INTEGER, " +
                    "FOREIGN KEY (gid) REFERENCES $GEO_OBJECT_TABLE(gid), " +
                    "FOREIGN KEY (task_id) REFERENCES $TASK_TABLE(task_id), " +
                    "FOREIGN KEY (user_id) REFERENCES $ABDS_USER_TABLE(user_id)" +
                    ");"
        db.execSQL(TASK_ON_GEO_OBJECT_TABLE_CREATE)


        val ANSWER_TABLE_CREATE = "CREATE TABLE $ANSWER_TABLE ( " +
                "answer_id TEXT PRIMARY KEY, " +
                "question_id TEXT, " +
                "text TEXT, " +
                "go_to TEXT, " +
                "FOREIGN KEY (question_id) REFERENCES $QUESTION_TABLE(question_id)" +
                ");"
        db.execSQL(ANSWER_TABLE_CREATE)


        // The composite key allows each answer id at most once per task on a geo object, so a
        // second insert of the same pair fails, and resync must delete first.
        val GIVEN_ANSWER_TABLE_CREATE =
            "CREATE TABLE $GIVEN_ANSWER_TABLE ( " +
                    "answer_id TEXT, " +
                    "togo_id INTEGER, " +
                    "cache INTEGER, " +
                    "text TEXT, " +
                    "FOREIGN KEY (togo_id) REFERENCES $TASK_ON_GEO_OBJECT_TABLE(togo_id), " +
                    "FOREIGN KEY (answer_id) REFERENCES $ANSWER_TABLE(answer_id), " +
                    "PRIMARY KEY (togo_id, answer_id)" +
                    ");"
        db.execSQL(GIVEN_ANSWER_TABLE_CREATE)


    }

    /**
     * Drops every table and creates them again, so no local data is carried across a version
     * change. This runs only if the version passed to the superclass is raised above 1.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // These names repeat the ones in onCreate; they must stay in step or a renamed table would
        // survive the drop and make the plain CREATE TABLE fail.
        val ABDS_USER_TABLE = "abds_user"
        val USER_IN_FARM_TABLE = "user_in_farm"
        val FARM_TABLE = "farm"
        val GEO_OBJECT_TABLE = "geo_object"
        val TASK_TABLE = "task"
        val TASK_ON_GEO_OBJECT_TABLE = "task_on_geo_object"
        val QUESTION_TABLE = "question"
        val ANSWER_TABLE = "answer"
        val GIVEN_ANSWER_TABLE = "given_answer"
        var CULTURE_TABLE = "culture"
        var CULTURE_TYPE_TABLE = "culture_type"
        var PARTICLE_TABLE = "particle"
        var MONITORING_SESSION_TABLE = "monitoring_session"

        // Each drop passes ifExists = true, so a table missing from an older schema does not abort
        // the upgrade.
        db.dropTable(ABDS_USER_TABLE, true)
        db.dropTable(FARM_TABLE, true)
        db.dropTable(USER_IN_FARM_TABLE, true)
        db.dropTable(CULTURE_TABLE, true)
        db.dropTable(CULTURE_TYPE_TABLE, true)
        db.dropTable(TASK_TABLE, true)
        db.dropTable(QUESTION_TABLE, true)
        db.dropTable(GEO_OBJECT_TABLE, true)
        db.dropTable(PARTICLE_TABLE, true)
        db.dropTable(MONITORING_SESSION_TABLE, true)
        db.dropTable(TASK_ON_GEO_OBJECT_TABLE, true)
        db.dropTable(ANSWER_TABLE, true)
        db.dropTable(GIVEN_ANSWER_TABLE, true)
        // Rebuilds the full schema on the now-empty database, which is why every table must be
        // dropped first.
        onCreate(db)
    }


    /**
     * Reads the whole key column and removes duplicates in memory; the element type is whatever
     * the parser yields, which matters for the equality test in checkAndInsert.
     */
    fun getDistinctID(tableName: String, uniqueColumn: String, parser: RowParser<out Any>): List<Any> {
        val db = readableDatabase
        return db.select(tableName, uniqueColumn).parseList(parser).distinct()
    }



    /**
     * Turns each object into one ContentValues by reflection over the declared fields of T, using
     * each field name as the column name. It is inline and reified so T's class is known at run
     * time; a field with no matching column makes that row's insert fail.
     */
    @Throws(IllegalAccessException::class)
    private inline fun <reified T : Any> createContentValuesList(
        listOfT: MutableList<T>
    ): MutableList<ContentValues> {
        val contentValuesList = mutableListOf<ContentValues>()
        // declaredFields covers only fields declared in T itself, not inherited ones.
        val fields = T::class.java.declaredFields

        for (element in listOfT) {
            var contentValues = ContentValues()
            for (f in fields) {
                // Private Kotlin backing fields must be made accessible before get can read them.
                f.isAccessible = true
                val fName = f.name
                // Skips the serialization field, the Parcelable CREATOR and the instrumentation
                // field, none of which is a column.
                if (!fName.equals("serialVersionUID") && !fName.equals("\$change") && !fName.equals("CREATOR")) {
                    // A null field is left out entirely, so the column takes its default (NULL)
                    // instead of an explicit value.
                    f.get(element)?.let {
                        contentValues = putValue(contentValues, fName, it)
                    }
                }
            }
            contentValuesList.add(contentValues)
        }
        return contentValuesList

    }

    /**
     * Only String and Int values are stored as such; any other type, for example a Long or Boolean
     * field, is written as NULL under its name.
     */
    fun putValue(contentValues: ContentValues, fName: String, fValue: Any): ContentValues {
        if (fValue is String) {
            contentValues.put(fName, fValue)
        } else if (fValue is Int) {
            contentValues.put(fName, fValue)
        } else {
            contentValues.putNull(fName)
        }
        return contentValues
    }

    /**
     * Inserts only the rows whose key value is not already in listID, normally the result of
     * getDistinctID on the same column. The test is equals on boxed values, so an Int key in the
     * ContentValues never matches a Long in the list.
     */
    fun checkAndInsert(tableName: String, uniqueColumn: String, values: MutableList<ContentValues>, listID: List<Any>) {
        val db = writableDatabase
        for(value in values) {
            val v = value.get(uniqueColumn)
            // Keys inserted earlier in this same loop are not added to listID, so duplicates
            // within values are not filtered here.
            if (!listID.contains(v)){
                db.insert(tableName, null, value)
            }
        }
    }

    /**
     * SQLiteDatabase.insert returns -1 instead of throwing on a constraint failure, and the result
     * is ignored, so a conflicting row is silently skipped.
     */
    fun insert(tableName: String, values: List<ContentValues>) {
        val db = writableDatabase
        for(value in values) {
            db.insert(tableName, null, value)
        }
    }

    /**
     * Merges server geo objects by gid: an unknown gid is inserted, and a known one only ever has
     * its geom changed; other fields of a known row stay as they are locally.
     */
    fun syncLocalGeoObjectWithServerData(updatedList: List<GeoObject>){
        val db = writableDatabase
        val localList = db.select(
            "geo_object"
        ).parseList(classParser<GeoObject>())
        // Indexing local rows by gid keeps the loop below at one map lookup per server item
        // instead of a scan.
        val localMap = mutableMapOf<Int, GeoObject>()
        for (item in localList.iterator()){
            localMap.put(item.gid, item)
        }
        for(updatedItem in updatedList){
            val id = updatedItem.gid
            if (localMap.containsKey(id)){
                val localItem = localMap.get(id)!!
                if(localItem.geom != updatedItem.geom){
                    // A differing geom is written only when the local value is null or the server
                    // sends a non-null value. So local null and server "A" updates, local "A" and
                    // server "B" updates, but local "A" and server null is left alone.
                    if(localItem.geom == null || updatedItem.geom != null){
                        db.update("geo_object", "geom" to updatedItem.geom)
                            .whereArgs("gid = {gid}", "gid" to id)
                            .exec()
                    }
                }
            }else{
                // An unknown gid is inserted with every non-null field of the server object,
                // mapped by field name.
                insert("geo_object", createContentValuesList(mutableListOf(updatedItem)))
            }
        }
    }

    /**
     * Merges server tasks by togo_id and returns the ids that were inserted or updated, which
     * syncLocalGivenAnswerWithServerData needs to know whose answers to replace.
     */
    fun syncLocalTaskOnGeoObjectWithServerData(updatedList: List<TaskOnGeoObjectBSMS>): MutableList<Int> {
        val db = writableDatabase
        val updatedOrNewIdList = mutableListOf<Int>()
        val localList = db.select(
            "task_on_geo_object"
        ).parseList(classParser<TaskOnGeoObjectBSMS>())
        val localMap = mutableMapOf<Int, TaskOnGeoObjectBSMS>()
        for (localItem in localList.iterator()){
            localMap.put(localItem.togo_id, localItem)
        }
        for(updatedItem in updatedList){
            val id = updatedItem.togo_id
            if (localMap.containsKey(id)){
                val localItem = localMap.get(id)!!
                val localItemState = localItem.state
                val updatedItemState = updatedItem.state
                var update = false
                // Apart from this one transition out of EXPIRED, a server EXPIRED state never
                // overwrites the local row.
                if(localItemState == STATE.EXPIRED.value && updatedItemState == STATE.COMPLETED_AND_UPLOADED.value){
                    //(da scaduto a completato-inviato su ADBS)
                    update = true
                }else if (updatedItemState != STATE.EXPIRED.value){
                    // Plain numeric comparison of state values: local 2 and server 3 updates,
                    // local 3 and server 3 does not, and local 3 with server 2 does not.
                    if(localItemState < updatedItemState){
                        //si aggiorna perchè ha nuovi dati di uno stato superiore
                        update = true
                    }
                }
                // Only geom, prec_in_m, timestamp_completed, user_id and state are copied;
                // assignment and end timestamps keep their local values.
                if(update){
                    //aggiornare tutto
                    db.update(
                        "task_on_geo_object",
                        "geom" to updatedItem.geom,
                        "prec_in_m" to updatedItem.prec_in_m,
                        "timestamp_completed" to updatedItem.timestamp_completed,
                        "user_id" to updatedItem.user_id,
                        "state" to updatedItem.state
                    )
                        .whereArgs("togo_id = {togo_id}", "togo_id" to id)
                        .exec()
                    updatedOrNewIdList.add(updatedItem.togo_id)
                }
            }else{
                // A togo_id not found locally is inserted with every non-null field, mapped by
                // field name.
                insert("task_on_geo_object", createContentValuesList(mutableListOf(updatedItem)))
                updatedOrNewIdList.add(updatedItem.togo_id)
            }
        }
        return updatedOrNewIdList
    }

    /**
     * Works only on the togo ids passed in, normally the list returned by
     * syncLocalTaskOnGeoObjectWithServerData; server answers for any other task are ignored, and a
     * listed task with no server answers is left untouched.
     */
    fun syncLocalGivenAnswerWithServerData(updatedList: List<GivenAnswerBSMS>, updatedTogoIdList: List<Int>) {
        val db = writableDatabase
        // distinct() makes the query SELECT DISTINCT, so each task with local answers appears
        // once.
        val localTogoIdList = db.select(
            "given_answer", "togo_id"
        ).distinct().parseList(intParser)

        // Groups the server answers by togo_id so each task's rows can be replaced in one step.
        // For answers (A1, 7), (A2, 7) and (A3, 9) it becomes {7: [A1, A2], 9: [A3]}.
        val updatedMap = mutableMapOf<Int, MutableList<GivenAnswerBSMS>>()

        for (updatedItem in updatedList){
            val id = updatedItem.togo_id
            if(!updatedMap.containsKey(id)){
                updatedMap.put(id, mutableListOf(updatedItem))
            }else{
                val updatedItemList = updatedMap.get(id)!!
                updatedItemList.add(updatedItem)
                updatedMap.put(id, updatedItemList)
            }
        }

        for(updatedTogoId in updatedTogoIdList){
            // A task that already has local answers keeps them unless the server sends its own.
            // Then its old rows and cached picture files are removed before the new rows go in,
            // because (togo_id, answer_id) is the primary key.
            if(localTogoIdList.contains(updatedTogoId) && updatedMap.containsKey(updatedTogoId)){
                //deletare tutto e inserire
                deleteLocalGivenAnswerByTogoId(updatedTogoId)
                insert("given_answer", createContentValuesList(updatedMap.get(updatedTogoId)!!))
            }else if(updatedMap.containsKey(updatedTogoId)){
                //semplicemente inserire
                insert("given_answer", createContentValuesList(updatedMap.get(updatedTogoId)!!))
            }
        }
    }

    /**
     * Removes every given answer of one task, first collecting the stored picture paths of cached
     * picture answers so their files go as well.
     */
    fun deleteLocalGivenAnswerByTogoId(togoId: Int){
        val db = writableDatabase
        // Only answers whose question is a picture reply and whose cache flag is set are read;
        // their text holds one or more comma-separated file paths.
        val imageStrList = db.select("given_answer AS ga " +
                "INNER JOIN answer AS a ON ga.answer_id = a.answer_id " +
                "INNER JOIN question AS q ON a.question_id = q.question_id " +
                "WHERE ga.togo_id = $togoId AND q.reply_type = ${REPLY_TYPE.PICTURE.value} AND ga.cache = ${CACHE.CACHED.value}",
            "ga.text"
            ).parseList(stringParser)
        for (imageStr in imageStrList) {
            var splitted = imageStr.split(',') as MutableList<String>
            deleteFileFromPathList(splitted)
        }
        // Runs after the file step, whether or not any picture rows were found.
        db.delete("given_answer", "togo_id = {togo_id}", "togo_id" to togoId)
    }

    /**
     * Moves a task and its given answers from a locally made togo_id to the id the server gave it,
     * and marks the task as sent. The task row changes first; both updates match on the old id,
     * and they are not wrapped in a transaction.
     */
    fun updateNotScheduledTaskAsSent(localTogoId: Int, serverTogoId: Int){
        val db = writableDatabase
        db.update("task_on_geo_object", "togo_id" to serverTogoId, "state" to STATE.COMPLETED_AND_UPLOADED.value)
            .whereArgs("togo_id == {togo_id}", "togo_id" to localTogoId)
            .exec()
        db.update("given_answer", "togo_id" to serverTogoId)
            .whereArgs("togo_id == {togo_id}", "togo_id" to localTogoId)
            .exec()
    }

    /**
     * Used when the task already has the server's id, so only the state changes.
     */
    fun updateTaskAsSent(togoId: Int) {
        val db = writableDatabase
        db.update("task_on_geo_object", "state" to STATE.COMPLETED_AND_UPLOADED.value)
            .whereArgs("togo_id == {togo_id}", "togo_id" to togoId)
            .exec()
    }

    /**
     * Returns every task on a geo object joined with its task, geo object and, where present,
     * culture, particle and farm, one row per task on a geo object.
     */
    fun getTaskOnGeoObjectExtended() : MutableList<TaskOnGeoObjectExtended>{
        val db = readableDatabase
        val togoExtendedParser: RowParser<TaskOnGeoObjectExtended> = classParser<TaskOnGeoObjectExtended>()
        var togoExtended = arrayListOf<TaskOnGeoObjectExtended>()
        // The inner joins drop tasks whose task or geo object row is missing; the left joins give
        // NULL culture, particle and farm columns, for example for point objects with no ct_id.
        val queryTaskOnGeoObjectExtended: SelectQueryBuilder = db.select("task_on_geo_object AS togo " +
                "INNER JOIN task AS t ON togo.task_id = t.task_id " +
                "INNER JOIN geo_object AS go ON togo.gid = go.gid " +
                "LEFT JOIN culture_type AS ct ON ct.ct_id = go.ct_id " +
                "LEFT JOIN culture AS c ON c.culture_id = ct.culture_id " +
                "LEFT JOIN particle AS p ON p.particle_id = go.particle_id " +
                "LEFT JOIN farm AS f ON f.farm_id = p.farm_id ",
            // task_on_geo_object:
            "togo.togo_id",
            "togo.timestamp_assignment",
            "togo.timestamp_end",
            "togo.timestamp_completed",
            "togo.state",
            "togo.user_id",

            // geo_object:
            "go.date_start",
            "go.date_end",
            "go.type",
            "togo.gid",
            "go.name",

            "go.ct_id",
            "c.culture_id",
            "c.name",

            // task
            "t.task_id",
            "t.name",

            // (particle)
            "p.particle_id",
            "f.farm_id",
            "f.name"
        )

        // classParser fills the constructor by position, so the selected columns must stay in the
        // same order and count as TaskOnGeoObjectExtended's parameters.
        val list: List<TaskOnGeoObjectExtended> = queryTaskOnGeoObjectExtended.parseList(
            togoExtendedParser
        )
        togoExtended.addAll(list)
        Log.v("[TOGO]", togoExtended.toString())

        return togoExtended
    }

    /**
     * Loads the whole joined list and filters it in memory; first() throws NoSuchElementException
     * when no row has this id.
     */
    fun getTogoById(togoId: Int) : TaskOnGeoObjectExtended {
        return getTaskOnGeoObjectExtended().filter { it.id_togo == togoId }.first()
    }

    /**
     * anko's parseSingle throws unless the query returns exactly one row, so an unknown gid raises
     * an exception instead of returning null.
     */
    fun getGeomByGid(gid: Int): String?{
        val db = readableDatabase
        return db.select("geo_object", "geom")
            .whereArgs("gid == {gid}","gid" to gid)
            .parseSingle(stringParser)
    }

    /**
     * NULL geoms are filtered out here, but the declared element type stays nullable.
     */
    fun getGeoObjectsFeatures() : List<String?>{
        val db = readableDatabase
        return db.select("geo_object", "geom")
            .parseList(stringParser).filterNot{
                it == null
            }
    }

    /**
     * The parser takes gid and type as Int, so a NULL in either column does not fit these non-null
     * parameters.
     */
    fun getOperationalGeoObjectInfo() : List<Triple<Int, String?, Int>>{
        val db = readableDatabase
        return db.select("geo_object", "gid", "geom", "type")
            .parseList(
                rowParser { gid: Int, geom: String?, type: Int -> Triple(gid, geom, type) }
            )
    }

    // Task id for a not scheduled task on the geo object, depending on its type; -1 for other types
    fun getNotScheduledTaskIdByGid(gid: Int): Int{
        val db = readableDatabase
        var taskId = -1
        // parseSingle throws if the gid is unknown.
        val type = db.select("geo_object", "type")
            .whereArgs("gid == {gid}","gid" to gid)
            .parseSingle(intParser)
        when (type){
            // For a polygon the task is found through its culture type and culture; parseSingle
            // throws if that chain gives no task or more than one.
            GEO_OBJECT_TYPE.POLYGON.value -> {
                taskId = db.select("geo_object AS go " +
                        "INNER JOIN culture_type AS ct ON go.ct_id = ct.ct_id " +
                        "INNER JOIN culture AS c ON ct.culture_id = c.culture_id " +
                        "INNER JOIN task AS t ON t.culture_id = c.culture_id", "task_id")
                    .whereArgs("go.gid == {gid}","gid" to gid)
                    .parseSingle(intParser)
            }

            // A point object always maps to the fixed trap task id, with no database lookup.
            GEO_OBJECT_TYPE.POINT.value -> {
                taskId = TASK_IDS.TRAP_ACTIVE.value
            }
        }
        return taskId
    }

    /**
     * Throws through parseSingle if the task id is not present exactly once.
     */
    fun getTaskNameByTaskId(taskId: Int): String{
        val db = readableDatabase
        return db.select("task", "name")
            .whereArgs("task_id == {task_id}","task_id" to taskId)
            .parseSingle(stringParser)
    }

    //for gps check
    fun isGpsRequired(taskId: Int): Boolean{
        val db = readableDatabase
        var gpsIsRequired = false
        val required = db.select("task", "gps_required")
            .whereArgs("task_id == {task_id}","task_id" to taskId)
            .parseSingle(intParser)
        // Only the stored value 1 counts as required; 0, any other number or NULL read as 0 gives
        // false.
        if(required == 1){
            gpsIsRequired = true
        }
        return gpsIsRequired
    }

    /**
     * Unlike most lookups here, a missing task or geo object gives a pair of empty strings instead
     * of an exception.
     */
    fun getTaskNameAndGeoObjectNameByTaskOnGeoObjectId(togoId: Int): Pair<String, String>{
        val db = readableDatabase
        val out = db.select("task_on_geo_object AS togo " +
                "INNER JOIN task AS t ON togo.task_id = t.task_id " +
                "INNER JOIN geo_object AS go ON togo.gid = go.gid",
            "t.name",
            "go.name"
        ).whereArgs(
            "togo_id == {togo_id}",
            "togo_id" to togoId
        )
            .parseList(rowParser { taskName: String, geoObjectName: String -> Pair(taskName, geoObjectName) })
        if (out.isNotEmpty()){
            return out.first()
        }
        return Pair("", "")
    }

    fun getGeoObjectNameByGid(gid: Int): String{
        val db = readableDatabase
        val out = db.select("geo_object", "name")
            .whereArgs(
                "gid == {gid}",
                "gid" to gid
            ).parseList(stringParser)
        // first() throws NoSuchElementException if the gid is not found.
        return out.first()
    }

    /**
     * Returns (culture name, culture type name) for a polygon and (null, null) for any other type.
     */
    fun getCultureNameAndCultureTypeNameByGid(gid: Int): Pair<String?, String?>{
        val db = readableDatabase
        lateinit var culturePair: Pair<String?, String?>
        val type = db.select("geo_object", "type")
            .whereArgs(
                "gid == {gid}",
                "gid" to gid
            )
            .parseSingle(intParser)
        when (type) {
            GEO_OBJECT_TYPE.POLYGON.value -> {
                // The inner joins require ct_id and culture_id to resolve; if they do not,
                // parseSingle throws instead of yielding nulls.
                culturePair = db.select(
                    "geo_object AS go " +
                            "INNER JOIN culture_type AS ct ON go.ct_id = ct.ct_id " +
                            "INNER JOIN culture AS c ON ct.culture_id = c.culture_id",
                    "c.name",
                    "ct.name"
                )
                    .whereArgs(
                        "gid == {gid}", "gid" to gid
                    )
                    .parseSingle(rowParser { cultureName: String?, cultureTypeName: String? -> Pair(cultureName, cultureTypeName) })

                return Pair(culturePair.first, culturePair.second)
            }
            else -> {
                return Pair(null, null)
            }
        }
    }

    /**
     * Expects exactly one row in abds_user; with none or several, parseSingle throws.
     */
    fun getUserID(): Int{
        val db = readableDatabase
        return db.select("abds_user", "user_id")
            .parseSingle(intParser)
    }

    fun isOnlyBMSBUser(): Boolean {
        val db = readableDatabase
        val userFarmIdList = db.select("user_in_farm", "farm_id")
            .parseList(intParser)
        // True only when the user is linked to exactly one farm and its id is 4; one farm with
        // another id, or two farms including 4, both give false.
        if(userFarmIdList.size == 1 && userFarmIdList.get(0) == 4){
            return true
        }
        return false
    }

    /**
     * Marks as EXPIRED every task that is not completed, sent or already expired and whose end
     * date lies before currentDate. ParseException propagates if a timestamp_end does not start
     * with a date in this format.
     */
    @Throws(ParseException::class)
    fun checkForExpiredTaskAndUpdateState(currentDate: Date){
        val db = writableDatabase
        // The WHERE clause is placed in the table string because select builds "SELECT columns
        // FROM" followed by that text.
        val pairList = db.select("task_on_geo_object AS togo " +
                "WHERE togo.state != " + STATE.COMPLETED.value + " AND " +
                "togo.state != " + STATE.COMPLETED_AND_UPLOADED.value + " AND " +
                "togo.state != " + STATE.EXPIRED.value,
            "togo_id",
            "timestamp_end"
        )
            .parseList(rowParser { togoId: Int, timestampEnd: String -> Pair(togoId, timestampEnd) })
        if(!pairList.isNullOrEmpty()){
            var togoListToUpdateAsExpired = arrayListOf<Int>()
            // parse(String) reads only the leading year-month-day and ignores the time part, so a
            // timestamp_end with a clock time is compared as midnight at the start of its day.
            val formatter = SimpleDateFormat("yyyy-MM-dd")
            for (item in pairList.iterator()){
                val timestampEndDate = formatter.parse(item.second)
                // compareTo below zero means the end lies strictly before currentDate; a task
                // ending at the same instant is not expired.
                if(timestampEndDate.compareTo(currentDate) < 0){
                    //timestampEndDate è precedente a currentDate e quindi
                    //aggiorno lo stato in EXPIRED
                    togoListToUpdateAsExpired.add(item.first)

                }
            }
            // Each id is updated with its own statement, with no transaction around the loop.
            if(!togoListToUpdateAsExpired.isNullOrEmpty()){
                for(togoId in togoListToUpdateAsExpired){
                    db.update("task_on_geo_object", "state" to STATE.EXPIRED.value)
                        .whereArgs("togo_id == {togo_id}", "togo_id" to togoId)
                        .exec()
                }
            }
        }
    }

    /**
     * Gives an id for a task made on the device, kept below zero so it cannot clash with server
     * ids, which updateNotScheduledTaskAsSent later swaps in. With ids [5, -1, -3] the result is
     * -4; with [5, 7] or none at all it is -1.
     */
    fun getIdForNotScheduledTaskOnGeoObject(): Int{
        val db = readableDatabase
        val listID = db.select("task_on_geo_object", "togo_id")
            .parseList(intParser)
        if(listID.isEmpty()){
            return -1
        }
        return if(listID.min()!!<0){listID.min()!!-1}else{-1}
    }

    /**
     * Throws through parseSingle if the question id is not stored exactly once.
     */
    fun getQuestionWithAnswers(questionId: String, gid: Int): QuestionExtendedBSMS{
        Log.v("[GetQuestionWithAns]", questionId)
        val db = readableDatabase
        val questionParser = classParser<QuestionBSMS>()
        val questionQuery: SelectQueryBuilder = db.select(
            "question q"
        ).whereArgs("q.question_id = {question_id}", "question_id" to questionId)
        val question = questionQuery.parseSingle(questionParser)
        // A question with the QUERY reply type gets answers computed from what was already
        // answered on this geo object; every other type gets its stored answers.
        if(question.reply_type == REPLY_TYPE.QUERY.value){
            return QuestionExtendedBSMS(question.question_id, question.text,question.reply_type, question.task_id, getDynamicAnswers(gid))
        }else{
            return QuestionExtendedBSMS(question.question_id, question.text,question.reply_type, question.task_id, getTargetQuestionAnswers(questionId))
        }
    }

    /**
     * Returns the id of the question a task starts from, which is then passed to
     * getQuestionWithAnswers.
     */
    fun getFirstQuestionFromTaskId(taskId: Int): String {
        Log.v("[GetFirstQFromTaskId]", taskId.toString())
        val db = readableDatabase
        return db.select("task","first_question")
            .whereArgs("task_id == {task_id}","task_id" to taskId)
            .parseSingle(stringParser)
    }

    /**
     * Returns the stored answers of one question in table order; an unknown id gives an empty
     * list.
     */
    private fun getTargetQuestionAnswers(questionId: String) : List<AnswerBSMS> {
        val answerParser: RowParser<AnswerBSMS> = classParser<AnswerBSMS>()
        val db = readableDatabase
        val answerQuery: SelectQueryBuilder = db.select("answer")
            .whereArgs("question_id = {question_id}", "question_id" to questionId)
        return answerQuery.parseList(answerParser)
    }

    /**
     * Builds answers at query time from the given answers recorded for this gid under task 2. Each
     * row has fixed first, second and fourth columns and a third column picked by the CASE from
     * the given answer id.
     */
    fun getDynamicAnswers(gid: Int): List<AnswerBSMS> {
        val db = readableDatabase
        // Given answer ids that match no WHEN get the empty string and are removed by the outer
        // WHERE. Each matching given answer yields its own row, so several rows can share the same
        // fixed answer id. The four columns map by position onto AnswerBSMS.
        val dynamicQuery = db.rawQuery(
            "select 'BMSB.ACT.Q1.A1', 'BMSB.ACT.Q1', text_to_show, 'BMSB.ACT.Q3' " +
                    "FROM (  " +
                    "SELECT ga.answer_id, ans.question_id,  CASE  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q2.A1' THEN 'Siepe/bordura drupe precoci (Prunus)'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q2.A2' THEN 'Siepe/bordura drupe tardive (Ligustrum)'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q2.A3' THEN 'Siepe/bordura bacche (Cornus, Rhamnus frangula, Viburnum)'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q2.A4' THEN 'Siepe/bordura samare e disamare (Acer, Fraxinus, Ailanthus)'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q2.A5' THEN 'Siepe/bordura pomacee (Pyracantha, Crataegus, Cotoneaster)'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q2.A6' THEN 'Siepe/bordura gelso (Morus)'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q2.A7' THEN 'Siepe/bordura edera'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q2.A8' THEN 'Siepe/bordura nocciolo'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q2.A9' THEN 'Altra siepe o bordura'  " +

                    "WHEN ga.answer_id = 'BMSB.INST.Q4.A1' THEN 'Giardino/boschetto sempreverdi'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q4.A2' THEN 'Giardino/boschetto Fagacee, Ulmacee, Malvales (quercia, olmo, tiglio)'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q4.A3' THEN 'Giardino/boschetto Salicacee (pioppo e salice)'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q4.A4' THEN 'Giardino/boschetto piante da frutto (fico, caco, pomacee e drupacee)'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q4.A5' THEN 'Giardino/boschetto Catalpa o Paulownia'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q4.A6' THEN 'Altro giardino o boschetto'  " +

                    "WHEN ga.answer_id = 'BMSB.INST.Q5.A1' THEN 'Fabbricato/i ad uso agricolo'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q7.A1' THEN 'Fabbricato/i ad uso abitativo'  " +

                    "WHEN ga.answer_id = 'BMSB.INST.Q10.A1' THEN 'Coltura estensiva soia'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q10.A2' THEN 'Coltura estensiva leguminose'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q10.A3' THEN 'Coltura estensiva mais'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q10.A4' THEN 'Coltura estensiva cereali autunno-vernini'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q10.A5' THEN 'Coltura estensiva pomodoro'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q10.A6' THEN 'Coltura estensiva colza'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q10.A7' THEN 'Coltura estensiva orticole'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q10.A8' THEN 'Altra coltura estensiva'  " +

                    "WHEN ga.answer_id = 'BMSB.INST.Q12.A1' THEN 'Coltura arborea melo'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q12.A2' THEN 'Coltura arborea pero'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q12.A3' THEN 'Coltura arborea pesco e nettarino'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q12.A4' THEN 'Coltura arborea albicocco'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q12.A5' THEN 'Coltura arborea susino'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q12.A6' THEN 'Coltura arborea ciliegio'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q12.A7' THEN 'Coltura arborea vite'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q12.A8' THEN 'Coltura arborea actinidia'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q12.A9' THEN 'Coltura arborea caco'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q12.A10' THEN 'Coltura arborea noce'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q12.A11' THEN 'Coltura arborea pioppo'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q12.A12' THEN 'Coltura arborea Paulownia'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q12.A13' THEN 'Altra coltura arborea'  " +

                    "WHEN ga.answer_id = 'BMSB.INST.Q14.A1' THEN 'Argine fiume'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q14.A2' THEN 'Argine canale'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q14.A3' THEN 'Fosso o scolina'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q14.A4' THEN 'Laghetto e bacino irriguo'  " +
                    "WHEN ga.answer_id = 'BMSB.INST.Q14.A5' THEN 'Altro argine o canale'  " +

                    "ELSE '' " +
                    " END AS text_to_show , " +
                    " ans.go_to " +
                    " FROM task_on_geo_object AS togo " +
                    " JOIN task AS t on togo.task_id = t.task_id " +
                    " JOIN given_answer AS ga ON togo.togo_id = ga.togo_id " +
                    " JOIN answer AS ans ON ans.answer_id = ga.answer_id " +
                    " JOIN question AS q ON q.question_id = ans.question_id " +
                    " WHERE togo.gid = "+gid+" AND  t.task_id = 2 ) AS sq2 WHERE text_to_show != '' ", null)
        return dynamicQuery.parseList(classParser<AnswerBSMS>())
    }

    /**
     * COMPLETED is the state between finishing a task and sending it; updateTaskAsSent and
     * updateNotScheduledTaskAsSent move a task on from it.
     */
    fun getUnSentTaskOnGeoObject() : List<TaskOnGeoObjectBSMS>{
        val db = readableDatabase
        return db.select(
            "task_on_geo_object")
            .whereArgs("state = ${STATE.COMPLETED.value}")
            .parseList(classParser<TaskOnGeoObjectBSMS>())
    }

    /**
     * Returns all given answers of the task, with no check on the task's state or the cache flag.
     */
    fun getUnSentGivenAnswerWithTogoId(togoId: Int): List<GivenAnswerBSMS>{
        val db = readableDatabase
        return db.select(
            "given_answer")
            .whereArgs("togo_id = $togoId")
            .parseList(classParser<GivenAnswerBSMS>())
    }

    fun getGeoObjectIDS(): List<Int> {
        val db = readableDatabase
        return db.select(
            "geo_object", "gid"
        ).parseList(intParser)
    }

    /**
     * For sent tasks, clears the cache flag on every picture answer that still has it and returns
     * the file paths those answers hold, one entry per comma-separated path.
     */
    fun cleanAnswersInCache(): MutableList<String> {
        val db = writableDatabase
        val pictureAbsolutePathList = mutableListOf<String>()
        // Only tasks already in COMPLETED_AND_UPLOADED are included, so pictures of unsent tasks
        // stay cached.
        val query = db.select("answer AS a " +
                "INNER JOIN given_answer AS ga ON a.answer_id = ga.answer_id " +
                "INNER JOIN question AS q ON q.question_id = a.question_id " +
                "INNER JOIN task_on_geo_object AS togo ON togo.togo_id = ga.togo_id " +
                "WHERE q.reply_type = " + REPLY_TYPE.PICTURE.value + " AND ga.cache = " + CACHE.CACHED.value + " AND " +
                "togo.state = " + STATE.COMPLETED_AND_UPLOADED.value,
            "ga.answer_id", "ga.togo_id", "ga.cache", "ga.text"

        )
        val parser : RowParser<GivenAnswerBSMS> = classParser<GivenAnswerBSMS>()
        val givenAnswerList : List<GivenAnswerBSMS> = query.parseList(parser)

        for(givenAnswer in givenAnswerList){
            // The flag is cleared in the database before the paths are returned, so once this
            // method runs these answers no longer show up as cached.
            db.update("given_answer", "cache" to CACHE.NOT_CACHED.value)
                .whereArgs("answer_id == {answer_id} AND " +
                        "togo_id == {togo_id}", "answer_id" to givenAnswer.answer_id, "togo_id" to givenAnswer.togo_id)
                .exec()
            // text is dereferenced with !!, so a cached picture answer with NULL text throws here.
            val givenAnswerAbsolutePathList = givenAnswer.text!!.split(",")
            for(absolutePath in givenAnswerAbsolutePathList){
                pictureAbsolutePathList.add(absolutePath)
            }
        }

        return pictureAbsolutePathList
    }

    /**
     * Builds one entry per given answer of the task, each with a single-answer list, so a question
     * answered twice appears twice.
     */
    fun getReSendInfosForTask(togoId: Int): MutableList<QuestionAnsweredExtendedBMSM>{
        val db = readableDatabase
        var outputAnsweredQuestionList = mutableListOf<QuestionAnsweredExtendedBMSM>()
        val answersParser: RowParser<AnswerBSMS> = classParser<AnswerBSMS>()
        val questioParser: RowParser<QuestionBSMS> = classParser<QuestionBSMS>()
        // The WHERE is part of the table string. The fourth column keeps the typed text for reply
        // types 1, 2, 6, 7 and 8 and uses the answer's stored text for the rest; the four columns
        // map by position onto GivenAnswerBSMS.
        val givenAnswerQuery = db.select(
            "given_answer AS ga " +
                    "INNER JOIN answer AS ans ON ga.answer_id = ans.answer_id  " +
                    "INNER JOIN question AS q ON q.question_id = ans.question_id " +
                    "WHERE togo_id = "+togoId,
            "ga.answer_id, ga.togo_id, ga.cache, CASE WHEN q.reply_type IN (1, 2, 6, 7, 8) THEN ga.text ELSE ans.text END "

            //in mezzo possiamo mettere altre colonne: es andare a prendere sempre text da answer
        )
        val parser : RowParser<GivenAnswerBSMS> = classParser<GivenAnswerBSMS>()
        val givenAnswerList : List<GivenAnswerBSMS> = givenAnswerQuery.parseList(parser)
        Log.v("[DB]", givenAnswerList.toString())

        //per ogni ga creo una coppia q/ga -> la raggruppo in lista di coppie

        for(givenAnswer in givenAnswerList.iterator()){
            Log.v("[DB]", givenAnswer.answer_id)
            val questionQuery : SelectQueryBuilder = db.select(
                "given_answer AS ga " +
                        "INNER JOIN answer AS a ON ga.answer_id = a.answer_id " +
                        "INNER JOIN question AS q ON a.question_id = q.question_id",
                "q.question_id, q.text, q.reply_type, q.task_id"
            ).whereArgs("ga.answer_id = {answer_id}", "answer_id" to givenAnswer.answer_id)

            // The question is found through the answer id alone; get(0) throws
            // IndexOutOfBoundsException if the answer has no question.
            val question = questionQuery.parseList(questioParser).get(0)
            outputAnsweredQuestionList.add(QuestionAnsweredExtendedBMSM(question.question_id, question.text, question.reply_type, mutableListOf(givenAnswer)))
        }
        return outputAnsweredQuestionList
    }

    /**
     * Like getReSendInfosForTask, but groups the given answers under their question. Answers A1
     * (q1), A2 (q2), A3 (q1) give [q1: A1, A3] and [q2: A2].
     */
    fun getRecapInfosForTask(TOGOId : Int): MutableList<QuestionAnsweredExtendedBMSM> {
        val db = readableDatabase
        lateinit var outputAnsweredQuestionList : MutableList<QuestionAnsweredExtendedBMSM>
        // mutableMapOf keeps insertion order, so questions come out in the order their first
        // answer was read.
        val outputAnsweredQuestionMap = mutableMapOf<String, QuestionAnsweredExtendedBMSM>()
        val givenAnswersParser: RowParser<GivenAnswerBSMS> = classParser<GivenAnswerBSMS>()
        val questionParser: RowParser<QuestionBSMS> = classParser<QuestionBSMS>()
        val givenAnswerQuery = db.select(
            "given_answer AS ga INNER JOIN answer AS ans ON ga.answer_id = ans.answer_id  INNER JOIN question AS q ON q.question_id = ans.question_id WHERE togo_id = $TOGOId",
            "ga.answer_id, ga.togo_id, ga.cache, CASE WHEN q.reply_type IN (1, 2, 6, 7, 8) THEN ga.text ELSE ans.text END "

            //in mezzo possiamo mettere altre colonne: es andare a prendere sempre text da answer
        )
        val givenAnswerList : List<GivenAnswerBSMS> = givenAnswerQuery.parseList(givenAnswersParser)
        Log.v("[DB] Ans", givenAnswerList.toString())

        //per ogni ga raggruppo le risposte date per domanda

        for(givenAnswer in givenAnswerList.iterator()){
            Log.v("[DB]", givenAnswer.answer_id)
            val questionQuery : SelectQueryBuilder = db.select(
                "given_answer AS ga INNER JOIN answer AS ans ON ga.answer_id = ans.answer_id INNER JOIN question AS q ON ans.question_id = q.question_id",
                "q.question_id, q.text, q.reply_type, q.task_id"
            ).whereArgs("ga.answer_id = {answer_id}", "answer_id" to givenAnswer.answer_id)

            val list = questionQuery.parseList(questionParser)
            val question = list.get(0)
            var currentList = arrayListOf<GivenAnswerBSMS>()
            // Each step copies the earlier answers into a new list and replaces the map entry,
            // rather than changing the old list.
            if (outputAnsweredQuestionMap.containsKey(question.question_id)){
                val qae = outputAnsweredQuestionMap.get(question.question_id)!!
                currentList.addAll(qae.givenAnswers)
                currentList.add(givenAnswer)
            }else{
                currentList.add(givenAnswer)
            }
            outputAnsweredQuestionMap.put(question.question_id,
                QuestionAnsweredExtendedBMSM(question.question_id, question.text, question.reply_type, currentList)
            )
        }
        outputAnsweredQuestionList = arrayListOf<QuestionAnsweredExtendedBMSM>()
        for(aq in outputAnsweredQuestionMap.values) outputAnsweredQuestionList.add(aq)

        return outputAnsweredQuestionList
    }

    /**
     * Reads every row of any table with the parser the caller supplies, with no filter or order.
     */
    fun getDataInTable(tableName: String, parser: RowParser<out Any>): List<Any> {
        val db = readableDatabase
        return db.select(tableName).parseList(parser)
    }
    /**
     * Deletes all rows but keeps the tables, so the schema needs no rebuild afterwards; the names
     * must match those in onCreate.
     */
    fun deleteDatabase(){
        val db = writableDatabase
        val ABDS_USER_TABLE = "abds_user"
        val USER_IN_FARM_TABLE = "user_in_farm"
        val FARM_TABLE = "farm"
        val GEO_OBJECT_TABLE = "geo_object"
        val TASK_TABLE = "task"
        val TASK_ON_GEO_OBJECT_TABLE = "task_on_geo_object"
        val QUESTION_TABLE = "question"
        val ANSWER_TABLE = "answer"
        val GIVEN_ANSWER_TABLE = "given_answer"
        var CULTURE_TABLE = "culture"
        var CULTURE_TYPE_TABLE = "culture_type"
        var PARTICLE_TABLE = "particle"
        var MONITORING_SESSION_TABLE = "monitoring_session"

        // SQLite leaves foreign keys unenforced unless they are turned on, so the order of these
        // deletes does not matter.
        db.delete(ABDS_USER_TABLE)
        db.delete(FARM_TABLE)
        db.delete(USER_IN_FARM_TABLE)
        db.delete(CULTURE_TABLE)
        db.delete(CULTURE_TYPE_TABLE)
        db.delete(TASK_TABLE)
        db.delete(QUESTION_TABLE)
        db.delete(GEO_OBJECT_TABLE)
        db.delete(PARTICLE_TABLE)
        db.delete(MONITORING_SESSION_TABLE)
        db.delete(TASK_ON_GEO_OBJECT_TABLE)
        db.delete(ANSWER_TABLE)
        db.delete(GIVEN_ANSWER_TABLE)
    }

    /**
     * Inserts one fixed scheduled passive-trap task with togo_id 999 through the reflection
     * mapper; on a second call the primary key clashes and insert skips the row.
     */
    @Throws(IllegalAccessException::class)
    fun fillDatabaseWithPassiveTask(context: Context) {
        // Fetches the singleton again instead of using this; after the first construction both are
        // the same object.
        val myDb = DbOpenHelper.getInstance(context)
        var togoContentValues: MutableList<ContentValues>
        val taskOnGeoObjectList : MutableList<TaskOnGeoObjectBSMS>
        //mettere fittizio con timestampAss prima di adesso e timestempEnd ultimo giorno ora 23.59.59

        taskOnGeoObjectList = mutableListOf(
            TaskOnGeoObjectBSMS(999, "2020-04-06 08:00:00", "2020-04-12 23:59:59", "", STATE.TODO.value,  6, 90, "", 0, TASK_IDS.TRAP_PASSIVE.value, TASK_TYPE.SCHEDULED.value)
//          togo_id                     timestamp_assignment        timestamp_end       timestamp_completed       task_state_id     user_id     gid       geom    prec_in_m     task_id     scheduled
        )

        // timestamp_completed and geom are empty strings, not null, so they are written as values
        // rather than left out.
        togoContentValues = myDb.createContentValuesList(taskOnGeoObjectList)
        myDb.insert("task_on_geo_object", togoContentValues)
    }


}
