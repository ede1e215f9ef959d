/*
 * Stand-in for the app's backend, whose four PHP endpoints can't be had here: a small HTTP server
 * on 127.0.0.1 that does their work on its own data set (data.json, loaded into memory) and keeps
 * what it is sent. Every reply is HTTP 200 with {"statusCode": N, "data": {...}}.
 * Run alone: see the README.
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class BackendServer(port: Int = 0) {
    private val tables: Map<String, MutableList<JSONObject>>
    // When each task on a geo object last changed here, for syncs since a timestamp.
    private val changedAt = mutableMapOf<Int, String>()
    private val photoDir: File = Files.createTempDirectory("backend-photos").toFile()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** While true every endpoint fails as a backend whose database is down: statusCode 500. */
    @Volatile
    var failing = false

    val url get() = "http://127.0.0.1:${server.address.port}/"

    init {
        val data = JSONObject(BackendServer::class.java.getResource("/data.json")!!.readText())
        tables = data.keys().asSequence().associateWith { name ->
            data.getJSONArray(name).let { rows -> MutableList(rows.length()) { rows.getJSONObject(it) } }
        }
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** The rows of one table, for a test to look at or change as the backend's owners would. */
    fun table(name: String): MutableList<JSONObject> = tables.getValue(name)

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes()
        val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val files = mutableMapOf<String, ByteArray>()
        val form = if (contentType.startsWith("multipart/form-data")) parseMultipart(body, contentType, files) else parseForm(String(body))
        val reply = synchronized(this) {
            when (exchange.requestURI.path.substringAfterLast('/')) {
                "login.php" -> login(form)
                "sync_task_on_geo_object.php" -> sync(form)
                "get_task_on_geo_object.php" -> getTask(form)
                "store_task_on_geo_object_answers.php" -> storeAnswers(form, files)
                else -> reply(404, JSONObject())
            }
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun login(form: Map<String, String>): JSONObject {
        if (failing) return reply(500, JSONObject())
        val user = table("abds_user").firstOrNull {
            it.getString("username") == form["username"] && it.getString("password") == form["password"]
        } ?: return reply(401, JSONObject())
        val userId = user.getInt("user_id")
        val userInFarms = rows("user_in_farm") { it.getInt("user_id") == userId }
        val farmIds = userInFarms.map { it.getInt("farm_id") }
        val particles = rows("particle") { it.getInt("farm_id") in farmIds }
        val particleIds = particles.map { it.getInt("particle_id") }
        val geoObjects = rows("geo_object") { it.getInt("particle_id") in particleIds }
        val tasksOnGeoObjects = tasksOn(geoObjects.map { it.getInt("gid") }) { true }
        return reply(200, JSONObject()
            .put("user", JSONObject(user, arrayOf("user_id", "username", "name", "surname")))
            .putRows("farm", rows("farm") { it.getInt("farm_id") in farmIds })
            .putRows("user_in_farm", userInFarms)
            .putRows("particle", particles)
            .putRows("geo_object", geoObjects)
            .putRows("culture_type", rows("culture_type") { true })
            .putRows("culture", rows("culture") { true })
            .putRows("task", rows("task") { true })
            .putRows("question", rows("question") { true })
            .putRows("answer", rows("answer") { true })
            .putRows("monitoring_session", rows("monitoring_session") { it.getInt("user_id") == userId })
            .putRows("task_on_geo_object", tasksOnGeoObjects)
            .putRows("given_answer", givenAnswersOf(tasksOnGeoObjects)))
    }

    private fun sync(form: Map<String, String>): JSONObject {
        val reset = form["bmsb_reset"]?.toIntOrNull() ?: 0
        if (failing) return reply(500, JSONObject().put("bmsb_reset", reset))
        val goIds = JSONArray(form["go_ids"] ?: "[]").let { ids -> List(ids.length()) { ids.getInt(it) } }
        val since = form["last_sync_timestamp"]?.takeIf { it.isNotEmpty() }
        val tasksOnGeoObjects = tasksOn(goIds) { since == null || (changedAt[it.getInt("togo_id")] ?: "") >= since }
        return reply(200, JSONObject()
            .putRows("geo_object", rows("geo_object") { it.getInt("gid") in goIds })
            .putRows("task_on_geo_object", tasksOnGeoObjects)
            .putRows("given_answer", givenAnswersOf(tasksOnGeoObjects))
            .put("bmsb_reset", reset))
    }

    private fun getTask(form: Map<String, String>): JSONObject {
        val togoId = form["togo_id"]?.toIntOrNull() ?: -1
        val taskOnGeoObject = findTaskOnGeoObject(togoId)
        if (failing || taskOnGeoObject == null) return reply(if (failing) 500 else 404, JSONObject().put("togo_id", togoId))
        return reply(200, taskData(taskOnGeoObject))
    }

    private fun storeAnswers(form: Map<String, String>, files: Map<String, ByteArray>): JSONObject {
        if (failing) return reply(500, JSONObject())
        val sent = JSONObject(form.getValue("task_on_geo_object"))
        val localId = sent.getInt("togo_id")
        val stored = findTaskOnGeoObject(localId)
        if (stored != null && stored.getInt("state") in listOf(COMPLETED, COMPLETED_AND_UPLOADED)) {
            return reply(403, taskData(stored))
        }
        // A task made on the device (negative id) gets the next server id.
        val taskOnGeoObject = stored ?: if (localId < 0) {
            JSONObject(sent.toString()).put("togo_id", table("task_on_geo_object").maxOf { it.getInt("togo_id") } + 1)
                .also { table("task_on_geo_object").add(it) }
        } else return reply(404, JSONObject().put("togo_id", localId))
        val togoId = taskOnGeoObject.getInt("togo_id")
        for (key in listOf("timestamp_completed", "user_id", "geom", "prec_in_m")) taskOnGeoObject.put(key, sent.opt(key))
        taskOnGeoObject.put("state", COMPLETED_AND_UPLOADED)
        changedAt[togoId] = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        // A trap installed with a position moves its geo object there.
        if (!sent.isNull("geom") && sent.getInt("task_id") == TRAP_INSTALLATION) {
            rows("geo_object") { it.getInt("gid") == sent.getInt("gid") }.forEach { it.put("geom", sent.getString("geom")) }
        }
        table("given_answer").removeAll { it.getInt("togo_id") == togoId }
        val answers = JSONArray(form.getValue("answers"))
        for (i in 0 until answers.length()) {
            val answer = answers.getJSONObject(i)
            val row = JSONObject().put("answer_id", answer.getString("answer_id")).put("togo_id", togoId)
            if (answer.has("picture")) {
                // Photo numbers stand for the uploaded files; the stored text lists where they are kept.
                val paths = answer.getString("picture").split(',').map { number ->
                    File(photoDir, "$togoId-$number.jpg").apply { writeBytes(files.getValue(number)) }.path
                }
                table("given_answer").add(row.put("cache", NOT_CACHED).put("text", paths.joinToString(",")))
            } else {
                table("given_answer").add(row.put("cache", answer.optInt("cache")).put("text", answer.opt("text")))
            }
        }
        return reply(200, if (localId < 0) JSONObject().put("local_togo_id", localId).put("server_togo_id", togoId)
            else JSONObject().put("togo_id", togoId))
    }

    // A geo object deleted here since the task was assigned is left out: data.geo_object is null.
    private fun taskData(taskOnGeoObject: JSONObject) = JSONObject()
        .put("geo_object", rows("geo_object") { it.getInt("gid") == taskOnGeoObject.getInt("gid") }.firstOrNull())
        .put("task_on_geo_object", taskOnGeoObject)
        .putRows("given_answer", givenAnswersOf(listOf(taskOnGeoObject)))

    private fun findTaskOnGeoObject(togoId: Int) = table("task_on_geo_object").firstOrNull { it.getInt("togo_id") == togoId }

    private fun tasksOn(gids: List<Int>, keep: (JSONObject) -> Boolean) =
        rows("task_on_geo_object") { it.getInt("gid") in gids && keep(it) }

    private fun givenAnswersOf(tasksOnGeoObjects: List<JSONObject>): List<JSONObject> {
        val togoIds = tasksOnGeoObjects.map { it.getInt("togo_id") }
        return rows("given_answer") { it.getInt("togo_id") in togoIds }
    }

    private fun rows(name: String, keep: (JSONObject) -> Boolean) = table(name).filter(keep)

    private fun JSONObject.putRows(name: String, rows: List<JSONObject>) = put(name, JSONArray(rows))

    private fun reply(statusCode: Int, data: JSONObject) = JSONObject().put("statusCode", statusCode).put("data", data)

    private fun parseForm(body: String): Map<String, String> = body.split('&').filter { it.contains('=') }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    // Fields of a multipart body go to the returned map; parts with a file name go to files.
    private fun parseMultipart(body: ByteArray, contentType: String, files: MutableMap<String, ByteArray>): Map<String, String> {
        val boundary = "--" + contentType.substringAfter("boundary=").trim('"')
        val fields = mutableMapOf<String, String>()
        // ISO-8859-1 maps every byte to one char, so file bytes survive the round trip.
        for (part in String(body, Charsets.ISO_8859_1).split(boundary).drop(1).dropLast(1)) {
            val headers = part.substringBefore("\r\n\r\n")
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: continue
            if (headers.contains("filename=")) files[name] = content.toByteArray(Charsets.ISO_8859_1)
            else fields[name] = String(content.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
        }
        return fields
    }

    companion object {
        const val COMPLETED = 3
        const val COMPLETED_AND_UPLOADED = 4
        const val NOT_CACHED = 2
        const val TRAP_INSTALLATION = 2
    }
}

fun main(args: Array<String>) {
    val backend = BackendServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Backend stand-in listening at ${backend.url}")
}
