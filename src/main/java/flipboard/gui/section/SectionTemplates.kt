package flipboard.gui.section

import flipboard.model.SectionPageTemplate

/**
 * The page templates items are laid out with. Areas are fractions of the page, portrait first and
 * landscape where it differs.
 */
object SectionTemplates {

    internal fun area(
        x: Float, y: Float, width: Float, height: Float,
        xLandscape: Float? = null, yLandscape: Float? = null, widthLandscape: Float? = null, heightLandscape: Float? = null,
        fullBleed: Boolean = false,
    ) = SectionPageTemplate.Area().apply {
        this.x = x
        this.y = y
        this.width = width
        this.height = height
        this.xLandscape = xLandscape
        this.yLandscape = yLandscape
        this.widthLandscape = widthLandscape
        this.heightLandscape = heightLandscape
        fullBleedPortrait = fullBleed
        fullBleedLandscape = fullBleed
    }

    internal fun template(name: String, vararg areas: SectionPageTemplate.Area) = SectionPageTemplate().apply {
        this.name = name
        this.areas = areas.toList()
    }

    private const val THIRD = 1f / 3f

    /** Templates for ordinary pages, fewest items first. */
    private val regular: List<SectionPageTemplate> by lazy {
        listOf(
            template("single", area(0f, 0f, 1f, 1f, fullBleed = true)),
            template(
                "two",
                area(0f, 0f, 1f, 0.5f, 0f, 0f, 0.5f, 1f),
                area(0f, 0.5f, 1f, 0.5f, 0.5f, 0f, 0.5f, 1f)
            ),
            template(
                "three-hero",
                area(0f, 0f, 1f, 0.5f, 0f, 0f, 0.5f, 1f, fullBleed = true),
                area(0f, 0.5f, 1f, 0.25f, 0.5f, 0f, 0.5f, 0.5f),
                area(0f, 0.75f, 1f, 0.25f, 0.5f, 0.5f, 0.5f, 0.5f)
            ),
            template(
                "three-split",
                area(0f, 0f, 1f, 0.5f, 0f, 0f, 0.5f, 1f),
                area(0f, 0.5f, 0.5f, 0.5f, 0.5f, 0f, 0.5f, 0.5f),
                area(0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f)
            ),
            template(
                "three-rows",
                area(0f, 0f, 1f, THIRD, 0f, 0f, THIRD, 1f),
                area(0f, THIRD, 1f, THIRD, THIRD, 0f, THIRD, 1f),
                area(0f, 2 * THIRD, 1f, THIRD, 2 * THIRD, 0f, THIRD, 1f)
            ),
            template(
                "four-grid",
                area(0f, 0f, 0.5f, 0.5f),
                area(0.5f, 0f, 0.5f, 0.5f),
                area(0f, 0.5f, 0.5f, 0.5f),
                area(0.5f, 0.5f, 0.5f, 0.5f)
            ),
            template(
                "four-hero",
                area(0f, 0f, 1f, 0.5f, 0f, 0f, 0.5f, 1f),
                area(0f, 0.5f, THIRD, 0.5f, 0.5f, 0f, 0.5f, THIRD),
                area(THIRD, 0.5f, THIRD, 0.5f, 0.5f, THIRD, 0.5f, THIRD),
                area(2 * THIRD, 0.5f, THIRD, 0.5f, 0.5f, 2 * THIRD, 0.5f, THIRD)
            ),
            template(
                "five",
                area(0f, 0f, 0.5f, 0.5f),
                area(0.5f, 0f, 0.5f, 0.5f),
                area(0f, 0.5f, THIRD, 0.5f),
                area(THIRD, 0.5f, THIRD, 0.5f),
                area(2 * THIRD, 0.5f, THIRD, 0.5f)
            ),
        )
    }

    /** Every template, the special ones included; used to look templates up by name. */
    fun getTemplates(): List<SectionPageTemplate> = regular + listOf(
        SectionPageTemplateKeys.numberedTemplate,
        SectionPageTemplateKeys.videoTemplate,
        SectionPageTemplateKeys.sponsoredStoryboardTemplate,
        SectionPageTemplateKeys.homeCarouselTemplate,
        FavoriteCoverTemplates.STANDARD,
    )

    /**
     * The ordinary templates for a screen of width x height in units of 1/160 inch, width being the
     * shorter side: up to 5 items a page from 600 wide (tablets), 3 from 640 high, else 2.
     */
    fun forScreen(width: Int, height: Int): List<SectionPageTemplate> {
        val maxItems = when {
            width >= 600 -> 5
            height >= 640 -> 3
            else -> 2
        }
        return regular.filter { it.numberOfItems <= maxItems }
    }
}

/** Templates that the layout code asks for by role. */
object SectionPageTemplateKeys {
    /** Numbered sections: three rows, in section order. */
    val numberedTemplate: SectionPageTemplate by lazy {
        SectionTemplates.template(
            "numbered",
            SectionTemplates.area(0f, 0f, 1f, 1f / 3f),
            SectionTemplates.area(0f, 1f / 3f, 1f, 1f / 3f),
            SectionTemplates.area(0f, 2f / 3f, 1f, 1f / 3f)
        )
    }

    /** A lone video, played in place. */
    val videoTemplate: SectionPageTemplate by lazy {
        SectionTemplates.template("video", SectionTemplates.area(0f, 0f, 1f, 1f, fullBleed = true))
    }

    /** A sponsored storyboard, alone on its page. */
    val sponsoredStoryboardTemplate: SectionPageTemplate by lazy {
        SectionTemplates.template("sponsoredStoryboard", SectionTemplates.area(0f, 0f, 1f, 1f, fullBleed = true))
    }

    /** The home carousel cover: a hero on top and two stories below it. */
    val homeCarouselTemplate: SectionPageTemplate by lazy {
        SectionTemplates.template(
            "homeCarousel",
            SectionTemplates.area(0f, 0f, 1f, 0.5f, fullBleed = true),
            SectionTemplates.area(0f, 0.5f, 1f, 0.25f),
            SectionTemplates.area(0f, 0.75f, 1f, 0.25f)
        )
    }
}

/** Templates of the favourite cover page in the home carousel. */
object FavoriteCoverTemplates {
    /** One story, or the section title alone when there is none. */
    val STANDARD: SectionPageTemplate by lazy {
        SectionTemplates.template("favoriteCover", SectionTemplates.area(0f, 0f, 1f, 1f, fullBleed = true))
    }

    /** Three stories, laid out as the home carousel cover. */
    val THREE_ITEMS: SectionPageTemplate
        get() = SectionPageTemplateKeys.homeCarouselTemplate
}
