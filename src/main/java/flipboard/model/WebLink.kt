package flipboard.model

/** A page on a partner's site for the user's account there, listed under [title]. */
class WebLink(val title: String = "", val url: String = "")
