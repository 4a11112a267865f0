package anim

/** The animations of activity transitions. */
object AnimationIds {
    /** An opened screen coming in. */
    @JvmField
    val ENTER: Int = res.R.anim.enter
}
