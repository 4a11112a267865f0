package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.net.URLEncoder

// The API stand-in's social calls (likes, comments, follows, blocks, links, notifications) and
// magazines and community groups.

internal fun StandInData.socialCall(c: Call, name: String): Answer? = when (name) {
    "social/like", "social/unlike" -> {
        val oid = c.param("oid").orEmpty()
        val likers = likes.getOrPut(oid) { mutableSetOf() }
        if (name == "social/like" && likers.add(c.uid)) notify(c.uid, oid, "like", "liked your flip")
        if (name == "social/unlike") likers.remove(c.uid)
        Answer.ok("result" to likers.size, "code" to 200)
    }
    "social/share" -> {
        val oid = c.param("oid").orEmpty()
        if (oid !in items) Answer.failed("No such item to share")
        else shares.getOrPut(oid) { mutableSetOf() }.let { it.add(c.uid); Answer.ok("result" to it.size) }
    }
    "social/commentary", "social/activity", "social/comments", "social/likes" ->
        Answer.ok("items" to c.params("oid").map { commentary(it, user(c)) })
    "social/reply" -> {
        val comment = Comment().apply {
            id = nextId("c")
            item = c.param("oid").orEmpty()
            userid = c.uid
            text = c.param("text").orEmpty()
            parent = c.param("parent")
            dateCreated = System.currentTimeMillis() / 1000
        }
        comments.add(comment)
        notify(c.uid, comment.item, "comment", "commented on your flip")
        Answer.ok("result" to commentJson(comment, user(c)))
    }
    "social/replyRemove" -> {
        val removed = comments.removeAll { it.id == c.param("target") && it.item == c.param("oid") && it.userid == c.uid }
        if (removed) Answer.ok("result" to mapOf("id" to c.param("target"))) else Answer.failed("No comment of yours to remove")
    }
    "social/vote" -> {
        val comment = comments.find { it.id == c.param("oid") } ?: return Answer.failed("No such comment")
        comment.votes[c.uid] = c.param("vote") ?: "NONE"
        Answer.ok("result" to comment.votes.values.count { it == "UP" } - comment.votes.values.count { it == "DOWN" })
    }
    "social/flagItem" -> {
        flags.add(listOf("oid", "section", "url", "type", "commentid", "fuid").associateWith { c.param(it) } + ("by" to c.uid))
        Answer.ok()
    }
    "social/follow", "social/unfollow", "social/block", "social/unblock" -> {
        val user = user(c)
        val set = if (name.endsWith("block")) user.blocked else user.following
        val ids = c.params("serviceUserid").filter { account(it) != null }
        if (name.contains("/un")) set.removeAll(ids) else set.addAll(ids)
        if (name == "social/follow") ids.forEach { notifications.add(Notification().apply {
            to = it; from = c.uid; notificationType = "followYou"; text = "is now following you"; dateCreated = System.currentTimeMillis() / 1000
        }) }
        Answer.json(mapOf("success" to ids.isNotEmpty(), "result" to set.size))
    }
    "social/blocks" -> user(c).blocked.let { ids -> Answer.ok("items" to ids.toList(), "names" to ids.associateWith { account(it)?.realName }) }
    "social/followers" -> Answer.ok("items" to followers(c.param("serviceUserid") ?: c.uid).map { userLink(it) })
    "social/shortenURL", "social/shortenSection" -> {
        // A section's link opens it in the app; one made to invite contributors invites whoever follows it.
        val target = c.param("url") ?: "flipboard://showSection/${URLEncoder.encode(c.param("sectionid").orEmpty(), "UTF-8")}"
        shortLinks.add(target)
        val link = "${ApiServer.address}/s/${shortLinks.size}"
        if (c.param("createAction") == "inviteToContribute") magazine(c.param("sectionid"))?.let { inviteLinks[link] = it.magazineTarget }
        Answer.ok("result" to link,
            "permalink" to c.param("sectionid")?.let { "${ApiServer.address}/section/$it" })
    }
    "social/lengthenURL" -> {
        val index = c.param("url")?.substringAfterLast("/s/")?.toIntOrNull()
        inviteLinks[c.param("url")]?.let { invited.getOrPut(c.param("udid") ?: c.uid) { mutableSetOf() }.add(it) }
        shortLinks.getOrNull((index ?: 0) - 1)?.let { Answer.ok("result" to it) } ?: Answer.failed("Unknown short link")
    }
    "social/unreadCount" -> {
        val user = user(c)
        Answer.ok("unreadCount" to notifications.count { it.to == user.userid && it.from !in user.blocked && it.dateCreated > user.notificationsSeen })
    }
    "social/getMyThanksLists" -> Answer.ok("items" to (thanksLists.get(c.param("pageKey").orEmpty()) ?: JsonArray()))
    // The local sections nearest the given place first.
    "social/getMyFlipboardLists" -> {
        val lat = c.param("lat")?.toDoubleOrNull() ?: 0.0
        val lon = c.param("lon")?.toDoubleOrNull() ?: 0.0
        Answer.ok("results" to (thanksLists.getAsJsonArray(c.param("pageKey").orEmpty()) ?: JsonArray()).map { it.asJsonObject }
            .sortedBy { Math.hypot(it.get("lat").asDouble - lat, it.get("lon").asDouble - lon) })
    }
    else -> magazineCall(c, name)
}

/** The commentary of one item: its comments (not those of blocked users), each with its replies, then its likes. */
private fun StandInData.commentary(oid: String, user: Account): Map<String, Any?> {
    val list = comments.filter { it.item == oid && it.userid !in user.blocked }
    val likers = likes[oid].orEmpty().mapNotNull { account(it) }
    // A magazine's or group's cover item carries the section's follower count.
    val cover = oid.removePrefix("cover-").takeIf { it != oid }?.let { target -> magazine(target)?.let { magazineId(it) } ?: group(target)?.let { groupId(it) } }
    return mapOf("id" to oid, "commentCount" to list.size,
        "commentary" to list.filter { it.parent == null }.map { commentJson(it, user) } + likers.map { person(it, "like") },
        "profileMetrics" to cover?.let { listOf(mapOf("type" to "follower", "displayName" to "Followers", "value" to sectionFollowers(it))) })
}

/** A comment with its author's profile link and, in referredByItems, the replies to it. */
private fun StandInData.commentJson(comment: Comment, user: Account): Map<String, Any?> {
    val author = account(comment.userid)
    return mapOf("id" to comment.id, "type" to "comment", "text" to comment.text, "service" to "flipboard", "userid" to comment.userid,
        "authorDisplayName" to author?.realName, "authorUsername" to author?.username, "dateCreated" to comment.dateCreated,
        "canDelete" to (comment.userid == user.userid), "commentVoteState" to (comment.votes[user.userid] ?: "NONE"),
        "authorSectionLink" to author?.let { userLink(it) },
        "referredByItems" to comments.filter { it.parent == comment.id && it.userid !in user.blocked }.map { commentJson(it, user) }.ifEmpty { null })
}

/** Tells whoever flipped the item into their magazine what [by] did. */
private fun StandInData.notify(by: String, itemId: String, type: String, what: String) {
    val owner = magazines.find { itemId in it.items }?.ownerid ?: return
    if (owner == by) return
    notifications.add(Notification().apply {
        to = owner; from = by; notificationType = type; item = itemId; text = what; dateCreated = System.currentTimeMillis() / 1000
    })
}

// ---------------------------------------------------------------- magazines and groups

private fun StandInData.magazineCall(c: Call, name: String): Answer? = when (name) {
    "curator/magazines" -> Answer.ok("magazines" to magazines.filter { it.ownerid == (c.param("ownerid") ?: c.uid) }
        .filter { it.magazineVisibility == "public" || it.ownerid == c.uid }.map { magazineJson(it) })
    "curator/contributorMagazines" -> Answer.ok("magazines" to magazines.filter { (c.param("contributorid") ?: c.uid) in it.contributors }.map { magazineJson(it) })
    "curator/createMagazine" -> {
        val title = c.param("title").orEmpty().trim()
        when {
            account(c.uid) == null -> Answer.failed("Sign in to make a magazine")
            title.isEmpty() -> Answer.failed("A magazine needs a title")
            magazines.any { it.ownerid == c.uid && it.title.equals(title, true) } -> Answer.failed("You already have a magazine called $title")
            else -> {
                val magazine = Magazine().apply {
                    magazineTarget = (magazines.maxOf { it.magazineTarget.toInt() } + 1).toString()
                    this.title = title
                    description = c.param("description")
                    ownerid = c.uid
                    magazineVisibility = c.param("magazineVisibility") ?: "public"
                    inviteToken = "invite-$magazineTarget"
                }
                magazines.add(magazine)
                Answer.ok("magazine" to magazineJson(magazine))
            }
        }
    }
    "curator/editMagazine" -> {
        val magazine = magazine(c.param("target"))?.takeIf { it.ownerid == c.uid } ?: return Answer.failed("No magazine of yours")
        c.params("key").zip(c.params("value")).forEach { (key, value) ->
            when (key) {
                "title" -> magazine.title = value
                "description" -> magazine.description = value
                "magazineVisibility" -> magazine.magazineVisibility = value
                "magazineContributorsCanInviteOthers" -> magazine.magazineContributorsCanInviteOthers = value == "true"
            }
        }
        Answer.ok("result" to magazineJson(magazine))
    }
    "social/compose" -> compose(c)
    "community/member" -> Answer.ok("communities" to groups.filter { (c.param("ownerid") ?: c.uid) in it.members }.map { groupJson(it) })
    "community/join", "community/unjoin" -> {
        val group = group(c.param("target")) ?: return Answer.failed("No such group")
        if (name == "community/join") { if (c.uid !in group.members) group.members.add(c.uid) } else group.members.remove(c.uid)
        Answer.ok("communities" to groups.filter { c.uid in it.members }.map { groupJson(it) })
    }
    "community/members" -> {
        val group = group(c.param("target")) ?: return Answer.failed("No such group")
        val all = if (c.param("filter") == "experts") group.experts else group.members
        val offset = c.param("pageKey")?.toIntOrNull() ?: 0
        val limit = c.param("limit")?.toIntOrNull()?.takeIf { it > 0 } ?: all.size
        val page = all.drop(offset).take(limit)
        Answer.ok("contributors" to page.mapNotNull { account(it) }.map { person(it, "member") },
            "pageKey" to (offset + page.size).takeIf { it < all.size }?.toString())
    }
    "curator/magazineContributors" -> {
        val magazine = magazine(c.param("sectionid")) ?: group(c.param("sectionid")) ?: return Answer.failed("No such magazine or group")
        Answer.ok("contributors" to (listOf(magazine.ownerid) + magazine.contributors + magazine.members).distinct().mapNotNull { account(it) }.map { person(it, "contributor") })
    }
    "curator/acceptContributorInvite" -> {
        val magazine = magazine(c.param("target"))
        if (magazine == null || magazine.inviteToken != c.param("inviteToken")) Answer.failed("This invitation is no longer valid.")
        else {
            val created = c.uid !in magazine.contributors && c.uid != magazine.ownerid
            if (created) magazine.contributors.add(c.uid)
            Answer.ok("magazineTarget" to magazine.magazineTarget, "results" to listOf(magazineJson(magazine)), "created" to created)
        }
    }
    else -> null
}

/**
 * Flips a link (or posts a status) into the target magazines, else into the section it is posted
 * in (sectionid, which with targets is the section the item was flipped from); the new item leads
 * their feeds.
 */
private fun StandInData.compose(c: Call): Answer {
    val targets = c.params("target").ifEmpty { listOfNotNull(c.param("sectionid")) }.mapNotNull { magazine(it) ?: group(it) }.distinct()
        .filter { it.ownerid == c.uid || c.uid in it.contributors || c.uid in it.members }
    if (targets.isEmpty()) return Answer.failed("No magazine of yours to post into")
    val url = c.param("url")
    val source = items.values.find { url != null && it.get("sourceURL")?.asString == url.removePrefix(ApiServer.address) }
    val id = nextId("flip-")
    val item = with(source ?: JsonObject(),
        "id" to id, "sourceURL" to url, "caption" to c.param("message"), "flippedBy" to c.uid,
        "title" to (source?.get("title")?.asString ?: c.param("message") ?: url),
        "type" to if (url == null) "status" else "post", "dateCreated" to System.currentTimeMillis() / 1000)
    items[id] = item
    targets.forEach { it.items.add(0, id) }
    return Answer.ok("result" to id)
}
