// Stand-in for the IAB Open Measurement SDK (OM SDK), which no registry here serves:
// puts the OM script into an ad's HTML as an inline script element, right after the opening
// head tag, else the opening html tag, else at the start.
package com.iab.omid.library.flipboard

object ScriptInjector {
    private val headTag = Regex("<head(\\s[^>]*)?>", RegexOption.IGNORE_CASE)
    private val htmlTag = Regex("<html(\\s[^>]*)?>", RegexOption.IGNORE_CASE)

    @JvmStatic
    fun injectScriptContentIntoHtml(scriptContent: String, html: String): String {
        val script = "<script type=\"text/javascript\">$scriptContent</script>"
        val anchor = headTag.find(html) ?: htmlTag.find(html)
        return if (anchor != null) {
            html.substring(0, anchor.range.last + 1) + script + html.substring(anchor.range.last + 1)
        } else {
            script + html
        }
    }
}
