package reader

/** Base of the options that a reader is built from. */
open class ReaderOptions
