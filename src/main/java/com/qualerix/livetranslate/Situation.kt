package com.qualerix.livetranslate

/**
 * 상황 정보 = 자유 설명 텍스트 + 강한 단서 단어(이름·전문용어 등, 쉼표 구분).
 */
data class Situation(val text: String, val terms: List<String>) {
    /** 한 줄로 인코딩: "자유텍스트\n단어1, 단어2" (둘 다 비면 ""). */
    fun encode(): String =
        if (text.isEmpty() && terms.isEmpty()) "" else "$text\n${terms.joinToString(", ")}"

    companion object {
        /** ctx 문자열을 Situation 으로. 빈값·"none" 은 빈 Situation. */
        fun decode(ctx: String): Situation {
            if (ctx.isEmpty() || ctx == "none") return Situation("", emptyList())
            // Limit 2 keeps everything after the first newline as the term list, so a ctx with no
            // newline decodes to text with no terms.
            val lines = ctx.split("\n", limit = 2)
            val text  = lines[0].trim()
            val terms = lines.getOrElse(1) { "" }.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            return Situation(text, terms)
        }
    }
}
