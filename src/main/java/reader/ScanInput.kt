package reader

import types.InputType

/** An image to scan; [data] is of the class that [type] names. */
class ScanInput(val type: InputType, val data: Any)
