/*
 * Turns a user request into a JSON action plan without further processing when the text fully
 * matches one of the rules read from the app's rule file. matchAndGeneratePlan tries the rules in
 * file order. The first accepted match has each of its parameter templates resolved against that
 * match's capture groups, optionally passed through a named function such as app-name lookup. The
 * resolved values are then serialized with Gson. A null result means no rule applied or the
 * matched rule's parameters failed to resolve.
 */
package com.fenmerel.screenpal_android.core.fasttrack

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.fenmerel.screenpal_android.util.DeviceUtils
import java.util.regex.Matcher
import java.util.regex.Pattern

class FastTrackEngine(private val context: Context) {
    private val loader = FastTrackLoader(context)
    /**
     * Starts empty and is refilled from the loader, so a failed load leaves an empty list that the
     * next match call retries.
     */
    private var rules: List<FastTrackRule> = emptyList()
    private val gson = Gson()

    init {
        rules = loader.loadRules()
    }

    fun matchAndGeneratePlan(input: String): String? {
        // Reloading here means a missing or unreadable rule file is retried on every call rather
        // than only once.
        if (rules.isEmpty()) {
            rules = loader.loadRules()
        }

        for (rule in rules) {
            try {
                val pattern = Pattern.compile(rule.pattern, Pattern.CASE_INSENSITIVE)
                val matcher = pattern.matcher(input)
                // matches() requires the whole input to fit the pattern, not just a substring;
                // matching ignores case.
                if (matcher.matches()) {
                    if (rule.id == "open_app") {
                        // A null group, where group 1 did not participate, becomes empty and so is
                        // skipped. A pattern without group 1 throws, which the catch below logs
                        // before moving on to the next rule.
                        val appCandidate = matcher.group(1).orEmpty()
                        if (shouldSkipOpenAppFastTrack(appCandidate)) {
                            Log.d("FastTrackEngine", "Skip rule open_app due to follow-up actions: $appCandidate")
                            continue
                        }
                    }
                    Log.d("FastTrackEngine", "Matched rule: ${rule.id}")
                    // Returns even when parameter resolution yields null, so a later rule is not
                    // tried after the first accepted match.
                    return generateActionJson(rule, matcher)
                }
            } catch (e: Exception) {
                Log.e("FastTrackEngine", "Error matching rule ${rule.id}", e)
            }
        }
        return null
    }

    /**
     * Lets multi-step requests bypass the open_app shortcut: a blank candidate or one containing
     * any listed marker is rejected.
     */
    private fun shouldSkipOpenAppFastTrack(appCandidate: String): Boolean {
        val value = appCandidate.trim()
        if (value.isEmpty()) return true

        val followUpMarkers = listOf(
            "并", "然后", "再", "之后", "并且", "顺便",
            "同时", "给我", "帮我", "并给", "并帮"
        )
        return followUpMarkers.any { marker -> value.contains(marker) }
    }

    private fun generateActionJson(rule: FastTrackRule, matcher: Matcher): String? {
        val paramsMap = mutableMapOf<String, Any?>()
        
        for ((key, valueTemplate) in rule.params) {
            val resolvedValue = resolveParam(valueTemplate, matcher)
            if (resolvedValue == null) {
                Log.w("FastTrackEngine", "Failed to resolve param: $key = $valueTemplate")
                // One unresolved parameter aborts the whole plan rather than emitting a partial
                // one.
                return null 
            }
            paramsMap[key] = resolvedValue
        }
        
        val actionType = "do"
        // Example: action "launch_app" with params {"package": "${resolve_app_name(${1})}"} yields
        // {"action_type":"do","action":"launch","package":<resolved package>}.
        val actionName = if (rule.action == "launch_app") "launch" else rule.action
        
        val output = mutableMapOf<String, Any?>(
            "action_type" to actionType,
            "action" to actionName
        )
        // Added after the fixed keys, so a parameter named action or action_type overwrites them.
        output.putAll(paramsMap)
        
        return gson.toJson(output)
    }

    /**
     * Only the first placeholder is used; surrounding text is dropped, so "x${1}y" resolves to
     * just group 1.
     */
    private fun resolveParam(template: String, matcher: Matcher): Any? {
        // Function call: ${func_name(arg)}, simple group reference: ${group} or static value
        
        if (!template.contains("\${")) {
            return template // Static value
        }

        // Regex for function call: ${func(arg)}
        val funcPattern = Pattern.compile("\\$\\{(\\w+)\\((.+?)\\)\\}")
        val funcMatcher = funcPattern.matcher(template)
        
        if (funcMatcher.find()) {
            val funcName = funcMatcher.group(1) ?: return null
            var argName = funcMatcher.group(2) ?: ""
            // Unwrap an inner reference like ${1} in ${resolve_app_name(${1})}
            if (argName.startsWith("\${") && argName.endsWith("}")) {
                // Turns "${1}" into "1"; the lazy argument capture stops at the first ")}".
                argName = argName.substring(2, argName.length - 1)
            }
            // The argument is a group index or group name; if it can't be resolved it is used as a literal
            val argValue = try {
                if (argName.isNotEmpty() && argName.all { it.isDigit() }) {
                    val idx = argName.toInt()
                    // An index beyond the group count, or a group that did not match, falls back
                    // to the literal argument text.
                    if (idx <= matcher.groupCount()) matcher.group(idx) ?: argName else argName
                } else {
                    // An unknown group name throws, and the catch then uses the name itself as the
                    // argument.
                    matcher.group(argName) ?: argName
                }
            } catch (e: Exception) {
                argName
            }
            
            return executeFunction(funcName, argValue)
        }
        
        // Simple reference: ${group1}
        val groupPattern = Pattern.compile("\\$\\{(\\w+)\\}")
        val groupMatcher = groupPattern.matcher(template)
        if (groupMatcher.find()) {
            val groupName = groupMatcher.group(1) ?: return null
            return try {
                if (groupName.isNotEmpty() && groupName.all { it.isDigit() }) {
                    val idx = groupName.toInt()
                    // Unlike function arguments, a missing group here yields null, which causes
                    // generateActionJson to reject the plan.
                    if (idx <= matcher.groupCount()) matcher.group(idx) else null
                } else {
                    matcher.group(groupName)
                }
            } catch (e: Exception) {
                null
            }
        }

        // Reached when "${" appears but fits neither placeholder form; the template is returned
        // unchanged.
        return template
    }

    private fun executeFunction(funcName: String, arg: String): Any? {
        // Any unrecognized function name yields null and so fails the rule's plan.
        return when (funcName) {
            "resolve_app_name" -> resolveAppName(arg)
            else -> null
        }
    }

    private fun resolveAppName(fuzzyName: String): String? {
        // Use DeviceUtils to lookup package
        return DeviceUtils.getPackageNameByLabel(context, fuzzyName)
    }
}
