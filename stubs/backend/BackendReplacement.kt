// A small working stand-in for the app's backend (which can't be had here), for tests and the start.
// It keeps everything in memory and answers exactly the HTTP calls the app makes (AuthApi, AssetsApi,
// SyncApi, AppApi), on the JDK's built-in HTTP server at 127.0.0.1 on a free port.
package com.dorvomex.assets.ld.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.put
import java.math.RoundingMode
import java.net.InetSocketAddress
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.random.Random

/** A verification code the replacement "mailed": purpose is "register" or "forgot". */
data class SentCode(val email: String, val code: String, val purpose: String)

class BackendReplacement {
    private class HttpError(val status: Int, message: String) : Exception(message)
    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")
    private class Row(val id: Int, var json: JsonObject, var changed: Instant)
    private class Account(val id: Int, var email: String?, var phone: String?, var password: String?, var nickname: String?) {
        var isMember = 0
        var memberExpiresAt: String? = null
        /** kind ("assets", "categories", "wishlist_items", "extra_costs") -> id -> row, in insertion order */
        val rows = HashMap<String, LinkedHashMap<Int, Row>>()
        /** kind -> local_id -> when it was deleted */
        val deleted = HashMap<String, LinkedHashMap<String, Instant>>()
        /** image id -> asset id */
        val images = LinkedHashMap<Int, Int>()
        fun rows(kind: String) = rows.getOrPut(kind) { LinkedHashMap() }
        fun deleted(kind: String) = deleted.getOrPut(kind) { LinkedHashMap() }
    }

    /** How a field of a stored row is made from a request. */
    private enum class F { ID, CLOUD, LOCAL, UPDATED, ASSET_ID, NAME, TEXT, REQ_TEXT, DATE, MONEY, REQ_MONEY, FLAG, FLAG_TRUE, INT }

    private val assetFields = listOf(
        "id" to F.ID, "name" to F.NAME, "price" to F.REQ_MONEY, "purchase_date" to F.DATE, "is_active" to F.FLAG_TRUE,
        "retire_date" to F.DATE, "resale_price" to F.MONEY, "is_favorite" to F.FLAG, "icon_name" to F.TEXT,
        "daily_price" to F.MONEY, "category_id" to F.TEXT, "cloud_record_id" to F.CLOUD, "local_id" to F.LOCAL,
        "is_usage_count" to F.FLAG, "usage_count" to F.INT, "warranty_date" to F.DATE, "note" to F.TEXT,
        "updated_at" to F.UPDATED
    )
    private val categoryFields = listOf(
        "id" to F.ID, "name" to F.NAME, "icon" to F.REQ_TEXT, "local_id" to F.LOCAL, "updated_at" to F.UPDATED
    )
    private val wishlistFields = listOf(
        "id" to F.ID, "name" to F.NAME, "price" to F.REQ_MONEY, "image_name" to F.TEXT, "notes" to F.TEXT,
        "link" to F.TEXT, "added_date" to F.DATE, "is_achieved" to F.FLAG, "achieved_date" to F.DATE,
        "cloud_record_id" to F.CLOUD, "local_id" to F.LOCAL, "updated_at" to F.UPDATED
    )
    private val extraCostFields = listOf(
        "id" to F.ID, "asset_id" to F.ASSET_ID, "name" to F.NAME, "amount" to F.REQ_MONEY, "cost_date" to F.DATE,
        "note" to F.TEXT, "local_id" to F.LOCAL, "updated_at" to F.UPDATED
    )
    private val kinds = listOf("assets", "categories", "wishlist_items", "extra_costs")

    private var server: HttpServer? = null
    private val accounts = ArrayList<Account>()
    private val tokens = HashMap<String, Account>()
    private val wechatUsers = HashMap<String, Account>()
    private val codes = HashMap<String, String>() // "purpose:email" -> code
    private val sent = ArrayList<SentCode>()
    private val files = HashMap<Int, Pair<String, ByteArray>>() // file id -> content type, bytes
    private var nextId = 1
    private var clock = Instant.EPOCH
    private var version: JsonObject = versionJson("1.0", "/download/app.apk", "")

    fun start(): BackendReplacement {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "BackendReplacement").apply { isDaemon = true } }
        http.createContext("/") { ex -> handle(ex) }
        http.start()
        server = http
        return this
    }

    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "BackendReplacement not started" }.address.port}/"

    fun stop() {
        server?.stop(0)
        server = null
    }

    val outbox: List<SentCode>
        get() = synchronized(this) { sent.toList() }

    fun lastCode(email: String): String? = synchronized(this) { sent.lastOrNull { it.email.equals(email, true) }?.code }

    /** Test-only: makes the account a member until expiresAt (null = permanent). No HTTP endpoint reaches it. */
    fun setMember(email: String, expiresAt: String?) = synchronized(this) {
        val account = requireNotNull(byEmail(email)) { "no account $email" }
        account.isMember = 1
        account.memberExpiresAt = expiresAt
    }

    fun setLatestVersion(versionName: String, downloadUrl: String = "/download/app.apk", releaseNotes: String = "") =
        synchronized(this) { version = versionJson(versionName, downloadUrl, releaseNotes) }

    fun assets(email: String): List<JsonObject> = list(email, "assets")
    fun categories(email: String): List<JsonObject> = list(email, "categories")
    fun wishlist(email: String): List<JsonObject> = list(email, "wishlist_items")
    fun extraCosts(email: String, assetId: Int): List<JsonObject> =
        list(email, "extra_costs").filter { (it["asset_id"] as? JsonPrimitive)?.content == assetId.toString() }

    fun user(email: String): JsonObject? = synchronized(this) { byEmail(email)?.let { userJson(it) } }

    private fun list(email: String, kind: String): List<JsonObject> =
        synchronized(this) { byEmail(email)?.rows(kind)?.values?.map { it.json } ?: emptyList() }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val body = ex.requestBody.readBytes()
            synchronized(this) { route(ex, body) }
        } catch (e: HttpError) {
            json(e.status, fail(e.message ?: ""))
        } catch (e: Exception) {
            json(500, fail("服务器错误: ${e.message}"))
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private fun route(ex: HttpExchange, bytes: ByteArray): Reply {
        val segments = ex.requestURI.path.trim('/').split('/')
        val ids = segments.mapNotNull { it.toIntOrNull() }
        val shape = segments.joinToString("/") { if (it.toIntOrNull() != null) "{}" else it }
        val body by lazy { parse(bytes) }
        val me by lazy { authed(ex) }
        return when ("${ex.requestMethod} $shape") {
            "POST api/register/send-code" -> {
                val email = email(body)
                if (byEmail(email) != null) throw HttpError(409, "邮箱已注册")
                ok(sendCode(email, "register"))
            }
            "POST api/register" -> ok(register(body))
            "POST api/login" -> ok(login(body))
            "POST api/auth/wechat" -> ok(wechat(body))
            "GET api/me" -> ok(buildJsonObject { put("success", true); put("user", userJson(me)) })
            "PUT api/me" -> ok(updateMe(me, body))
            "POST forgot/send-code" -> {
                val email = email(body)
                if (byEmail(email) == null) throw HttpError(404, "该邮箱未注册")
                ok(sendCode(email, "forgot"))
            }
            "POST forgot/reset" -> ok(reset(body))

            "GET api/assets" -> ok(listJson(me, "assets"))
            "POST api/assets" -> ok(upserted(upsert(me, "assets", assetFields, body)))
            "GET api/assets/{}" -> ok(buildJsonObject { put("success", true); put("data", find(me, "assets", ids[0]).json) })
            "DELETE api/assets/{}" -> ok(deleted(me, "assets", find(me, "assets", ids[0])))
            "GET api/assets/{}/extra-costs" -> {
                val asset = find(me, "assets", ids[0])
                ok(buildJsonObject {
                    put("success", true)
                    put("data", JsonArray(costsOf(me, asset.id).map { it.json }))
                })
            }
            "POST api/assets/{}/extra-costs" -> ok(upserted(upsert(me, "extra_costs", extraCostFields, body, find(me, "assets", ids[0]).id)))
            "DELETE api/assets/{}/extra-costs/{}" -> {
                val asset = find(me, "assets", ids[0])
                val cost = costsOf(me, asset.id).firstOrNull { it.id == ids[1] } ?: throw HttpError(404, "费用不存在")
                ok(deleted(me, "extra_costs", cost))
            }
            "POST api/assets/{}/images" -> ok(upload(ex, me, find(me, "assets", ids[0]).id, bytes))
            "GET api/assets/{}/images" -> {
                val asset = find(me, "assets", ids[0])
                ok(buildJsonObject {
                    put("success", true)
                    put("images", JsonArray(me.images.filterValues { it == asset.id }.keys.sorted().map { imageJson(ex, it) }))
                })
            }
            "GET files/{}" -> files[ids[0]]?.let { (type, data) -> Reply(200, data, type) } ?: throw HttpError(404, "文件不存在")

            "GET api/categories" -> ok(listJson(me, "categories"))
            "POST api/categories" -> ok(upserted(upsert(me, "categories", categoryFields, body)))
            "DELETE api/categories/{}" -> ok(deleted(me, "categories", find(me, "categories", ids[0])))
            "GET api/wishlist" -> ok(listJson(me, "wishlist_items"))
            "POST api/wishlist" -> ok(upserted(upsert(me, "wishlist_items", wishlistFields, body)))
            "DELETE api/wishlist/{}" -> ok(deleted(me, "wishlist_items", find(me, "wishlist_items", ids[0])))

            "POST api/sync/incremental" -> ok(sync(me, body))
            "GET api/app/version" -> ok(buildJsonObject { put("success", true); put("data", version) })
            else -> if (ex.requestMethod == "GET" && segments[0] == "download") {
                Reply(200, "stand-in apk".toByteArray(), "application/vnd.android.package-archive")
            } else throw HttpError(404, "接口不存在")
        }
    }

    // ---- accounts ----

    private fun sendCode(email: String, purpose: String): JsonObject {
        val code = Random.nextInt(0, 1_000_000).toString().padStart(6, '0')
        codes["$purpose:${email.lowercase()}"] = code
        sent += SentCode(email, code, purpose)
        println("BackendReplacement: $purpose code for $email: $code")
        return buildJsonObject { put("success", true); put("message", "验证码已发送") }
    }

    /** Checks the code last sent to email for purpose; it is used up only when the whole request succeeds. */
    private fun checkCode(email: String, purpose: String, code: String?, message: String) {
        if (code == null || codes["$purpose:${email.lowercase()}"] != code) throw HttpError(400, message)
    }

    private fun useCode(email: String, purpose: String) = codes.remove("$purpose:${email.lowercase()}")

    private fun register(body: JsonObject): JsonObject {
        val email = email(body)
        if (byEmail(email) != null) throw HttpError(409, "邮箱已注册")
        checkCode(email, "register", text(body, "emailCode"), "验证码错误")
        val password = text(body, "password") ?: ""
        if (password.length < 6) throw HttpError(400, "密码至少需要6位")
        val phone = text(body, "phone")?.takeIf { it.isNotBlank() }
        if (phone != null && accounts.any { it.phone == phone }) throw HttpError(409, "手机号已被使用")
        useCode(email, "register")
        val account = Account(nextId++, email, phone, password, null).also { accounts += it }
        return auth(account, "注册成功")
    }

    private fun login(body: JsonObject): JsonObject {
        val identifier = text(body, "identifier")?.trim() ?: ""
        val account = byEmail(identifier) ?: accounts.firstOrNull { it.phone != null && it.phone == identifier }
            ?: throw HttpError(404, "账号不存在")
        if (account.password == null || account.password != text(body, "password")) throw HttpError(401, "密码错误")
        return auth(account, "登录成功")
    }

    /** Stands in for WeChat's side too: the authorization code itself identifies the WeChat user. */
    private fun wechat(body: JsonObject): JsonObject {
        val code = text(body, "code")?.trim()
        if (code.isNullOrEmpty()) throw HttpError(400, "无效的微信授权码")
        val account = wechatUsers.getOrPut(code) { Account(nextId++, null, null, null, "微信用户").also { accounts += it } }
        return auth(account, "登录成功")
    }

    private fun updateMe(me: Account, body: JsonObject): JsonObject {
        val email = text(body, "email")?.trim()
        if (email != null && !email.equals(me.email, true)) {
            if (byEmail(email) != null) throw HttpError(409, "邮箱已注册")
            checkCode(email, "register", text(body, "emailCode"), "验证码错误")
            useCode(email, "register")
            me.email = email
        }
        text(body, "nickname")?.let { me.nickname = it }
        text(body, "phone")?.let { phone ->
            if (phone.isNotBlank() && accounts.any { it !== me && it.phone == phone }) throw HttpError(409, "手机号已被使用")
            me.phone = phone.ifBlank { null }
        }
        return buildJsonObject { put("success", true); put("user", userJson(me)); put("message", "更新成功") }
    }

    private fun reset(body: JsonObject): JsonObject {
        val email = email(body)
        val account = byEmail(email) ?: throw HttpError(404, "该邮箱未注册")
        checkCode(email, "forgot", text(body, "emailCode"), "验证码错误或已过期")
        val password = text(body, "newPassword") ?: ""
        if (password.length < 6) throw HttpError(400, "密码至少需要6位")
        if (password != text(body, "confirmPassword")) throw HttpError(400, "两次输入的密码不一致")
        useCode(email, "forgot")
        account.password = password
        return buildJsonObject { put("success", true); put("message", "密码已重置") }
    }

    private fun auth(account: Account, message: String): JsonObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = account
        return buildJsonObject {
            put("success", true); put("token", token); put("user", userJson(account)); put("message", message)
        }
    }

    private fun authed(ex: HttpExchange): Account {
        val header = ex.requestHeaders.getFirst("Authorization") ?: ""
        return tokens[header.removePrefix("Bearer").trim()] ?: throw HttpError(401, "未登录或登录已过期")
    }

    private fun byEmail(email: String) = accounts.firstOrNull { it.email.equals(email.trim(), true) }

    private fun email(body: JsonObject): String {
        val email = text(body, "email")?.trim() ?: ""
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw HttpError(400, "请输入有效的邮箱地址")
        return email
    }

    private fun userJson(a: Account) = buildJsonObject {
        put("id", a.id); put("email", a.email); put("nickname", a.nickname); put("phone", a.phone)
        put("is_member", a.isMember); put("member_expires_at", a.memberExpiresAt)
    }

    private fun versionJson(name: String, downloadUrl: String, notes: String) = buildJsonObject {
        put("versionName", name)
        put("versionCode", name.split('.').fold(0) { acc, s -> acc * 100 + (s.toIntOrNull() ?: 0) })
        put("downloadUrl", downloadUrl); put("releaseNotes", notes)
    }

    // ---- assets, categories, wishlist items, extra costs ----

    /**
     * Inserts or replaces the row of kind keyed by the request's localId (within the asset for extra
     * costs). Request keys may be camelCase or snake_case; a missing field takes the client DTO's default.
     */
    private fun upsert(me: Account, kind: String, fields: List<Pair<String, F>>, body: JsonObject, assetId: Int? = null): Row {
        val localId = text(body, "localId") ?: throw HttpError(400, "缺少 localId")
        val rows = me.rows(kind)
        val existing = rows.values.firstOrNull {
            text(it.json, "local_id") == localId && (assetId == null || text(it.json, "asset_id") == assetId.toString())
        }
        val id = existing?.id ?: nextId++
        val changed = now()
        val json = buildJsonObject {
            for ((key, type) in fields) {
                val value = field(body, key)
                put(key, when (type) {
                    F.ID -> JsonPrimitive(id)
                    F.CLOUD -> JsonPrimitive(id.toString())
                    F.LOCAL -> JsonPrimitive(localId)
                    F.ASSET_ID -> JsonPrimitive(assetId)
                    F.UPDATED -> JsonPrimitive(updatedAt(value, changed))
                    F.NAME -> JsonPrimitive(str(value) ?: throw HttpError(400, "名称不能为空"))
                    F.TEXT -> JsonPrimitive(str(value))
                    F.REQ_TEXT -> JsonPrimitive(str(value) ?: "")
                    F.DATE -> JsonPrimitive(str(value)?.substringBefore('T')?.substringBefore(' '))
                    F.MONEY -> JsonPrimitive(money(value))
                    F.REQ_MONEY -> JsonPrimitive(money(value) ?: "0.00")
                    F.FLAG -> JsonPrimitive(flag(value, false))
                    F.FLAG_TRUE -> JsonPrimitive(flag(value, true))
                    F.INT -> JsonPrimitive(str(value)?.toDoubleOrNull()?.toInt() ?: 0)
                })
            }
        }
        if (existing != null) {
            existing.json = json
            existing.changed = changed
            return existing
        }
        return Row(id, json, changed).also { rows[id] = it }
    }

    /** Removes the row (an asset takes its extra costs and images along) and remembers its local_id as deleted at time. */
    private fun delete(me: Account, kind: String, row: Row, time: Instant) {
        me.rows(kind).remove(row.id)
        text(row.json, "local_id")?.let { me.deleted(kind)[it] = time }
        if (kind == "assets") {
            costsOf(me, row.id).forEach { delete(me, "extra_costs", it, time) }
            me.images.entries.removeIf { it.value == row.id }
        }
    }

    private fun find(me: Account, kind: String, id: Int) = me.rows(kind)[id] ?: throw HttpError(404, "记录不存在")

    private fun costsOf(me: Account, assetId: Int) =
        me.rows("extra_costs").values.filter { text(it.json, "asset_id") == assetId.toString() }

    private fun listJson(me: Account, kind: String) =
        buildJsonObject { put("success", true); put("data", JsonArray(me.rows(kind).values.map { it.json })) }

    private fun upserted(row: Row) = buildJsonObject { put("success", true); put("id", row.id) }

    private fun deleted(me: Account, kind: String, row: Row): JsonObject {
        delete(me, kind, row, now())
        return buildJsonObject { put("success", true); put("message", "删除成功") }
    }

    // ---- images ----

    /** Stores every part of a multipart/form-data body, whatever its field name, as an image of the asset. */
    private fun upload(ex: HttpExchange, me: Account, assetId: Int, bytes: ByteArray): JsonObject {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
            ?.substringBefore(';')?.trim('"').orEmpty()
        if (boundary.isEmpty()) throw HttpError(400, "请求格式错误")
        // ISO-8859-1 maps every byte to one char and back, so binary parts survive the string split.
        val text = String(bytes, Charsets.ISO_8859_1)
        val stored = ArrayList<Int>()
        for (part in text.split("--$boundary").drop(1)) {
            if (part.startsWith("--")) break
            val headerEnd = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: continue
            val type = part.substring(0, headerEnd).lines()
                .firstOrNull { it.startsWith("content-type:", true) }?.substringAfter(':')?.trim() ?: "application/octet-stream"
            val id = nextId++
            files[id] = type to part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            me.images[id] = assetId
            stored += id
        }
        return buildJsonObject { put("success", true); put("files", JsonArray(stored.map { imageJson(ex, it) })) }
    }

    private fun imageJson(ex: HttpExchange, id: Int) = buildJsonObject {
        put("id", id); put("url", "http://127.0.0.1:${ex.localAddress.port}/files/$id")
    }

    // ---- sync ----

    private fun sync(me: Account, body: JsonObject): JsonObject {
        val since = text(body, "lastSyncAt")?.let { runCatching { Instant.parse(it) }.getOrNull() }
        val data = field(body, "data") as? JsonObject ?: throw HttpError(400, "缺少 data")
        items(data, "assets").forEach { upsert(me, "assets", assetFields, it) }
        items(data, "categories").forEach { upsert(me, "categories", categoryFields, it) }
        items(data, "wishlistItems").forEach { upsert(me, "wishlist_items", wishlistFields, it) }
        for (cost in items(data, "extraCosts")) {
            val ref = text(cost, "assetId")
            val asset = me.rows("assets").values.firstOrNull { it.id.toString() == ref || text(it.json, "local_id") == ref }
            if (asset != null) upsert(me, "extra_costs", extraCostFields, cost, asset.id)
        }
        // Deletions come by local_id and are re-sent on every sync, so unknown ones are ignored.
        val deletedIds = field(data, "deletedIds") as? JsonObject
        val time = now()
        for (kind in kinds) {
            val localIds = (deletedIds?.let { field(it, kind) } as? JsonArray)?.mapNotNull { str(it) } ?: continue
            for (row in me.rows(kind).values.filter { text(it.json, "local_id") in localIds }) delete(me, kind, row, time)
        }
        fun changed(kind: String) = JsonArray(me.rows(kind).values.filter { since == null || it.changed > since }.map { it.json })
        fun gone(kind: String) = JsonArray(me.deleted(kind).filterValues { since == null || it > since }.keys.map { JsonPrimitive(it) })
        return buildJsonObject {
            put("success", true)
            put("lastSyncAt", format(now()))
            put("data", buildJsonObject {
                kinds.forEach { put(it, changed(it)) }
                put("deleted_ids", buildJsonObject { kinds.forEach { put(it, gone(it)) } })
            })
        }
    }

    private fun items(data: JsonObject, key: String) = (field(data, key) as? JsonArray)?.filterIsInstance<JsonObject>() ?: emptyList()

    // ---- time ----

    /** Server time, strictly later than every time handed out or echoed before (millisecond steps). */
    private fun now(): Instant {
        clock = maxOf(Instant.now().truncatedTo(ChronoUnit.MILLIS), clock.plusMillis(1))
        return clock
    }

    /** The client's updatedAt when it is an instant (echoed as sent; the clock moves past it), else server time. */
    private fun updatedAt(value: JsonElement?, changed: Instant): String {
        val sent = str(value) ?: return format(changed)
        val instant = runCatching { Instant.parse(sent) }.getOrNull() ?: return format(changed)
        if (instant > clock) clock = instant.truncatedTo(ChronoUnit.MILLIS)
        return sent
    }

    private fun format(instant: Instant) =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(instant)

    // ---- JSON helpers ----

    private fun parse(bytes: ByteArray): JsonObject =
        runCatching { Json.parseToJsonElement(String(bytes, Charsets.UTF_8)) }.getOrNull() as? JsonObject
            ?: throw HttpError(400, "请求格式错误")

    /** The value under a camelCase key or its snake_case form (JSON null counts as absent). */
    private fun field(obj: JsonObject, key: String): JsonElement? {
        val snake = key.replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").lowercase()
        val camel = key.replace(Regex("_([a-z])")) { it.groupValues[1].uppercase() }
        return (obj[key] ?: obj[camel] ?: obj[snake])?.takeIf { it !is JsonNull }
    }

    private fun text(obj: JsonObject, key: String) = str(field(obj, key))

    private fun str(value: JsonElement?) = (value as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

    private fun money(value: JsonElement?): String? {
        val s = str(value) ?: return null
        return (s.toBigDecimalOrNull() ?: throw HttpError(400, "金额格式错误: $s")).setScale(2, RoundingMode.HALF_UP).toPlainString()
    }

    private fun flag(value: JsonElement?, default: Boolean): Int {
        val p = value as? JsonPrimitive ?: return if (default) 1 else 0
        val b = p.booleanOrNull ?: (p.content.toDoubleOrNull()?.let { it != 0.0 }) ?: default
        return if (b) 1 else 0
    }

    private fun ok(obj: JsonObject) = json(200, obj)

    private fun json(status: Int, obj: JsonObject) = Reply(status, obj.toString().toByteArray(Charsets.UTF_8))

    private fun fail(message: String) = buildJsonObject { put("success", false); put("message", message) }
}
