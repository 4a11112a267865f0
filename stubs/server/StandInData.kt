package server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

// The API stand-in's data: what data.json holds, read by Gson into these classes, and what the app
// changes, kept in memory. Fields keep data.json's key names.

class Topic {
    var remoteid = ""
    var title = ""
    var description: String? = null
    /** The sections shown as its tabs, after its own. */
    var subsections = mutableListOf<String>()
    var items = mutableListOf<JsonObject>()
}

class Account {
    var userid = ""
    var username = ""
    var email = ""
    var password = ""
    var realName = ""
    var description: String? = null
    var image: String? = null
    var privateProfile = false
    /** The carousel favorites by section id, in order, and the sections opted out of. */
    var favorites = mutableListOf<String>()
    var optOut = mutableListOf<String>()
    /** Favorites the service suggests (dynamic feeds), shown after the user's own until opted out of. */
    var suggested = mutableListOf<String>()
    var favoritesVersion = 1
    /** The followed sections by id, until the app stores its own table of contents. */
    var toc = mutableListOf<String>()
    var tocState: JsonArray? = null
    /** The followed sections' ids: the table of contents the app stored, else the data's. */
    val tocIds get() = tocState?.map { it.asJsonObject.get("remoteid")?.asString.orEmpty() } ?: toc
    var stateRevision = 1
    var following = mutableSetOf<String>()
    var blocked = mutableSetOf<String>()
    var boards = mutableListOf<Board>()
    /** When the user last read the notifications, in seconds. */
    var notificationsSeen = 0L
}

class Board {
    var boardId = ""
    var title = ""
    var description: String? = null
    var rootTopic: String? = null
    var sections = mutableListOf<String>()
    var exclusions = mutableListOf<String>()
    var version = 1
    val remoteid get() = "flipboard/board%2F$boardId"
}

/** A magazine, or with [members] a community group; [items] are item ids, newest flip first. */
class Magazine {
    var magazineTarget = ""
    var title = ""
    var description: String? = null
    var ownerid = ""
    var magazineVisibility = "public"
    var magazineContributorsCanInviteOthers = false
    var contributors = mutableListOf<String>()
    var inviteToken: String? = null
    var members = mutableListOf<String>()
    var experts = mutableListOf<String>()
    var items = mutableListOf<String>()
}

class Comment {
    var id = ""
    var item = ""
    var userid = ""
    var text = ""
    var dateCreated = 0L
    var parent: String? = null
    var votes = mutableMapOf<String, String>()
}

class Notification {
    var to = ""
    var from = ""
    var notificationType = ""
    var item: String? = null
    var text = ""
    var dateCreated = 0L
}

class Folder {
    var title = ""
    var groupid = ""
    var sections = mutableListOf<String>()
}

class StandInData {
    var config = JsonObject()
    var services = JsonArray()
    var dynamicStrings = JsonObject()
    var apiClients = JsonObject()
    var trendingSearches = JsonArray()
    var editions = mutableListOf<JsonObject>()
    var contentGuide = mutableListOf<Folder>()
    var topics = mutableListOf<Topic>()
    var accounts = mutableListOf<Account>()
    var defaultFavorites = mutableListOf<String>()
    var magazines = mutableListOf<Magazine>()
    var groups = mutableListOf<Magazine>()
    var comments = mutableListOf<Comment>()
    var notifications = mutableListOf<Notification>()
    var thanksLists = JsonObject()
    /** The client tests every account is assigned at sign-in, by experiment id. */
    var experiments = JsonObject()

    // Kept in memory only.
    /** Every item by id: the topics' items and the flips made since the start. */
    val items = LinkedHashMap<String, JsonObject>()
    /** Users that have no account here (anonymous or unknown ids), by uid. */
    val visitors = mutableMapOf<String, Account>()
    /** Titles and images of sections the app named that the data does not have. */
    val namedSections = mutableMapOf<String, Map<String, Any?>>()
    val likes = mutableMapOf<String, MutableSet<String>>()
    val shares = mutableMapOf<String, MutableSet<String>>()
    val flags = mutableListOf<Map<String, String?>>()
    val shortLinks = mutableListOf<String>()
    /**
     * Magazine targets by the short links made to invite contributors, and the ones each device (its udid, else the
     * user) was invited to by following one: whoever uses the app on that device, signed in or not, is invited.
     */
    val inviteLinks = mutableMapOf<String, String>()
    val invited = mutableMapOf<String, MutableSet<String>>()
    val images = mutableMapOf<String, ByteArray>()
    val usageEvents = mutableListOf<JsonObject>()
    val issues = mutableListOf<JsonObject>()
    val pushTokens = mutableMapOf<String, String>()
    private var lastId = 0

    /** Indexes the loaded data. */
    fun prepare() {
        topics.forEach { topic -> topic.items.forEach { items[it.get("id").asString] = it } }
        comments.forEach { if (it.id.isEmpty()) it.id = nextId("c") }
    }

    fun nextId(prefix: String) = "$prefix${++lastId}"

    fun setting(name: String): Int = config.get(name)?.asInt ?: 0

    // ---------------------------------------------------------------- lookups

    fun account(uid: String): Account? = accounts.find { it.userid == uid }

    /** The user of a call: an account, else a visitor made on first sight with the default favorites. */
    fun user(c: Call): Account = account(c.uid) ?: visitors.getOrPut(c.uid) {
        Account().apply { userid = c.uid; favorites = defaultFavorites.toMutableList() }
    }

    fun topic(id: String) = topics.find { it.remoteid == id }

    fun magazine(idOrTarget: String?) = magazines.find { idOrTarget == it.magazineTarget || idOrTarget == magazineId(it) }

    fun group(idOrTarget: String?) = groups.find { idOrTarget == it.magazineTarget || idOrTarget == groupId(it) }

    fun board(id: String): Pair<Account, Board>? =
        (accounts + visitors.values).firstNotNullOfOrNull { a -> a.boards.find { it.remoteid == id || it.boardId == id }?.let { a to it } }

    fun magazineId(m: Magazine) = "flipboard/magazine%2F${m.magazineTarget}"

    fun groupId(g: Magazine) = "flipboard/group%2F${g.magazineTarget}"

    fun profileId(userid: String) = "flipboard/user%2F$userid"

    /** Who follows [userid]: through social/follow, or with the user's profile in their stored table of contents. */
    fun followers(userid: String): List<Account> = accounts.filter { a ->
        userid in a.following || profileId(userid) in a.tocIds
    }

    /** How many users have [id] in their table of contents. */
    fun sectionFollowers(id: String) = accounts.count { id in it.tocIds }

    // ---------------------------------------------------------------- shapes the app parses

    /** A section as TocSection, FeedSection and the favorites read it. */
    fun sectionInfo(id: String): Map<String, Any?> {
        val base = mapOf("remoteid" to id, "service" to "flipboard")
        topic(id)?.let { return base + mapOf("title" to it.title, "description" to it.description, "feedType" to "topic") }
        magazine(id)?.let { return base + magazineJson(it) }
        group(id)?.let { return base + groupJson(it) }
        board(id)?.let { (_, b) -> return base + boardJson(b) }
        val profile = id.removePrefix("flipboard/user%2F").takeIf { it != id }?.let { account(it) }
        return base + when {
            id == COVER_STORIES -> mapOf("title" to "Cover Stories", "feedType" to "coverstories")
            id == NOTIFICATIONS -> mapOf("title" to "Notifications", "feedType" to "notifications")
            id == LIKES -> mapOf("title" to "Likes", "feedType" to "likes")
            profile != null -> mapOf("title" to profile.realName, "feedType" to "profile", "userid" to profile.userid,
                "authorDisplayName" to profile.realName, "authorUsername" to profile.username)
            else -> namedSections[id] ?: mapOf("title" to id.substringAfterLast("%2F").replaceFirstChar { it.uppercase() })
        }
    }

    fun topicInfo(id: String): Map<String, Any?> =
        mapOf("remoteid" to id, "title" to (topic(id)?.title ?: sectionInfo(id)["title"]), "service" to "flipboard", "feedType" to "topic")

    fun magazineJson(m: Magazine) = mapOf(
        "remoteid" to magazineId(m), "magazineTarget" to m.magazineTarget, "title" to m.title, "description" to m.description,
        "service" to "flipboard", "feedType" to "magazine", "magazineVisibility" to m.magazineVisibility, "userid" to m.ownerid,
        "magazineContributorsCanInviteOthers" to m.magazineContributorsCanInviteOthers,
        "author" to mapOf("userid" to m.ownerid, "authorDisplayName" to account(m.ownerid)?.realName))

    fun groupJson(g: Magazine) = mapOf(
        "remoteid" to groupId(g), "magazineTarget" to g.magazineTarget, "title" to g.title, "description" to g.description,
        "service" to "flipboard", "feedType" to "communityGroup", "magazineVisibility" to g.magazineVisibility,
        "joinTarget" to g.magazineTarget, "authorDescription" to g.description)

    fun boardJson(b: Board) = mapOf(
        "remoteid" to b.remoteid, "boardId" to b.boardId, "title" to b.title, "description" to b.description, "service" to "flipboard",
        "feedType" to "board", "version" to b.version, "rootTopic" to b.rootTopic?.let { topicInfo(it) },
        "subsections" to b.sections.map { topicInfo(it) })

    /** The account on the app's own service, as UserService. */
    fun serviceJson(a: Account) = mapOf(
        "service" to "flipboard", "userid" to a.userid, "name" to a.realName, "screenname" to a.username, "email" to a.email,
        "description" to a.description, "profileImage" to a.image?.let { mapOf("mediumURL" to it) }, "confirmedEmail" to true)

    /** A user as a section link (followers, notifications). */
    fun userLink(a: Account) = mapOf(
        "remoteid" to profileId(a.userid), "type" to "user", "feedType" to "profile", "service" to "flipboard", "title" to a.realName,
        "userID" to a.userid, "username" to a.username, "authorDisplayName" to a.realName)

    /** A user as Commentary: the contributors and members lists. */
    fun person(a: Account, type: String) = mapOf(
        "id" to a.userid, "type" to type, "service" to "flipboard", "userid" to a.userid, "authorDisplayName" to a.realName,
        "authorUsername" to a.username, "authorDescription" to a.description)

    /** The account as UserInfo, as a login answer and userInfo give it. */
    fun userInfo(a: Account, hasToc: Boolean = true) = mapOf(
        "success" to true, "userid" to a.userid, "hasToc" to hasToc, "myServices" to listOf(serviceJson(a)),
        "magazines" to magazines.filter { it.ownerid == a.userid }.map { magazineJson(it) },
        "stateRevisions" to mapOf("user" to a.stateRevision), "privateProfile" to a.privateProfile, "experiments" to experiments)

    /** An image file beside data.json as Image: its address here and its size, from the PNG header. */
    fun imageJson(name: String): Map<String, Any?> {
        val url = "${ApiServer.address}/images/$name"
        val size = java.nio.ByteBuffer.wrap(java.io.File(ApiServer.folder, name).readBytes(), 16, 8)
        return mapOf("mediumURL" to url, "largeURL" to url, "original_width" to size.int, "original_height" to size.int)
    }

    companion object {
        const val COVER_STORIES = "auth/flipboard/coverstories"
        const val NOTIFICATIONS = "auth/flipboard/notifications"
        const val LIKES = "auth/flipboard/likes"
    }
}

/** A copy of [item] with [fields] added. */
internal fun with(item: JsonElement, vararg fields: Pair<String, Any?>): JsonObject = item.deepCopy().asJsonObject.apply {
    fields.forEach { (name, value) -> if (value != null) add(name, ApiServer.gson.toJsonTree(value)) }
}
