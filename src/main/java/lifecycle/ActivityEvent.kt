package lifecycle

/** The steps of an activity's life, as its lifecycle stream reports them. */
enum class ActivityEvent {
    CREATE,
    START,
    RESUME,
    PAUSE,
    STOP,
    DESTROY
}
