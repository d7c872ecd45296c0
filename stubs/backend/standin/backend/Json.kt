// Backend stand-in (stubs/backend), not the real server: a tiny JSON reader and writer for the
// stand-in's REST bodies and MQTT payloads, so it runs the same on the plain JVM and under
// Robolectric. Objects read as Map<String, Any?>, arrays as List<Any?>, numbers as Long or Double.
package standin.backend

internal typealias Obj = Map<String, Any?>

internal object Json {
    fun parse(text: String): Any? = Reader(text).run {
        val value = value()
        skipSpace()
        require(pos == text.length) { "JSON: trailing text at $pos" }
        value
    }

    @Suppress("UNCHECKED_CAST")
    fun parseObject(text: String): Obj? = runCatching { parse(text) as? Obj }.getOrNull()

    /** Map entries whose value is null are left out, as the app reads an explicit null as "null". */
    fun write(value: Any?): String = StringBuilder().also { append(it, value) }.toString()

    private fun append(out: StringBuilder, value: Any?) {
        when (value) {
            null -> out.append("null")
            is String -> quote(out, value)
            is Boolean, is Int, is Long -> out.append(value)
            is Number -> value.toDouble().let { if (it.isFinite()) out.append(it) else out.append("null") }
            is Map<*, *> -> {
                out.append('{')
                value.entries.filter { it.value != null }.forEachIndexed { index, (key, item) ->
                    if (index > 0) out.append(',')
                    quote(out, key.toString())
                    out.append(':')
                    append(out, item)
                }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                value.forEachIndexed { index, item ->
                    if (index > 0) out.append(',')
                    append(out, item)
                }
                out.append(']')
            }
            else -> quote(out, value.toString())
        }
    }

    private fun quote(out: StringBuilder, text: String) {
        out.append('"')
        for (c in text) when {
            c == '"' || c == '\\' -> out.append('\\').append(c)
            c == '\n' -> out.append("\\n")
            c == '\r' -> out.append("\\r")
            c == '\t' -> out.append("\\t")
            c < ' ' -> out.append(String.format("\\u%04x", c.code))
            else -> out.append(c)
        }
        out.append('"')
    }

    private class Reader(val text: String) {
        var pos = 0

        fun skipSpace() {
            while (pos < text.length && text[pos].isWhitespace()) pos++
        }

        fun value(): Any? {
            skipSpace()
            require(pos < text.length) { "JSON: unexpected end" }
            return when (val c = text[pos]) {
                '{' -> obj()
                '[' -> array()
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> if (c == '-' || c.isDigit()) number() else throw IllegalArgumentException("JSON: '$c' at $pos")
            }
        }

        private fun expect(c: Char) {
            skipSpace()
            require(pos < text.length && text[pos] == c) { "JSON: '$c' expected at $pos" }
            pos++
        }

        private fun next(c: Char): Boolean {
            skipSpace()
            if (pos < text.length && text[pos] == c) {
                pos++
                return true
            }
            return false
        }

        private fun obj(): Obj {
            val map = LinkedHashMap<String, Any?>()
            expect('{')
            if (next('}')) return map
            do {
                skipSpace()
                val key = string()
                expect(':')
                map[key] = value()
            } while (next(','))
            expect('}')
            return map
        }

        private fun array(): List<Any?> {
            val list = ArrayList<Any?>()
            expect('[')
            if (next(']')) return list
            do list += value() while (next(','))
            expect(']')
            return list
        }

        private fun string(): String {
            expect('"')
            val out = StringBuilder()
            while (true) {
                require(pos < text.length) { "JSON: unterminated string" }
                val c = text[pos++]
                when (c) {
                    '"' -> return out.toString()
                    '\\' -> when (val e = text[pos++]) {
                        'n' -> out.append('\n')
                        'r' -> out.append('\r')
                        't' -> out.append('\t')
                        'b' -> out.append('\b')
                        'f' -> out.append('\u000c')
                        'u' -> out.append(text.substring(pos, pos + 4).toInt(16).toChar()).also { pos += 4 }
                        else -> out.append(e)
                    }
                    else -> out.append(c)
                }
            }
        }

        private fun word(word: String, value: Any?): Any? {
            require(text.startsWith(word, pos)) { "JSON: bad literal at $pos" }
            pos += word.length
            return value
        }

        private fun number(): Number {
            val match = NUMBER.find(text, pos)?.takeIf { it.range.first == pos }
                ?: throw IllegalArgumentException("JSON: bad number at $pos")
            pos = match.range.last + 1
            val raw = match.value
            return if (raw.any { it in ".eE" }) raw.toDouble() else raw.toLongOrNull() ?: raw.toDouble()
        }
    }

    private val NUMBER = Regex("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")
}

internal fun Obj.str(key: String): String? = this[key]?.toString()?.trim()?.takeIf { it.isNotEmpty() }

internal fun Obj.long(key: String): Long? = when (val v = this[key]) {
    is Number -> v.toLong()
    is String -> v.trim().toLongOrNull()
    else -> null
}

internal fun Obj.double(key: String): Double? = when (val v = this[key]) {
    is Number -> v.toDouble()
    is String -> v.trim().toDoubleOrNull()
    else -> null
}

internal fun Obj.bool(key: String): Boolean? = when (val v = this[key]) {
    is Boolean -> v
    is String -> v.trim().toBooleanStrictOrNull()
    is Number -> v.toInt() != 0
    else -> null
}
