/*
 * Ranks SkillInstructionSet entries against a free-text query by keyword similarity. The query and
 * each set's name and description all go through extractKeywords, and calculateMatchScore combines
 * their Jaccard overlaps with a name-containment bonus into a score from 0 to 1.
 * findBestMatchingInstructionSet returns the single top scorer, findMatchingInstructionSets
 * returns a sorted and thresholded shortlist, and generateRecommendationPrompt turns that
 * shortlist into text. The object keeps no state between calls.
 */
package com.fenmerel.screenpal_android.core.agent

import android.util.Log
import com.fenmerel.screenpal_android.data.model.SkillInstructionSet

/**
 * 按键集匹配器 - 根据自然语言查询智能匹配最佳按键集
 * 
 * 实现基于关键词相似度的简易匹配算法
 */
object InstructionSetMatcher {
    
    private const val TAG = "InstructionSetMatcher"
    
    /**
     * 查找与查询最匹配的按键集
     * 
     * @param query 自然语言查询
     * @param availableSets 可用的按键集列表
     * @param threshold 匹配阈值（0.0-1.0），默认0.3
     * @return 最匹配的按键集，如果没有匹配则返回null
     */
    fun findBestMatchingInstructionSet(
        query: String,
        availableSets: List<SkillInstructionSet>,
        threshold: Double = 0.3
    ): SkillInstructionSet? {
        if (query.isBlank() || availableSets.isEmpty()) return null
        
        // The query's keywords are extracted once and reused for every candidate.
        val queryKeywords = extractKeywords(query)
        
        // 计算每个按键集的匹配分数
        val scores = availableSets.map { instructionSet ->
            val score = calculateMatchScore(queryKeywords, instructionSet)
            instructionSet to score
        }
        
        // 找到分数最高的按键集
        val bestMatch = scores.maxByOrNull { it.second }
        
        return if (bestMatch != null && bestMatch.second >= threshold) {
            Log.d(TAG, "Best match for query '$query': ${bestMatch.first.name} (score: ${bestMatch.second})")
            bestMatch.first
        } else {
            Log.d(TAG, "No match found for query '$query' (best score: ${bestMatch?.second ?: 0.0})")
            null
        }
    }
    
    /**
     * 查找多个匹配的按键集（返回前N个最佳匹配）
     */
    fun findMatchingInstructionSets(
        query: String,
        availableSets: List<SkillInstructionSet>,
        threshold: Double = 0.3,
        limit: Int = 3
    ): List<Pair<SkillInstructionSet, Double>> {
        if (query.isBlank() || availableSets.isEmpty()) return emptyList()
        
        val queryKeywords = extractKeywords(query)
        
        return availableSets
            .map { instructionSet ->
                val score = calculateMatchScore(queryKeywords, instructionSet)
                instructionSet to score
            }
            .filter { it.second >= threshold }
            .sortedByDescending { it.second }
            .take(limit)
    }
    
    /**
     * 计算查询关键词与按键集的匹配分数
     * 
     * 综合考虑：
     * 1. 名称匹配（权重最高）
     * 2. 描述匹配（中等权重）
     * 3. 名称包含完整查询时的加分
     */
    private fun calculateMatchScore(
        queryKeywords: List<String>,
        instructionSet: SkillInstructionSet
    ): Double {
        // A query made only of stop words or single characters yields no keywords. Without this
        // return, all() over the empty list would be true and would award the 0.5 bonus (0.5 / 3.5
        // ≈ 0.14).
        if (queryKeywords.isEmpty()) return 0.0
        
        // 提取按键集文本的关键词
        val nameKeywords = extractKeywords(instructionSet.name)
        val descKeywords = extractKeywords(instructionSet.description)
        
        // 计算各部分匹配分数
        val nameScore = calculateKeywordOverlap(queryKeywords, nameKeywords) * 2.0  // 名称权重加倍
        val descScore = calculateKeywordOverlap(queryKeywords, descKeywords)
        // The query's words are keywords too, so the 0.5 bonus applies when the name contains each
        // word of the query (a Chinese query without spaces is one word).
        val fullMatchBonus = if (queryKeywords.all { instructionSet.name.contains(it, ignoreCase = true) }) 0.5 else 0.0
        
        // 综合分数（归一化到0-1）
        val totalScore = (nameScore + descScore + fullMatchBonus) / 3.5
        
        return totalScore.coerceIn(0.0, 1.0)
    }
    
    /**
     * 计算两个关键词列表的重叠度（Jaccard相似度）
     */
    private fun calculateKeywordOverlap(
        keywords1: List<String>,
        keywords2: List<String>
    ): Double {
        // If either list is empty the similarity is 0, so an empty description adds nothing.
        if (keywords1.isEmpty() || keywords2.isEmpty()) return 0.0
        
        // Lowercasing both sides makes Latin-script keywords match regardless of case.
        val set1 = keywords1.map { it.lowercase() }.toSet()
        val set2 = keywords2.map { it.lowercase() }.toSet()
        
        val intersection = set1.intersect(set2).size
        val union = set1.union(set2).size
        
        return if (union > 0) intersection.toDouble() / union else 0.0
    }
    
    /**
     * 从文本中提取关键词
     * 
     * 简单的关键词提取：
     * 1. 按空格和标点符号分割
     * 2. 过滤掉停用词和长度小于2的词
     * 3. 支持中文2-gram与3-gram
     */
    private fun extractKeywords(text: String): List<String> {
        // 定义停用词（常见虚词等）
        val stopWords = setOf(
            "的", "了", "在", "是", "我", "有", "和", "就", "不", "人", "都", "一",
            "一个", "上", "也", "很", "到", "说", "要", "去", "你", "会", "着",
            "没有", "看", "好", "自己", "这"
        )
        
        // 分割文本
        val words = text
            .replace(Regex("[\\p{Punct}\\s]+"), " ")  // 标点符号和空格替换为空格
            .split(Regex("\\s+"))
            .filter { it.isNotBlank() }
        
        // 中文2-gram处理：将文本中的全部中文字符拼接后生成双字词
        val chinese2Gram = mutableListOf<String>()
        val sb = StringBuilder()
        for (ch in text) {
            // Only characters in U+4E00..U+9FA5 are kept, and they are joined across any Latin
            // text or punctuation between them, so n-grams can bridge such gaps. For "打开微信" the
            // n-grams are 打开, 打开微, 开微, 开微信 and 微信, added after the whole token 打开微信.
            if (ch.toString().matches(Regex("[\u4E00-\u9FA5]"))) {
                sb.append(ch)
            }
        }
        val cn = sb.toString()
        if (cn.length >= 2) {
            for (i in 0 until cn.length - 1) {
                chinese2Gram.add(cn.substring(i, i + 2))
                // 同时加入3-gram
                if (i < cn.length - 2) {
                    chinese2Gram.add(cn.substring(i, i + 3))
                }
            }
        }
        
        // 合并并过滤
        return (words + chinese2Gram)
            .map { it.trim() }
            .filter { it.isNotBlank() && it.length >= 2 && it !in stopWords }
            .distinct()  // 去重
    }
    
    /**
     * 生成智能推荐提示词
     * 
     * 根据任务描述智能推荐相关按键集
     */
    fun generateRecommendationPrompt(
        context: String,
        availableSets: List<SkillInstructionSet>
    ): String {
        // This uses a looser threshold of 0.2 and returns at most two suggestions.
        val matches = findMatchingInstructionSets(context, availableSets, threshold = 0.2, limit = 2)
        
        // When nothing scores at least 0.2, the result is an empty string with no heading.
        if (matches.isEmpty()) return ""
        
        return buildString {
            appendLine("\n💡 智能推荐按键集：")
            // Scores are shown as whole percentages. A score of 0.357 is printed as 36%.
            matches.forEach { (instructionSet, score) ->
                appendLine("  • ${instructionSet.name} (匹配度: ${"%.0f".format(score * 100)}%)")
                appendLine("    ${instructionSet.description}")
            }
            appendLine("  建议：如果上述按键集符合当前任务，可以直接调用以提高效率。")
        }
    }
}
