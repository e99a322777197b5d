/*
 * Produces an HTML page that, once loaded, posts a form of hidden fields to the configured ZipLine
 * enrollment URL and shows the reply in an iframe filling the page. The fields come from a static
 * content container, with each key becoming one hidden input whose value is that key's resolved
 * template.
 */
package app.error

import app.action.UiHelper
import app.data.JsonData
import com.quaridor.ccmd.data.tools.ExpressionUtils

object ZipLineEnrollmentForm {

    val builder: Builder = Builder()

    class Builder {

        // Returns null when resolving the value throws EnrollmentException, so the field is left
        // out.
        private fun hiddenInput(name: String, value: String): String? {
            try {
                val str = ExpressionUtils.resolveTemplate(value, null)

                return """
                <input type="hidden" name="$name" value="$str">
                """
            } catch (ex: EnrollmentException) {
                return null
            }
        }

        private fun loadEnrollmentFields(): JsonData? {
            try {
                return UiHelper.loadPageData(
                    "|~ StaticContent.ZiplineEnrollmentFields.Container.EnrollmentFieldsContainer ~|")
            } catch (ex: EnrollmentException) {
                return null
            }
        }

        private fun enrollmentUrl(): String {
            return ExpressionUtils.resolveTemplateNoParams("|~ CurrentAppConfig.zipLineEnrollmentURL ~|")
        }

        // Yields an empty string when the container cannot be loaded, and skips any field whose
        // value fails to resolve.
        private fun fieldsHtml(): String {
            val fields = loadEnrollmentFields() ?: return ""
            var result = ""
            for (key in fields.getKeys()) {
                result += hiddenInput(key, fields.getStringOrEmpty(key)) ?: ""
            }
            return result
        }

        // The body onload handler submits submitForm, whose target is the iframe named ZipLforms.
        fun html(): String {
            return """
        <!DOCTYPE html>
        <html>
        <body onload="document.forms['submitForm'].submit()">

        <div id="ZipLforms" style="position: absolute;top:0px;width: 100%;height: 100%;border: none;padding: 5px;margin: 0 auto;overflow: hidden;-ms-overflow-x: hidden;-ms-overflow-y: hidden;">
        <iframe name="ZipLforms" src="" style="width: 100%;height: 100%;border: 0; padding: 0;visibility: visible;overflow: hidden;"></iframe>
        </div>
        <form action="
        ${enrollmentUrl()}
        " name="submitForm" id="submitForm" method="post" target="ZipLforms" Iframe="enroll" >
        ${fieldsHtml()}

        </form>


        </body>
        </html>
        """
        }

    }

}
