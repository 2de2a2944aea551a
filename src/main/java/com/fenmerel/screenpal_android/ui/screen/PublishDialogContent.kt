/*
 * Lays out the body of the publish dialog: a question that names the instruction being published,
 * then editable title, author and tags fields stacked with spacers. Each field reads from and
 * writes to one of the MutableState holders it was given, so the caller that owns those holders
 * sees every keystroke.
 */
package com.fenmerel.screenpal_android.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenmerel.screenpal_android.data.room.InstructionSetEntity

internal class PublishDialogContent(
    private val instructionToPublish: MutableState<InstructionSetEntity?>,
    private val publishTitle: MutableState<String>,
    private val publishAuthor: MutableState<String>,
    private val publishTags: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        Column {
            // If instructionToPublish holds null, the safe call yields null and the string
            // template prints the word null between the quotes.
            Text("将 \"${instructionToPublish.value?.title}\" 发布到社区？")
            Spacer(modifier = Modifier.height(16.dp))
            // onValueChange writes straight back to the state, so the text shown is always
            // whatever the state holds after recomposition; singleLine keeps the title on one
            // line.
            OutlinedTextField(
                value = publishTitle.value,
                onValueChange = { publishTitle.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("标题") },
                singleLine = true,
                shape = RoundedCornerShape(18.dp)
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The author field follows the same pattern as the title, with its own state holder
            // and also limited to a single line.
            OutlinedTextField(
                value = publishAuthor.value,
                onValueChange = { publishAuthor.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("作者") },
                singleLine = true,
                shape = RoundedCornerShape(18.dp)
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Unlike title and author, the tags field is not singleLine, so it can wrap onto
            // several lines; the raw text is stored as typed, with no splitting into separate
            // tags.
            OutlinedTextField(
                value = publishTags.value,
                onValueChange = { publishTags.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("标签") },
                shape = RoundedCornerShape(18.dp)
            )
        }
    }
}
