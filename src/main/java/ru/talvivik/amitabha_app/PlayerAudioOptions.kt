/*
 * Turns raw audio-track names from the player into display labels, and builds a list of selectable
 * tracks with duplicates removed. clean strips markers, brackets, index numbers, voice-over
 * keywords and stray punctuation. It returns an empty string for blank or subtitle entries, and
 * maps bare numbers and language codes to fixed labels. resolve runs each raw name through clean
 * and replaces labels that anonymous flags as unnamed, using the track's language or a single
 * source name. It then merges tracks whose label and language match, and appends the language to
 * any labels that still collide.
 */
package ru.talvivik.amitabha_app

object PlayerAudioOptions {
    private val technicalMarker = Regex("""\[\s*\d+\s*\]""")
    private val bracketCharacters = Regex("""[\[\](){}]""")
    /**
     * Removes an index at the start, such as "1. Studio" becoming "Studio", or a trailing one such
     * as "Studio - 3".
     */
    private val indexPrefix = Regex("""^\s*\d+\s*[-:.)|]\s*|\s*[-:|]\s*\d+\s*$""")
    private val duplicateSeparators = Regex("""\s+""")
    /**
     * Matches only at the start and needs a following space or separator, so "MVO: Studio" loses
     * "MVO: " but a bare keyword stays as it is.
     */
    private val labelPrefix = Regex(
        """^(mvo|tvo|lvo|dub|voiceover|voice|audio|""" +
"\u043e\u0437\u0432\u0443\u0447\u043a\u0430|" + "\u0434\u0443\u0431\u043b\u044f\u0436|\u043c\u0432\u043e|\u0442\u0432\u043e|\u0434\u0432\u043e" + """)(?:\s+|\s*[:;,|/-]\s*)""",
        RegexOption.IGNORE_CASE,
    )
    private val subtitlePattern = Regex("""\u0441\u0443\u0431\u0442\u0438\u0442\u0440|subtitl""", RegexOption.IGNORE_CASE)
    /**
     * The whole value must match: an optional keyword followed only by digits.
     */
    private val numericOnlyPattern = Regex("""^(?:""" +
"\u043e\u0437\u0432\u0443\u0447\u043a\u0430|" + "\u0434\u043e\u0440\u043e\u0436\u043a\u0430|audio|track" + """)?\s*(\d+)$""", RegexOption.IGNORE_CASE)
    /**
     * The whole alternation is optional, so an empty string also counts as anonymous.
     */
    private val anonymousAudioLabel = Regex(
        """^(?:(?:""" +
"\u043e\u0437\u0432\u0443\u0447\u043a\u0430|" +
"\u0434\u043e\u0440\u043e\u0436\u043a\u0430|audio|track" +
            """)\s*\d*|""" +
"\u043e\u0441\u043d\u043e\u0432\u043d\u0430\u044f \u0434\u043e\u0440\u043e\u0436\u043a\u0430|" +
"\u0440\u0443\u0441\u0441\u043a\u0430\u044f \u043e\u0437\u0432\u0443\u0447\u043a\u0430|" +
"\u043d\u0430 \u0432\u044b\u0431\u043e\u0440|und)?$",
        RegexOption.IGNORE_CASE,
    )

    /**
     * index is the track's position in the raw list passed to resolve, not its position in the
     * returned list.
     */
    data class Choice(
        val label: String,
        val index: Int,
    )

    fun clean(raw: String): String {
        var value = raw
            .replace('\uFFFD', ' ')
            .trim()
        if (value.isEmpty()) return ""

        if (subtitlePattern.containsMatchIn(value)) return ""

        // Numeric markers go before bracket characters; in the reverse order "[12]" would leave a
        // bare "12" behind. The keyword prefix then goes before the index, so "Dub 2. Name"
        // becomes "2. Name" and then "Name".
        value = technicalMarker.replace(value, " ")
        value = bracketCharacters.replace(value, " ")
        value = labelPrefix.replace(value, "")
        value = indexPrefix.replace(value, "")
        value = value
            .replace(Regex("""^[\s\-:;|.,!*]+|[\s\-:;|.,!*]+$"""), "")
            .replace(duplicateSeparators, " ")
            .trim()

        // For example, "Audio 2" loses its "Audio " prefix, leaves "2", and returns the fixed
        // default label.
        if (numericOnlyPattern.matches(value)) {
            return "\u0420\u0443\u0441\u0441\u043a\u0430\u044f \u043e\u0437\u0432\u0443\u0447\u043a\u0430"
        }

        // The lookup is case-insensitive, but an unmatched value keeps its original case.
        return when (value.lowercase()) {
            "\u043e\u0437\u0432\u0443\u0447\u043a\u0430" -> "\u0420\u0443\u0441\u0441\u043a\u0430\u044f \u043e\u0437\u0432\u0443\u0447\u043a\u0430"
            "\u0440\u0443\u0441\u0441\u043a\u0438\u0439" -> "\u0420\u0443\u0441\u0441\u043a\u0430\u044f \u043e\u0437\u0432\u0443\u0447\u043a\u0430"
            "\u0440\u0443\u0441\u0441\u043a\u0430\u044f" -> "\u0420\u0443\u0441\u0441\u043a\u0430\u044f \u043e\u0437\u0432\u0443\u0447\u043a\u0430"
            "ru", "rus", "russian" -> "\u0420\u0443\u0441\u0441\u043a\u0430\u044f \u043e\u0437\u0432\u0443\u0447\u043a\u0430"
            "und", "track", "audio" -> "\u0420\u0443\u0441\u0441\u043a\u0430\u044f \u043e\u0437\u0432\u0443\u0447\u043a\u0430"
            "\u043d\u0430 \u0432\u044b\u0431\u043e\u0440" -> "\u0420\u0443\u0441\u0441\u043a\u0430\u044f \u043e\u0437\u0432\u0443\u0447\u043a\u0430"
            "eng" -> "\u0410\u043d\u0433\u043b\u0438\u0439\u0441\u043a\u0438\u0439"
            "original" -> "\u041e\u0440\u0438\u0433\u0438\u043d\u0430\u043b"
            "jpn" -> "\u042f\u043f\u043e\u043d\u0441\u043a\u0438\u0439"
            "chi", "zho" -> "\u041a\u0438\u0442\u0430\u0439\u0441\u043a\u0438\u0439"
            "kor" -> "\u041a\u043e\u0440\u0435\u0439\u0441\u043a\u0438\u0439"
            "en" -> "\u0410\u043d\u0433\u043b\u0438\u0439\u0441\u043a\u0438\u0439"
            "ja" -> "\u042f\u043f\u043e\u043d\u0441\u043a\u0438\u0439"
            "ko" -> "\u041a\u043e\u0440\u0435\u0439\u0441\u043a\u0438\u0439"
            "zh" -> "\u041a\u0438\u0442\u0430\u0439\u0441\u043a\u0438\u0439"
            else -> value
        }
    }

    fun anonymous(label: String): Boolean {
        return anonymousAudioLabel
            .matches(label.trim())
    }

    /**
     * When several raw tracks merge, activeIndex decides whose index the kept entry carries.
     */
    fun resolve(
        raw: List<String>,
        activeIndex: Int = -1,
        singleSourceName: String? = null,
        languages: List<String> = emptyList(),
    ): List<Choice> {
        val singleName = clean(singleSourceName.orEmpty())
        val result = mutableListOf<Choice>()
        val identities = mutableMapOf<String, Int>()
        raw.forEachIndexed { index, item ->
            var label = clean(item)
            // Tracks whose non-blank label cleans down to nothing (e.g. subtitles) are skipped
            if (label.isEmpty() && item.isNotBlank()) return@forEachIndexed
            val anonymous = label.isEmpty() || anonymous(label)
            // A missing language entry becomes an empty string, so languages may be shorter than
            // raw.
            val trackLanguage = languages.getOrElse(index) { "" }
                .trim()
                .lowercase()
            // Branch order matters. A specific track language beats the source name, and the
            // source name beats the fixed default.
            label = when {
                anonymous && trackLanguage.isNotBlank() &&
                    trackLanguage !in setOf("und", "ru", "rus", "\u0440\u0443\u0441\u0441\u043a\u0438\u0439") -> clean(trackLanguage)
                singleName.isNotBlank() && !anonymous(singleName) && anonymous -> singleName
                // Applies even to named tracks whose raw name is a bare Russian code.
                singleName.isNotBlank() && !anonymous(singleName) &&
                    item.trim().lowercase() in setOf("ru", "rus", "\u0440\u0443\u0441\u0441\u043a\u0438\u0439") -> singleName
                anonymous -> "\u0420\u0443\u0441\u0441\u043a\u0430\u044f \u043e\u0437\u0432\u0443\u0447\u043a\u0430"
                else -> label
            }
            // Including the language keeps same-named tracks in different languages apart.
            val identity = "${label.lowercase()}|$trackLanguage"
            // Unnamed tracks without a usable source name are never merged with each other
            val existing = if (anonymous && raw.size > 1 &&
                (singleName.isBlank() || anonymous(singleName))
            ) {
                null
            } else {
                identities[identity]
            }
            if (existing != null) {
                // The kept entry keeps its list position but takes the active track's index, so
                // the selection matches what is playing.
                if (index == activeIndex) {
                    result[existing] = Choice(label, index)
                }
            } else {
                identities[identity] = result.size
                result += Choice(label, index)
            }
        }
        // This second pass appends the cleaned language to labels that occur more than once.
        // Anonymous labels are never suffixed.
        return result.map { choice ->
            val language = languages.getOrElse(choice.index) { "" }
            val sameLabel = result.count { it.label.equals(choice.label, ignoreCase = true) }
            if (sameLabel > 1 && language.isNotBlank() && !anonymous(choice.label)) {
                choice.copy(label = "${choice.label} \u00b7 ${clean(language)}")
            } else {
                choice
            }
        }
    }
}
