/*
 * Levels of update prompt: none, compact or full.
 */
package ir.pelnenex.taxi

enum class UpdateDisplay { NONE, COMPACT, FULL }
