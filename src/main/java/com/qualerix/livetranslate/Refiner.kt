package com.qualerix.livetranslate

import java.io.IOException
import org.json.JSONException

/**
 * Per-segment refinement: turns a [RefineRequest] into a [RefineResult].
 */
interface Refiner {
    @Throws(IOException::class, JSONException::class)
    fun refine(r: RefineRequest): RefineResult
}
