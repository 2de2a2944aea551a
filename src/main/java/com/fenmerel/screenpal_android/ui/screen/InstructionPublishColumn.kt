/*
 * Lays out the publish form: a prompt that names the selected instruction set, then title, author
 * and tag fields. Each field is bound both ways to a MutableState passed in by the caller. Typing
 * writes straight into that state, and recomposition reads it back, so the fields always show what
 * the owner holds. This includes the title and author that InstructionPublishPrefill writes before
 * the dialog opens.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenmerel.screenpal_android.data.room.InstructionSetEntity

/**
 * Holds only references to outside states and creates none of its own, so the caller decides how
 * long typed values last.
 */
class InstructionPublishColumn(
    private val instructionToPublish: MutableState<InstructionSetEntity?>,
    private val publishTitle: MutableState<String>,
    private val publishAuthor: MutableState<String>,
    private val publishTags: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // The prompt uses the selected set's title. When instructionToPublish is null, the Kotlin
        // string template puts the word null between the quotes.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 添加说明文字
            Text(
                "将 \"${instructionToPublish.value?.title}\" 发布到社区？"
            )

            // A 16dp gap separates the prompt from the fields, which are themselves spaced 8dp
            // apart.
            Spacer(Modifier.height(16.dp))

            // 标题输入框
            OutlinedTextField(
                value = publishTitle.value,
                onValueChange = { publishTitle.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("标题") },
                placeholder = { Text("请输入指令标题") },
                singleLine = true,
                shape = RoundedCornerShape(18.dp)
            )

            Spacer(Modifier.height(8.dp))

            // 作者输入框
            OutlinedTextField(
                value = publishAuthor.value,
                onValueChange = { publishAuthor.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("作者") },
                placeholder = { Text("请输入作者名称") },
                singleLine = true,
                shape = RoundedCornerShape(18.dp)
            )

            // The tags field is not single-line, so it can grow over several lines. The text stays
            // as one raw string, and nothing here splits it on commas.
            Spacer(Modifier.height(8.dp))

            // 标签输入框
            OutlinedTextField(
                value = publishTags.value,
                onValueChange = { publishTags.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("标签") },
                placeholder = { Text("请输入标签，用逗号分隔") },
                singleLine = false,
                shape = RoundedCornerShape(18.dp)
            )
        }
    }
}
