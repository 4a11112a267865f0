package flipboard.util

/** A view shown in place of a metered article, which records how the reader left it. */
interface MeteringView {
    fun getViewType(): MeteringHelper.ViewType

    fun setExitPath(exitPath: MeteringHelper.ExitPath)
}
