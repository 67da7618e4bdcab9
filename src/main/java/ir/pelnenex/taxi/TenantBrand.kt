/*
 * Rebrands text, replacing the longer phrase first so the shorter replacement cannot split it.
 */
package ir.pelnenex.taxi

fun tenantBrand(text: String): String =
    if ("ir.pelnenex.taktaxi.passenger".startsWith("ir.pelnenex.taktaxi.")) {
        text.replace("راهدان مسافر", "تک\u200cتاکسی")
            .replace("راهدان", "تک\u200cتاکسی")
    } else {
        text
    }
