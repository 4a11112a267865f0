package account

/** A follow action named by the title of what is followed; the same as [TextItem]. */
typealias TitleItem = TextItem
