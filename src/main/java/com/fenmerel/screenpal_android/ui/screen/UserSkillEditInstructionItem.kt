/*
 * Renders the instruction editor of a skill-edit list item: a label row with a preview toggle,
 * then either a bordered preview surface or an editable text field with a mention dropdown. All
 * state lives in MutableState holders passed in by the caller, so the caller owns it and can read
 * it. The text field's change handler and MentionMenuItems share instructionValue,
 * activeMentionAtIndex and mentionMenuExpanded. Typing a single '@' records its index and opens
 * the menu. Choosing a title consumes the index, rewrites the text and clears both mention values.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.fastForEach
import com.fenmerel.screenpal_android.R

/**
 * Only showErrors is a plain value. Every other constructor argument is a state holder that this
 * item both reads and writes, so the caller sees preview, text and mention changes directly.
 */
internal class UserSkillEditInstructionItem(
  private val instructionTitles: List<String>,
  private val isInstructionPreview: MutableState<Boolean>,
  private val instructionValue: MutableState<TextFieldValue>,
  private val mentionMenuExpanded: MutableState<Boolean>,
  private val showErrors: Boolean,
  private val activeMentionAtIndex: MutableState<Int?>,
) {
  /**
   * Declared as an extension on LazyItemScope, so it can only be called from inside a lazy list
   * item scope.
   */
  @Composable
  fun LazyItemScope.invoke() {
    Column {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
          text = stringResource(R.string.skill_detail_instruction_label),
          style = MaterialTheme.typography.labelLarge,
        )
        // Flipping the flag triggers recomposition, which swaps between the preview surface and
        // the text field below.
        TextButton(
          onClick = { isInstructionPreview.value = !isInstructionPreview.value },
          modifier = Modifier.height(32.dp),
          contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
        ) {
          InstructionPreviewButtonLabel(isPreview = isInstructionPreview)
        }
      }
      Spacer(modifier = Modifier.height(8.dp))
      // While previewing, no text field or menu is composed, so the mention state is left exactly
      // as it was.
      if (isInstructionPreview.value) {
        Surface(
          modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp),
          shape = RoundedCornerShape(18.dp),
          color = MaterialTheme.colorScheme.surface,
          border =
            BorderStroke(
              1.dp,
              MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f),
            ),
        ) {
          InstructionPreviewContent(content = instructionValue)
        }
      } else {
        // Keyed on the title list, so the first eight titles are recomputed only when a different
        // list is passed.
        val mentionCandidates = remember(instructionTitles) { instructionTitles.take(8) }
        // The menu stays hidden when there are no titles, even if the expanded flag is true.
        val showMentionMenu =
          mentionMenuExpanded.value && mentionCandidates.isNotEmpty()

        Box(contentAlignment = Alignment.TopStart) {
          OutlinedTextField(
            value = instructionValue.value,
            onValueChange = { updated ->
              val before = instructionValue.value
              instructionValue.value = updated

              // @ 입력이 '삽입'되었을 때만 팝업 오픈 (백스페이스 등 삭제 이벤트는 무시)
              val selectionBegin = updated.selection.end.coerceIn(0, updated.text.length)
              val insertedOne = updated.text.length == before.text.length + 1
              if (insertedOne && selectionBegin > 0 && updated.text[selectionBegin - 1] == '@') {
                // Example: the text goes from "ab" to "ab@" with the caret at 3. The length grew
                // by exactly one and the character at 2 is '@', so index 2 is stored. Pasting "@@"
                // grows the length by two and takes the else branch.
                activeMentionAtIndex.value = selectionBegin - 1
                mentionMenuExpanded.value = true
              } else {
                // Any other change closes the menu and forgets the index, including deletions,
                // multi-character edits and caret moves that keep the length the same.
                mentionMenuExpanded.value = false
                activeMentionAtIndex.value = null
              }
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp),
            placeholder = { Text(text = stringResource(R.string.skill_detail_instruction_placeholder)) },
            minLines = 8,
            isError = showErrors && instructionValue.value.text.isBlank(),
            shape = RoundedCornerShape(18.dp),
          )

          // Sits in the same Box as the field, so the menu is anchored to the field's top start.
          DropdownMenu(
            expanded = showMentionMenu,
            onDismissRequest = { mentionMenuExpanded.value = false },
            modifier = Modifier.fillMaxWidth(),
          ) {
            MentionMenuItems(
              mentionCandidates = mentionCandidates,
              instructionValue = instructionValue,
              activeMentionAtIndex = activeMentionAtIndex,
              mentionMenuExpanded = mentionMenuExpanded,
            )
          }
        }
      }
    }
  }
}

/**
 * Lists one menu entry per candidate. Each click writes a new TextFieldValue, which replaces both
 * the text and the selection.
 */
@Composable
private fun MentionMenuItems(
  mentionCandidates: List<String>,
  instructionValue: MutableState<TextFieldValue>,
  activeMentionAtIndex: MutableState<Int?>,
  mentionMenuExpanded: MutableState<Boolean>,
) {
  mentionCandidates.fastForEach { title ->
    DropdownMenuItem(
      text = { Text(text = title, style = MaterialTheme.typography.bodyMedium) },
      onClick = {
        val atIndex = activeMentionAtIndex.value
        val cur = instructionValue.value.text
        val replaceEnd = atIndex?.let { (it + 1).coerceAtMost(cur.length) } ?: instructionValue.value.selection.end.coerceAtMost(cur.length)

        // @ => {title} 로 치환
        val replaced =
          if (atIndex != null) {
            // Example: "ab@cd" with atIndex 2 gives replaceEnd 3. Choosing "x" produces "ab{x}cd",
            // and the caret lands at 2 + 1 + 2 = 5, just after '}'. The +2 counts the two braces.
            val before = cur.substring(0, atIndex)
            val after = cur.substring(replaceEnd)
            "${before}{${title}}${after}"
          } else {
            // @가 없으면: 커서 뒤에 "{title}" 삽입
            val before = cur.substring(0, replaceEnd)
            // Without a recorded '@', nothing is removed. "{title}" is inserted at the caret, and
            // the caret then moves past it.
            val after = cur.substring(replaceEnd)
            "${before}{${title}}${after}"
          }

        val caret =
          if (atIndex != null) {
            // "{title}" 직후
            (atIndex + title.length + 2).coerceAtMost(replaced.length)
          } else {
            (replaceEnd + title.length + 2).coerceAtMost(replaced.length)
          }

        instructionValue.value =
          TextFieldValue(
            text = replaced,
            selection = TextRange(caret),
          )

        mentionMenuExpanded.value = false
        activeMentionAtIndex.value = null
      },
    )
  }
}
