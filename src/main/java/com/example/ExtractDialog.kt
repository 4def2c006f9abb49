/*
 * Builds the Compose dialogs for acting on a tapped file: a quick-action menu for archives, a
 * general action menu for other files, and a form that collects extraction settings. The two menus
 * share a header (icon, name, size and date) and a list of rows from one private row helper. Each
 * row calls onDismiss and then its own callback. The extraction form keeps its destination,
 * password, overwrite choice and CRC flag in remembered Compose state, and hands them out only on
 * confirm, as one ExtractConfig passed to onConfirm. The dialogs do no file work themselves; every
 * action is left to the caller's callbacks.
 */
package com.example

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * Shows the actions for an archive. ISO images get a reduced set with no extract-here row, so
 * onExtractHere is never called for them. Every row closes the dialog through onDismiss before
 * running its action, and the Tutup button only dismisses.
 */
@Composable
fun ArchiveQuickActionDialog(
    archiveItem: FileItem,
    onDismiss: () -> Unit,
    onViewArchive: () -> Unit,
    onExtractHere: () -> Unit,
    onExtractWithDialog: () -> Unit
) {
    // A file counts as ISO if either test passes: an extension of "iso" in any letter case, or a
    // category of ARCHIVE_ISO. A file named "disk.ISO" therefore takes the ISO branch even if its
    // category differs.
    val isIsoFile = archiveItem.extension.equals("iso", ignoreCase = true) || archiveItem.category == FileCategory.ARCHIVE_ISO
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Tutup") }
        },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ZArchiverFileIcon(archiveItem.category, archiveItem.extension, 40.dp)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(
                        archiveItem.name,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        archiveItem.formattedSize + " • " + archiveItem.formattedDate,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Separates the header from the action rows; the bottom padding adds to the 4.dp
                // spacing of the column.
                HorizontalDivider(modifier = Modifier.padding(bottom = 4.dp))
                
                // Both branches reuse the tags action_view_archive and action_extract_custom for
                // the matching actions. UI tests can find view and extract-to rows by the same tag
                // whether or not the file is an ISO.
                if (isIsoFile) {
                    // onDismiss runs first, so the caller's action starts after the dismiss
                    // request. If the caller opens a follow-up dialog there, that state change
                    // comes after this dialog is hidden.
                    SimpleDialogActionRow(
                        icon = AppIcons.discFull,
                        title = "Buka / Mount Info",
                        testTag = "action_view_archive",
                        onClick = { onDismiss(); onViewArchive() }
                    )
                    SimpleDialogActionRow(
                        icon = AppIcons.unarchive,
                        title = "Extract",
                        testTag = "action_extract_custom",
                        onClick = { onDismiss(); onExtractWithDialog() }
                    )
                } else {
                    // In the non-ISO branch the rows are view, extract into the current folder,
                    // and extract to a chosen folder. The last one routes to the same
                    // onExtractWithDialog callback as the ISO Extract row.
                    SimpleDialogActionRow(
                        icon = AppIcons.visibility,
                        title = "Lihat Isi",
                        testTag = "action_view_archive",
                        onClick = { onDismiss(); onViewArchive() }
                    )
                    SimpleDialogActionRow(
                        icon = AppIcons.unarchive,
                        title = "Extract di sini",
                        testTag = "action_extract_here",
                        onClick = { onDismiss(); onExtractHere() }
                    )
                    SimpleDialogActionRow(
                        icon = AppIcons.folderOpen,
                        title = "Extract ke...",
                        testTag = "action_extract_custom",
                        onClick = { onDismiss(); onExtractWithDialog() }
                    )
                }
            }
        }
    )
}

/**
 * Shows the general actions for a non-archive file, seven rows in a fixed order from open to
 * delete. Each row calls onDismiss before its callback, so none of the callbacks needs to close
 * this dialog itself. Delete is called directly here, with no confirmation step inside this
 * dialog.
 */
@Composable
fun RegularFileActionDialog(
    item: FileItem,
    onDismiss: () -> Unit,
    onOpenExternal: () -> Unit,
    onCompress: () -> Unit,
    onRename: () -> Unit,
    onCopy: () -> Unit,
    onCut: () -> Unit,
    onDelete: () -> Unit,
    onProperties: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Tutup") }
        },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ZArchiverFileIcon(item.category, item.extension, 40.dp)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(
                        item.name,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        item.formattedSize + " • " + item.formattedDate,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // Same divider as the archive dialog, but the rows below are spaced 2.dp rather
                // than 4.dp so the longer list stays compact.
                HorizontalDivider(modifier = Modifier.padding(bottom = 4.dp))
                
                SimpleDialogActionRow(
                    icon = AppIcons.openInNew,
                    title = "Buka",
                    testTag = "file_action_open",
                    onClick = { onDismiss(); onOpenExternal() }
                )

                SimpleDialogActionRow(
                    icon = AppIcons.archive,
                    title = "Compress...",
                    testTag = "file_action_compress",
                    onClick = { onDismiss(); onCompress() }
                )

                SimpleDialogActionRow(
                    icon = Icons.Default.Edit,
                    title = "Rename",
                    testTag = "file_action_rename",
                    onClick = { onDismiss(); onRename() }
                )

                SimpleDialogActionRow(
                    icon = AppIcons.contentCopy,
                    title = "Copy",
                    testTag = "file_action_copy",
                    onClick = { onDismiss(); onCopy() }
                )

                SimpleDialogActionRow(
                    icon = AppIcons.contentCut,
                    title = "Cut",
                    testTag = "file_action_cut",
                    onClick = { onDismiss(); onCut() }
                )

                SimpleDialogActionRow(
                    icon = Icons.Default.Info,
                    title = "Informasi / Properties",
                    testTag = "file_action_properties",
                    onClick = { onDismiss(); onProperties() }
                )

                // Delete sits last and is styled like the other rows; any confirmation is up to
                // the onDelete callback.
                SimpleDialogActionRow(
                    icon = Icons.Default.Delete,
                    title = "Hapus",
                    testTag = "file_action_delete",
                    onClick = { onDismiss(); onDelete() }
                )
            }
        }
    )
}

/**
 * One full-width action row. The Surface carries both the click handler and the test tag, so a tap
 * anywhere on the row (icon, gap or text) fires onClick, and tests locate the row by its tag
 * instead of its text.
 */
@Composable
private fun SimpleDialogActionRow(
    icon: ImageVector,
    title: String,
    testTag: String,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .testTag(testTag),
        color = MaterialTheme.colorScheme.surface,
        shape = MaterialTheme.shapes.small
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The title doubles as the icon's content description, so accessibility services read
            // the same label that is shown beside it.
            Icon(
                imageVector = icon,
                contentDescription = title,
                modifier = Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.width(14.dp))
            Text(
                title,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}

/**
 * Collects extraction settings and passes them to onConfirm as one ExtractConfig. Confirming does
 * not call onDismiss, so closing the dialog after confirm is up to the caller. With
 * passwordRequiredPrompt set, the same form is reused as a password prompt: the lock icon and a
 * different title are shown, and the destination starts at initialDestinationDir instead of a new
 * subfolder.
 */
@Composable
fun ExtractDialog(
    archiveFile: File,
    initialDestinationDir: String,
    selectedEntries: Set<String>? = null,
    initialPassword: String = "",
    passwordRequiredPrompt: Boolean = false,
    onDismiss: () -> Unit,
    onConfirm: (ExtractConfig) -> Unit
) {
    // Computed once per archiveFile and cached across recompositions. The key is archiveFile
    // alone, so a changed initialDestinationDir with the same archive keeps the old value.
    val defaultSubfolder = remember(archiveFile) {
        // Strips at most one of the listed compound tar suffixes, then everything from the last
        // dot. Examples: "data.tar.gz" becomes "data" (substringBeforeLast returns the whole
        // string when there is no dot); "photos.zip" becomes "photos"; "README" stays "README".
        // removeSuffix is case-sensitive, so "a.TAR.GZ" only loses ".GZ" and yields "a.TAR".
        val archiveNoExt = archiveFile.name
            .removeSuffix(".tar.gz")
            .removeSuffix(".tar.bz2")
            .removeSuffix(".tar.xz")
            .removeSuffix(".tar.zst")
            .substringBeforeLast('.')
        // Joins the stripped name under the starting folder; for example, "/sdcard/Download" and
        // "photos" give "/sdcard/Download/photos". absolutePath only builds the path string and
        // creates no folder.
        File(initialDestinationDir, archiveNoExt).absolutePath
    }
    // Remembered without a key, so the text the user typed survives recomposition. A later change
    // to passwordRequiredPrompt or the paths does not reset it.
    var destinationPath by remember {
        mutableStateOf(if (passwordRequiredPrompt) initialDestinationDir else defaultSubfolder)
    }
    // Starts from initialPassword so a retry can show the previously entered password. Like the
    // other form fields it is not keyed and keeps user edits.
    var password by remember { mutableStateOf(initialPassword) }
    var showPassword by remember { mutableStateOf(false) }
    // Defaults for a fresh dialog: existing files are overwritten and CRC verification is on. Both
    // are read only when the confirm button builds the ExtractConfig.
    var overwritePolicy by remember { mutableStateOf(OverwritePolicy.OVERWRITE) }
    var verifyCrc by remember { mutableStateOf(true) }

    // The confirm handler trims the typed destination and falls back to initialDestinationDir when
    // nothing is left; "   " becomes "" and then initialDestinationDir. selectedEntries is passed
    // through unchanged; null is the default.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    val destination = destinationPath.trim().ifEmpty { initialDestinationDir }
                    onConfirm(
                        ExtractConfig(
                            archiveFile           = archiveFile,
                            destinationDir        = File(destination),
                            password              = password,
                            overwritePolicy       = overwritePolicy,
                            selectedEntries       = selectedEntries,
                            verifyCrcAfterExtract = verifyCrc
                        )
                    )
                },
                modifier = Modifier.testTag("confirm_extract_button")
            ) { Text(stringResource(R.string.extract_archive)) }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.testTag("cancel_extract_button")
            ) { Text("Batal") }
        },
        icon = {
            Icon(
                imageVector = if (passwordRequiredPrompt) Icons.Default.Lock else AppIcons.unarchive,
                contentDescription = "Extract Archive",
                tint = MaterialTheme.colorScheme.primary
            )
        },
        title = {
            Column {
                // The title text switches with passwordRequiredPrompt, matching the lock or
                // extract icon chosen above. The archive name is shown beneath in either mode.
                Text(
                    if (passwordRequiredPrompt) "Masukkan Password" else "Extract ke...",
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    text = archiveFile.name,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Free-text path field. It is not checked here; only the trim-and-fallback in the
                // confirm handler applies before it becomes a File.
                OutlinedTextField(
                    value = destinationPath,
                    onValueChange = { destinationPath = it },
                    modifier = Modifier.fillMaxWidth().testTag("extract_destination_input"),
                    label = { Text("Folder tujuan") },
                    singleLine = true
                )

                // ── Password ──────────────────────────────────────────────
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth().testTag("extract_password_input"),
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = {
                        IconButton(onClick = { showPassword = !showPassword }) {
                            // The icon shows the opposite of the current state. While the password
                            // is masked it shows the visibility icon; once shown it switches to
                            // visibilityOff. The tap flips showPassword, which chooses between
                            // PasswordVisualTransformation and no transformation.
                            Icon(
                                imageVector = if (showPassword) AppIcons.visibilityOff else AppIcons.visibility,
                                contentDescription = "Toggle password"
                            )
                        }
                    }
                )

                // Separates the text inputs from the overwrite and CRC options.
                HorizontalDivider(modifier = Modifier.padding(vertical = 2.dp))

                // ── Overwrite policy ──────────────────────────────────────
                Text(
                    text = "Jika file sudah ada:",
                    style = MaterialTheme.typography.labelLarge
                )
                // The explicit list fixes which policies appear and their order on screen, no
                // matter what else OverwritePolicy declares. Tapping the row or its radio button
                // sets the same value, so the whole row acts as one target.
                listOf(
                    OverwritePolicy.OVERWRITE,
                    OverwritePolicy.SKIP,
                    OverwritePolicy.RENAME
                ).forEach { policy ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { overwritePolicy = policy },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // selected compares against the remembered policy, so exactly one of the
                        // three buttons is filled at a time, starting with OVERWRITE.
                        RadioButton(
                            selected = overwritePolicy == policy,
                            onClick  = { overwritePolicy = policy }
                        )
                        Text(
                            text  = policy.label,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }

                // ── Verify CRC checkbox ───────────────────────────────────
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only the stored flag is set here; it reaches the extractor through
                    // ExtractConfig.verifyCrcAfterExtract.
                    Checkbox(
                        checked = verifyCrc,
                        onCheckedChange = { verifyCrc = it },
                        modifier = Modifier.testTag("verify_crc_checkbox")
                    )
                    // The label is plain text outside the Checkbox. Tapping it does not toggle
                    // verifyCrc; only the box does.
                    Text(
                        text  = "Verifikasi CRC32 setelah extract",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    )
}
