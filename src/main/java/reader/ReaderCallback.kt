package reader

/** Host that a reader may be attached to. */
interface ReaderCallback
