/*
 * Checks under Robolectric that a bundled font resource loads. It also checks that the export
 * content provider serves a file written under the cache's exports folder, reporting its display
 * name and returning its content.
 */
package com.qualerix.livetranslate

import android.net.Uri
import android.provider.OpenableColumns
import com.qualerix.livetranslate.phone.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BuildTest {
    @Test fun fontsAndExportProviderResolve() {
        val ctx = RuntimeEnvironment.getApplication()
        assertNotNull(ctx.resources.getFont(R.font.ibm_plex_sans_kr_regular))
        // The URI below names this file by its path under the cache folder.
        File(ctx.cacheDir, "exports/a.pdf").apply { parentFile!!.mkdirs(); writeText("x") }
        val uri = Uri.parse("content://com.qualerix.livetranslate.export/exports/a.pdf")
        // The query must return a cursor, or the non-null assertion fails the test.
        ctx.contentResolver.query(uri, null, null, null, null)!!.use { c ->
            c.moveToFirst()
            assertEquals("a.pdf", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
        }
        assertEquals("x", ctx.contentResolver.openInputStream(uri)!!.reader().readText())
    }
}
