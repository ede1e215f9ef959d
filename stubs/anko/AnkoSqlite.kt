/*
 * Stand-in for Anko SQLite (org.jetbrains.anko:anko-sqlite), which no registry serves: the members
 * this app calls, written from its callers, over Android's own SQLiteDatabase. Values given to
 * whereArgs and delete are bound as query parameters.
 */
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Anko's helper counts nested use calls and closes the database when the outermost one returns,
 * while this one never closes it after use.
 */
abstract class ManagedSQLiteOpenHelper(
    ctx: Context,
    name: String?,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int
) : SQLiteOpenHelper(ctx, name, factory, version) {
    // The connection stays open: the helper's other methods keep using it.
    fun <T> use(f: SQLiteDatabase.() -> T): T = writableDatabase.f()
}

class SqlTypeModifier(val text: String)

class SqlType(val text: String) {
    operator fun plus(modifier: SqlTypeModifier) = SqlType("$text ${modifier.text}")
}

val INTEGER = SqlType("INTEGER")
val TEXT = SqlType("TEXT")
val PRIMARY_KEY = SqlTypeModifier("PRIMARY KEY")
val UNIQUE = SqlTypeModifier("UNIQUE")

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val ifNot = if (ifNotExists) "IF NOT EXISTS " else ""
    execSQL("CREATE TABLE $ifNot`$tableName` (${columns.joinToString { "${it.first} ${it.second.text}" }})")
}

fun SQLiteDatabase.dropTable(tableName: String, ifExists: Boolean = false) {
    execSQL("DROP TABLE ${if (ifExists) "IF EXISTS " else ""}`$tableName`")
}

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
    insert(tableName, null, values.toContentValues())

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>) =
    UpdateQueryBuilder(this, tableName, values.toContentValues())

fun SQLiteDatabase.delete(tableName: String, whereClause: String = "", vararg args: Pair<String, Any>): Int {
    val (where, bound) = bindArguments(whereClause, args)
    return delete(tableName, where.ifBlank { null }, bound)
}

fun SQLiteDatabase.select(tableName: String, vararg columns: String) = SelectQueryBuilder(this, tableName, columns)

class UpdateQueryBuilder(private val db: SQLiteDatabase, private val tableName: String, private val values: ContentValues) {
    private var where: String? = null
    private var bound: Array<String>? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any>): UpdateQueryBuilder {
        bindArguments(select, args).let { where = it.first; bound = it.second }
        return this
    }

    fun exec(): Int = db.update(tableName, values, where, bound)
}

class SelectQueryBuilder(private val db: SQLiteDatabase, private val tableName: String, private val columns: Array<out String>) {
    private var distinct = false
    private var where: String? = null
    private var bound: Array<String>? = null

    fun distinct(): SelectQueryBuilder {
        distinct = true
        return this
    }

    fun whereArgs(select: String, vararg args: Pair<String, Any>): SelectQueryBuilder {
        bindArguments(select, args).let { where = it.first; bound = it.second }
        return this
    }

    fun <T> parseList(parser: RowParser<T>): List<T> = query().parseList(parser)

    fun <T> parseSingle(parser: RowParser<T>): T = query().parseSingle(parser)

    private fun query(): Cursor = db.query(distinct, tableName, columns.takeIf { it.isNotEmpty() }, where, bound, null, null, null, null)
}

interface RowParser<out T> {
    fun parseRow(columns: Array<Any?>): T
}

fun <T> Cursor.parseList(parser: RowParser<T>): List<T> = use {
    val rows = mutableListOf<T>()
    while (moveToNext()) rows.add(parser.parseRow(readRow()))
    rows
}

fun <T> Cursor.parseSingle(parser: RowParser<T>): T = use {
    check(count == 1) { "parseSingle accepts only cursors with a single row, not $count" }
    moveToFirst()
    parser.parseRow(readRow())
}

/** Builds T through the public constructor that takes as many values as the row has columns. */
inline fun <reified T : Any> classParser(): RowParser<T> = ClassParser(T::class.java)

class ClassParser<T>(private val type: Class<T>) : RowParser<T> {
    override fun parseRow(columns: Array<Any?>): T {
        val constructor = type.constructors.firstOrNull { it.parameterTypes.size == columns.size }
            ?: throw IllegalStateException("${type.name} has no constructor for ${columns.size} columns")
        val arguments = Array(columns.size) { convertColumn(columns[it], constructor.parameterTypes[it]) }
        return type.cast(constructor.newInstance(*arguments))
    }
}

inline fun <reified T1, reified T2, R> rowParser(crossinline parser: (T1, T2) -> R) = object : RowParser<R> {
    override fun parseRow(columns: Array<Any?>) = parser(
        convertColumn(columns[0], T1::class.java) as T1,
        convertColumn(columns[1], T2::class.java) as T2
    )
}

inline fun <reified T1, reified T2, reified T3, R> rowParser(crossinline parser: (T1, T2, T3) -> R) = object : RowParser<R> {
    override fun parseRow(columns: Array<Any?>) = parser(
        convertColumn(columns[0], T1::class.java) as T1,
        convertColumn(columns[1], T2::class.java) as T2,
        convertColumn(columns[2], T3::class.java) as T3
    )
}

/**
 * Anko's single-column parsers throw when a row has other than one column, while this one reads
 * the first column and ignores any others.
 */
private class SingleColumnParser<T>(private val type: Class<*>) : RowParser<T> {
    @Suppress("UNCHECKED_CAST")
    override fun parseRow(columns: Array<Any?>): T = convertColumn(columns[0], type) as T
}

val intParser: RowParser<Int> = SingleColumnParser(Int::class.java)
val stringParser: RowParser<String> = SingleColumnParser(String::class.java)

/** SQLite hands INTEGER columns over as Long and REAL ones as Double; callers declare Int and Float. */
fun convertColumn(value: Any?, type: Class<*>): Any? = when {
    value is Long && (type == Int::class.java || type == Int::class.javaObjectType) -> value.toInt()
    value is Double && (type == Float::class.java || type == Float::class.javaObjectType) -> value.toFloat()
    else -> value
}

private fun Cursor.readRow(): Array<Any?> = Array(columnCount) {
    when (getType(it)) {
        Cursor.FIELD_TYPE_NULL -> null
        Cursor.FIELD_TYPE_INTEGER -> getLong(it)
        Cursor.FIELD_TYPE_FLOAT -> getDouble(it)
        Cursor.FIELD_TYPE_BLOB -> getBlob(it)
        else -> getString(it)
    }
}

/**
 * Anko also accepts Boolean, Float, Short, Byte and ByteArray values, while here those throw
 * IllegalArgumentException.
 */
private fun Array<out Pair<String, Any?>>.toContentValues() = ContentValues().also { values ->
    for ((key, value) in this) when (value) {
        null -> values.putNull(key)
        is Int -> values.put(key, value)
        is Long -> values.put(key, value)
        is Double -> values.put(key, value)
        is String -> values.put(key, value)
        else -> throw IllegalArgumentException("Unsupported value for $key: $value")
    }
}

// "{name}" placeholders become "?" and their values are bound in the order they appear.
private fun bindArguments(where: String, args: Array<out Pair<String, Any>>): Pair<String, Array<String>> {
    // Anko writes the values into the SQL text, quoting strings, while here each value is bound as
    // its toString text.
    val values = args.toMap()
    val bound = mutableListOf<String>()
    val sql = Regex("\\{([^}]+)}").replace(where) { match ->
        bound += (values[match.groupValues[1]] ?: throw IllegalStateException("No value for ${match.value}")).toString()
        "?"
    }
    return sql to bound.toTypedArray()
}
