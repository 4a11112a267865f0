package server

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.net.URI

// The API stand-in's feeds, search, boards and carousel favorites.

internal fun StandInData.feedCall(c: Call, name: String): Answer? = when (name) {
    "users/updateFeed" -> updateFeed(c)
    "social/sectionSearch" -> search(c)
    "flipboard/recommendBoards" -> {
        val followed = followedTopics(user(c))
        Answer.ok(
            "editorialResults" to topics.map { topicInfo(it.remoteid) },
            "recommendedResults" to topics.filter { followed.isNotEmpty() && it.remoteid !in followed }.map { topicInfo(it.remoteid) })
    }
    "flipboard/boards" -> {
        val ids = c.params("boardIds").flatMap { it.split(',') }
        Answer.ok("results" to user(c).boards.filter { ids.isEmpty() || it.boardId in ids || it.remoteid in ids }.map { boardJson(it) })
    }
    "flipboard/createBoard" -> {
        val board = Board().apply {
            boardId = nextId("")
            title = c.param("title").orEmpty()
            description = c.param("description")
            rootTopic = c.param("rootTopic")
            sections = c.params("addSection").toMutableList()
        }
        user(c).boards.add(board)
        Answer.ok("results" to listOf(boardJson(board)))
    }
    "flipboard/updateBoard" -> updateBoard(c)
    "flipboard/sectionContentGuide" -> sectionContentGuide(c.param("section").orEmpty())
    "flipboard/deleteBoards" -> {
        val ids = c.params("boardId")
        Answer.json(mapOf("success" to user(c).boards.removeAll { it.boardId in ids || it.remoteid in ids }))
    }
    "flipboard/customizeBoard" -> {
        val root = c.param("topicId").orEmpty()
        val board = user(c).boards.find { it.rootTopic == root }
        // The root is the board's own topic, not one of those to pick.
        val related = topics.map { topicInfo(it.remoteid) + ("preselect" to (it.remoteid != root && board?.sections?.contains(it.remoteid) == true)) }
        Answer.ok("results" to listOfNotNull(board?.let { boardJson(it) }),
            "groups" to listOf(mapOf("title" to "Related to ${topicInfo(root)["title"]}", "subsections" to related)))
    }
    "userstate/getCarouselFavorites" -> favorites(user(c))
    "userstate/addCarouselFavorites" -> addFavorites(c)
    "userstate/moveCarouselFavorite" -> {
        val user = user(c)
        // The positions count the user's own favorites, which leave out Cover Stories.
        val own = user.favorites.filter { it != StandInData.COVER_STORIES }.toMutableList()
        val from = c.param("fromIndex")?.toIntOrNull() ?: -1
        val to = c.param("toIndex")?.toIntOrNull() ?: -1
        if (from !in own.indices || to !in own.indices) Answer.failed("No favorite at that position")
        else {
            own.add(to, own.removeAt(from))
            val moved = own.iterator()
            user.favorites.replaceAll { if (it == StandInData.COVER_STORIES) it else moved.next() }
            user.favoritesVersion++
            Answer.ok("result" to user.favorites.size)
        }
    }
    "userstate/removeCarouselFavorites" -> {
        val user = user(c)
        val removed = user.favorites.removeAll(c.params("sections"))
        if (removed) user.favoritesVersion++
        Answer.json(mapOf("success" to removed, "result" to user.favorites.size))
    }
    "userstate/optoutCarouselFavorite" -> {
        val user = user(c)
        c.params("addSections").forEach { if (it !in user.optOut) user.optOut.add(it); user.favorites.remove(it) }
        user.optOut.removeAll(c.params("removeSections"))
        user.favoritesVersion++
        favorites(user)
    }
    else -> null
}

/** The sections of the user's table of contents and favorites that are topics. */
private fun StandInData.followedTopics(user: Account): Set<String> {
    return (user.tocIds + user.favorites).filter { topic(it) != null }.toSet()
}

// ---------------------------------------------------------------- updateFeed

/**
 * The requested sections one after another, each as its section metadata (first page only; a
 * group's says whether the user is a member, a magazine's carries the invitation of a user who
 * followed its invite link, a user's is followed by a sidebar with the follower count, the others
 * by the sidebar groups of [sidebars]), a page of items and the end-of-stream item carrying the
 * next page's key; with nostream=true the same values in one {"stream": [...]} object.
 */
private fun StandInData.updateFeed(c: Call): Answer {
    val user = user(c)
    val offset = c.param("pageKey")?.toIntOrNull() ?: 0
    val limit = c.param("limit")?.toIntOrNull()?.takeIf { it > 0 } ?: setting("feedFetchInitialItemCount").takeIf { it > 0 } ?: 10
    val values = mutableListOf<Any>()
    for (id in c.param("sections").orEmpty().split(',').filter { it.isNotEmpty() }) {
        val all = feedItems(user, id)
        val page = all.drop(offset).take(limit)
        if (offset == 0) {
            val member = group(id)?.let { mapOf("isMember" to (user.userid in it.members)) }.orEmpty()
            val invite = magazine(id)?.takeIf { it.magazineTarget in invited[c.param("udid") ?: user.userid].orEmpty() && user.userid != it.ownerid && user.userid !in it.contributors }
            // Topics, magazines, groups and people can be followed and shared; boards and the user's own feeds not.
            val info = sectionInfo(id)
            val open = info["feedType"] in setOf("topic", "magazine", "communityGroup", "profile")
            values.add(mapOf("type" to "metadata", "sectionID" to id, "section" to info + member + mapOf("canAddToFlipboard" to open, "canShare" to open),
                "invite" to invite?.let { mapOf("title" to it.title, "authorDisplayName" to account(it.ownerid)?.realName, "magazineTarget" to it.magazineTarget, "inviteToken" to it.inviteToken) }))
            values.addAll(sidebars(user, id))
            val profile = id.removePrefix("flipboard/user%2F").takeIf { it != id }?.let { account(it) }
            if (profile != null) values.add(mapOf("type" to "sidebar", "sectionID" to id, "groupId" to "profile", "sidebarType" to "profile",
                "metrics" to listOf(mapOf("type" to "follower", "displayName" to "Followers", "value" to followers(profile.userid).size))))
        }
        page.forEach { values.add(with(it, "sectionID" to id)) }
        val next = offset + page.size
        values.add(mapOf("type" to "metadata", "sectionID" to id, "eos" to true,
            "pageKey" to next.takeIf { it < all.size }?.toString(),
            "noItemsText" to if (all.isEmpty()) "Nothing here yet." else null))
        if (id == StandInData.NOTIFICATIONS) user.notificationsSeen = System.currentTimeMillis() / 1000
    }
    return if (c.param("nostream") == "true") Answer.json(mapOf("stream" to values)) else Answer.stream(values)
}

/**
 * The sidebar groups of a section, as Section.handleSidebarItem reads them: a topic with subsections
 * gives them as tabs (itself first); a topic suggests the other topics the user does not follow (a
 * follow card after its second page) and the magazines that hold its items; a board with a root
 * topic is given that topic's groups; a group gives its members' magazines with the contributors
 * metric (every member may post into it).
 */
private fun StandInData.sidebars(user: Account, id: String): List<Map<String, Any?>> {
    fun sidebar(groupId: String, type: String, items: List<Map<String, Any?>>, hint: Map<String, Any>, vararg more: Pair<String, Any?>) =
        mapOf("type" to "sidebar", "sectionID" to id, "groupId" to groupId, "sidebarType" to type, "items" to items.map { it + ("type" to "section") },
            "renderHints" to listOf(hint), *more)
    val topic = topic(id) ?: topic(board(id)?.second?.rootTopic.orEmpty())
    val g = group(id)
    return when {
        topic != null -> listOfNotNull(
            topic.subsections.takeIf { it.isNotEmpty() }?.let { sidebar("tabs", "tabs", (listOf(id) + it).map { s -> sectionInfo(s) }, mapOf("type" to "tabs")) },
            sidebar("recommended_topics", "recommended_topics", topics.filter { it.remoteid != topic.remoteid && it.remoteid !in user.tocIds }.map { sectionInfo(it.remoteid) },
                mapOf("type" to "pageboxList", "pageIndex" to 2), "title" to "Topics to follow"),
            magazines.filter { m -> m.magazineVisibility == "public" && topic.items.any { it.get("id").asString in m.items } }.takeIf { it.isNotEmpty() }
                ?.let { sidebar("magazines", "magazines", it.map { m -> magazineJson(m) }, mapOf("type" to "pageboxList", "pageIndex" to 3), "title" to "Magazines") })
        g != null -> listOf(sidebar("magazines", "magazines", magazines.filter { it.ownerid in g.members }.map { magazineJson(it) }, mapOf("type" to "sidebar"),
            "title" to "Magazines", "metrics" to listOf(mapOf("type" to "contributors", "displayName" to "Contributors", "value" to g.members.size))))
        else -> emptyList()
    }
}

/**
 * A board's content guide, as ContentGuideResponse reads it: a group of the board's topics, then
 * each folder of the data's content guide that holds its root topic, with the folder's sections
 * the board does not have. Another section is taken as a board of itself alone.
 */
private fun StandInData.sectionContentGuide(id: String): Answer {
    val board = board(id)?.second
    val own = board?.sections ?: listOf(id)
    val root = board?.rootTopic ?: id
    fun guideGroup(title: Any?, groupid: String, sections: List<String>) = mapOf("title" to title, "groupid" to groupid, "sections" to sections.map { sectionInfo(it) })
    return Answer.ok("groups" to listOf(guideGroup("Topics in ${board?.title ?: sectionInfo(id)["title"]}", id, own)) +
        contentGuide.filter { root in it.sections }.map { f -> f to f.sections.filter { it !in own } }.filter { it.second.isNotEmpty() }.map { (f, others) -> guideGroup(f.title, f.groupid, others) })
}

/** The items of a section as the feed sends them, newest first where the section is a list of flips. */
fun StandInData.feedItems(user: Account, id: String): List<JsonObject> {
    // A topic the user customized is served as the board that has it as its root.
    val board = board(id)?.second ?: user.boards.find { it.rootTopic == id }
    val profile = id.removePrefix("flipboard/user%2F").takeIf { it != id }
    val covered = magazine(id) ?: group(id)
    val items: List<JsonObject> = when {
        id == StandInData.COVER_STORIES -> {
            // One item from each followed topic in turn (every topic when none is followed).
            val lists = followedTopics(user).ifEmpty { topics.map { it.remoteid }.toSet() }.map { topic(it)!!.items }
            (0 until (lists.maxOfOrNull { it.size } ?: 0)).flatMap { i -> lists.mapNotNull { it.getOrNull(i) } }
        }
        id == StandInData.NOTIFICATIONS -> return notificationItems(user)
        id == StandInData.LIKES -> likes.filter { user.userid in it.value }.keys.mapNotNull { items[it] }
        board != null -> board.sections.flatMap { topic(it)?.items.orEmpty() }.filter { it.get("id").asString !in board.exclusions }
        topic(id) != null -> topic(id)!!.items
        // A magazine's or group's feed opens with its cover, on which the app shows the contributors and Invite or Join.
        covered != null -> listOf(with(JsonObject(), "type" to "sectionCover", "id" to "cover-${covered.magazineTarget}", "title" to covered.title, "description" to covered.description)) +
            covered.items.mapNotNull { items[it] }
        profile != null -> magazines.filter { it.ownerid == profile }.flatMap { m -> m.items.mapNotNull { items[it] } }
        else -> emptyList()
    }
    // Items by users the reader blocked are left out.
    return items.filter { it.get("flippedBy")?.asString !in user.blocked }.map { feedItem(it, user) }
}

/**
 * An item with the fields every post carries: its type, service, activity ids, author's username,
 * image (a file beside data.json), album pictures and the reader's own state. A source URL that is a
 * path (an audio item's clip) is made an address here.
 */
private fun StandInData.feedItem(item: JsonObject, user: Account): JsonObject {
    val id = item.get("id").asString
    val type = item.get("type")?.asString ?: "post"
    val url = item.get("sourceURL")?.asString?.let { if (it.startsWith("/")) ApiServer.address + it else it }
    val author = item.get("authorDisplayName")?.asString
    return with(item,
        "type" to type, "sourceURL" to url,
        "service" to (item.get("service")?.asString ?: "flipboard"),
        "itemActivityId" to id, "feedItemSocialId" to id, "flipboardSocialActivityId" to id,
        "authorUsername" to author?.let { name -> accounts.find { it.realName == name }?.username ?: name.filter { it.isLetterOrDigit() }.lowercase() },
        "image" to (item.get("image") as? JsonPrimitive)?.let { imageJson(it.asString) },
        "items" to item.getAsJsonArray("items")?.map { feedItem(it.asJsonObject, user) },
        "sourceDomain" to url?.let { runCatching { URI(it).host }.getOrNull() },
        "canReply" to true, "canLike" to true, "canShare" to true, "canShareLink" to true, "canFetchCommentary" to true,
        "canSaveImage" to (type == "image"),
        "liked" to (user.userid in likes[id].orEmpty()), "shared" to (user.userid in shares[id].orEmpty()))
}

/**
 * The user's notifications, newest first, from the data and from what others did since the start;
 * each text names who acted, then what they did.
 */
private fun StandInData.notificationItems(user: Account): List<JsonObject> =
    notifications.filter { it.to == user.userid && it.from !in user.blocked }.sortedByDescending { it.dateCreated }.mapIndexed { i, n ->
        val from = account(n.from)
        val item = n.item?.let { items[it] }
        with(JsonObject(),
            "type" to "status", "id" to "notification-${user.userid}-$i", "service" to "flipboard",
            "notificationType" to n.notificationType, "text" to listOfNotNull(from?.realName, n.text).joinToString(" "), "dateCreated" to n.dateCreated,
            "authorDisplayName" to from?.realName, "authorUsername" to from?.username,
            "contentTitle" to item?.get("title")?.asString,
            "referredByItems" to item?.let { listOf(feedItem(it, user)) },
            "sectionLinks" to from?.let { listOf(userLink(it)) })
    }

// ---------------------------------------------------------------- sectionSearch

/**
 * Topics, magazines, groups and people whose name holds the query. nostream=true gives one
 * {"stream": [categories]} object; with categories (the by-type search) a stream of categories
 * closed by an empty one; else a stream of single results that name their category.
 */
private fun StandInData.search(c: Call): Answer {
    val q = c.param("q").orEmpty().trim().lowercase()
    fun hit(vararg texts: String?) = q.isNotEmpty() && texts.any { it?.lowercase()?.contains(q) == true }
    val found = mapOf(
        "topic" to topics.filter { hit(it.title, it.description) }.map { sectionInfo(it.remoteid) },
        "magazine" to magazines.filter { it.magazineVisibility == "public" && hit(it.title, it.description) }.map { magazineJson(it) },
        "communityGroup" to groups.filter { hit(it.title, it.description) }.map { groupJson(it) },
        "profile" to accounts.filter { hit(it.realName, it.username) }.map { sectionInfo(profileId(it.userid)) })
    val titles = mapOf("topic" to "Topics", "magazine" to "Magazines", "communityGroup" to "Groups", "profile" to "People")
    val seeMore = c.param("see_more")
    val categories = found.filter { (category, results) -> results.isNotEmpty() && (seeMore == null || seeMore == category) }
        .map { (category, results) ->
            mapOf("category" to category, "categoryTitle" to titles[category], "searchResultItems" to results.map { result ->
                result + mapOf("category" to category, "categoryList" to category, "categoryTitle" to titles[category],
                    "magazineAuthor" to (result["author"] as? Map<*, *>)?.get("authorDisplayName"))
            })
        }
    return when {
        c.param("nostream") == "true" -> Answer.json(mapOf("stream" to categories))
        c.param("categories") != null -> Answer.stream(categories + listOf(emptyMap<String, Any>()))
        else -> Answer.stream(categories.flatMap { it["searchResultItems"] as List<*> }.filterNotNull())
    }
}

// ---------------------------------------------------------------- boards and favorites

private fun StandInData.updateBoard(c: Call): Answer {
    val board = user(c).boards.find { it.boardId == c.param("boardId") } ?: return Answer.failed("No such board")
    board.sections.addAll(c.params("addSection").filter { it !in board.sections })
    board.sections.addAll(c.params("addMagazines").filter { it !in board.sections })
    board.sections.removeAll(c.params("removeSection"))
    board.exclusions.addAll(c.params("addExclusion"))
    c.param("title")?.let { board.title = it }
    c.param("description")?.let { board.description = it }
    board.version++
    return Answer.ok("results" to listOf(boardJson(board)))
}

private fun StandInData.favorites(user: Account): Answer = Answer.json(favoritesJson(user))

private fun StandInData.favoritesJson(user: Account) = mapOf(
    "success" to true, "version" to user.favoritesVersion, "maxReached" to (user.favorites.size >= setting("maxFavoritesCount")),
    "results" to user.favorites.map { sectionInfo(it) } + user.suggested.filter { it !in user.optOut && it !in user.favorites }.map { sectionInfo(it) + ("dynamicFeed" to true) },
    "optOut" to mapOf("feedSections" to user.optOut.map { sectionInfo(it) + ("dynamicFeed" to (it in user.suggested)) }))

/** Adds the named sections, or refuses past maxFavoritesCount with maxReached and the current favorites. */
private fun StandInData.addFavorites(c: Call): Answer {
    val user = user(c)
    val single = c.param("sectionId")
    if (single != null && sectionInfo(single)["feedType"] == null) {
        namedSections[single] = mapOf("title" to c.param("title"), "imageURL" to c.param("imageURL"))
    }
    val adding = (c.params("sections") + listOfNotNull(single)).distinct().filter { it !in user.favorites }
    if (user.favorites.size + adding.size > setting("maxFavoritesCount")) {
        return Answer.json(mapOf("success" to false, "maxReached" to true, "version" to user.favoritesVersion,
            "errormessage" to "You can have at most ${setting("maxFavoritesCount")} favorites.", "favorites" to favoritesJson(user)))
    }
    user.favorites.addAll(adding)
    user.optOut.removeAll(adding)
    user.favoritesVersion++
    return Answer.ok("version" to user.favoritesVersion, "maxReached" to (user.favorites.size >= setting("maxFavoritesCount")))
}
