package flipboard.service

/** Board changes are section requests: SectionSession adds to a board, SectionUserRequest removes. */
typealias BoardUpdatedEvent = SectionRequest
