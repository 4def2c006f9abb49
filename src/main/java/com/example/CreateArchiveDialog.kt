/*
 * Shows a dialog where the user sets a name, format, level, method, optional password, split size
 * and source deletion for the selected items, then hands the choices to onConfirm as one
 * CreateArchiveConfig. Every choice lives in remember state local to this composable. The body
 * reads that state to decide which controls appear, and the confirm button reads it again to build
 * the config. The format drives the rest: picking one resets the method to that format's default
 * and narrows the method list. Its supports flags also gate the password, filename encryption,
 * encryption method and split volume controls.
 */
package com.example

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Neither button hides the dialog itself; it stays on screen while the caller composes it, so the
 * caller closes it by dropping it from onDismiss or onConfirm. selectedCount and
 * currentDirectoryPath are only shown or passed through, never checked.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateArchiveDialog(
    initialBaseName: String,
    currentDirectoryPath: String,
    selectedCount: Int,
    onDismiss: () -> Unit,
    onConfirm: (CreateArchiveConfig) -> Unit
) {
    // Seeded from initialBaseName once. remember has no key, so a later change of that parameter
    // does not replace what the user typed. Plain remember also means every value here is lost
    // when the composition is recreated, for example on a configuration change.
    var archiveName by remember { mutableStateOf(initialBaseName) }
    // ZIP is the starting format, so the initial selectedMethod below has to be one of ZIP's
    // methods in availableMethods.
    var selectedFormat by remember { mutableStateOf(ArchiveFormat.ZIP) }
    // Each dropdown has its own expanded flag. The box toggles it, and it goes back to false when
    // an item is picked or the menu is dismissed.
    var formatDropdownExpanded by remember { mutableStateOf(false) }
    // Independent of the format: any level can be combined with any format, and changing the
    // format leaves the level as it is.
    var selectedLevel by remember { mutableStateOf(ArchiveCompressionLevel.NORMAL) }
    var levelDropdownExpanded by remember { mutableStateOf(false) }
    // encryptArchive at confirm is derived from this being non-empty. An empty string means no
    // encryption.
    var password by remember { mutableStateOf("") }
    // Only changes how the password field draws its text; the stored password is unaffected.
    var showPassword by remember { mutableStateOf(false) }
    // Starts unticked, so filename encryption is off unless the user ticks the box.
    var encryptFilenames by remember { mutableStateOf(false) }
    
    // DEFLATE is the same method the format menu sets for ZIP, so the start state matches picking
    // ZIP by hand.
    var selectedMethod by remember { mutableStateOf(ArchiveCompressionMethod.DEFLATE) }
    var methodDropdownExpanded by remember { mutableStateOf(false) }
    // Only controls whether the method dropdown is visible. While collapsed, the chosen method is
    // still sent in the config.
    var showAdvancedOptions by remember { mutableStateOf(false) }
    // Only the zip radio rows change this, but confirm passes it whatever the format or password.
    // It can therefore still hold a choice made while zip was selected.
    var encryptionMethod by remember { mutableStateOf(ArchiveEncryptionMethod.AES_256) }
    // Kept when the format changes. Confirm replaces it with NONE when the current format has no
    // split support.
    var splitVolume by remember { mutableStateOf(SplitVolumeSize.NONE) }
    var splitDropdownExpanded by remember { mutableStateOf(false) }
    // Offered for every format and sent as is, whether or not the archive is encrypted or split.
    var deleteSourceAfterCompress by remember { mutableStateOf(false) }

    // Recomputed only when selectedFormat changes. The when is an exhaustive expression over
    // ArchiveFormat, as is the default in the format menu, so a new format will not compile until
    // it gets an entry in both. The first item of each list equals that default; for example,
    // SEVEN_Z lists LZMA2 first, and picking 7z sets LZMA2.
    val availableMethods = remember(selectedFormat) {
        when (selectedFormat) {
            ArchiveFormat.SEVEN_Z -> listOf(ArchiveCompressionMethod.LZMA2, ArchiveCompressionMethod.LZMA, ArchiveCompressionMethod.BZIP2, ArchiveCompressionMethod.DEFLATE, ArchiveCompressionMethod.STORE)
            ArchiveFormat.ZIP -> listOf(ArchiveCompressionMethod.DEFLATE, ArchiveCompressionMethod.STORE, ArchiveCompressionMethod.BZIP2, ArchiveCompressionMethod.LZMA, ArchiveCompressionMethod.PPMD, ArchiveCompressionMethod.ZSTD)
            // A single-entry list leaves the advanced dropdown with one choice, which the format
            // menu has already selected.
            ArchiveFormat.TAR_ZST -> listOf(ArchiveCompressionMethod.ZSTD)
            ArchiveFormat.TAR_XZ, ArchiveFormat.XZ -> listOf(ArchiveCompressionMethod.LZMA2)
            ArchiveFormat.TAR_BZ2, ArchiveFormat.BZIP2 -> listOf(ArchiveCompressionMethod.BZIP2)
            ArchiveFormat.TAR_GZ, ArchiveFormat.GZIP -> listOf(ArchiveCompressionMethod.DEFLATE)
            ArchiveFormat.TAR -> listOf(ArchiveCompressionMethod.STORE)
        }
    }

    // Dismissing by tapping outside or pressing back goes to onDismiss, the same as the cancel
    // button. No state is reset here.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = {
            Icon(
                imageVector = Icons.Default.Create,
                contentDescription = null
            )
        },
        title = {
            Column {
                // selectedCount appears only in this title and is not part of the config.
                Text(
                    text = "Buat Archive ($selectedCount item)",
                    style = MaterialTheme.typography.titleLarge
                )
                // Preview of the file name; an empty name shows as archive, matching what confirm
                // sends. The preview does not trim, though. A name of only spaces shows those
                // spaces here, while confirm falls back to archive.
                Text(
                    text = "${archiveName.ifEmpty { "archive" }}.${selectedFormat.extension}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
            ) {
                // Archive Name
                OutlinedTextField(
                    value = archiveName,
                    onValueChange = { archiveName = it },
                    label = { Text("Nama File Arsip") },
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("create_archive_name_input")
                )

                // Format selector
                ExposedDropdownMenuBox(
                    expanded = formatDropdownExpanded,
                    onExpandedChange = { formatDropdownExpanded = !formatDropdownExpanded }
                ) {
                    // Disabled so it takes no focus or typing, while menuAnchor with enabled =
                    // true still lets a tap on it toggle the menu. The level, split and method
                    // selectors repeat this pattern.
                    OutlinedTextField(
                        value = selectedFormat.label,
                        onValueChange = {},
                        readOnly = true,
                        enabled = false,
                        label = { Text("Format Arsip") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = formatDropdownExpanded) },
                        modifier = Modifier
                            .menuAnchor(type = MenuAnchorType.PrimaryNotEditable, enabled = true)
                            .fillMaxWidth()
                            .testTag("archive_format_spinner")
                    )
                    ExposedDropdownMenu(
                        expanded = formatDropdownExpanded,
                        onDismissRequest = { formatDropdownExpanded = false }
                    ) {
                        // Lists every ArchiveFormat in declaration order. Picking one also
                        // overwrites selectedMethod, so a method chosen earlier never survives
                        // into a format whose list lacks it. Picking the current format again
                        // resets the method to its default too.
                        ArchiveFormat.entries.forEach { format ->
                            DropdownMenuItem(
                                text = { Text(format.label, fontWeight = FontWeight.Medium) },
                                onClick = {
                                    selectedFormat = format
                                    selectedMethod = when (format) {
                                        // Each value must be a member of the same format's list in
                                        // availableMethods; otherwise the method dropdown would
                                        // not list the method that is selected.
                                        ArchiveFormat.SEVEN_Z -> ArchiveCompressionMethod.LZMA2
                                        ArchiveFormat.ZIP -> ArchiveCompressionMethod.DEFLATE
                                        ArchiveFormat.TAR_ZST -> ArchiveCompressionMethod.ZSTD
                                        ArchiveFormat.TAR_XZ, ArchiveFormat.XZ -> ArchiveCompressionMethod.LZMA2
                                        ArchiveFormat.TAR_BZ2, ArchiveFormat.BZIP2 -> ArchiveCompressionMethod.BZIP2
                                        ArchiveFormat.TAR_GZ, ArchiveFormat.GZIP -> ArchiveCompressionMethod.DEFLATE
                                        ArchiveFormat.TAR -> ArchiveCompressionMethod.STORE
                                    }
                                    formatDropdownExpanded = false
                                },
                                modifier = Modifier.testTag("format_option_${format.extension}")
                            )
                        }
                    }
                }

                // Compression Level
                ExposedDropdownMenuBox(
                    expanded = levelDropdownExpanded,
                    onExpandedChange = { levelDropdownExpanded = !levelDropdownExpanded }
                ) {
                    // Same disabled-field anchor as the format selector; the text is the current
                    // level's label.
                    OutlinedTextField(
                        value = selectedLevel.label,
                        onValueChange = {},
                        readOnly = true,
                        enabled = false,
                        label = { Text("Level Kompresi") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = levelDropdownExpanded) },
                        modifier = Modifier
                            .menuAnchor(type = MenuAnchorType.PrimaryNotEditable, enabled = true)
                            .fillMaxWidth()
                            .testTag("compression_level_spinner")
                    )
                    ExposedDropdownMenu(
                        expanded = levelDropdownExpanded,
                        onDismissRequest = { levelDropdownExpanded = false }
                    ) {
                        // Lists every ArchiveCompressionLevel; choosing one only sets the level
                        // and closes the menu.
                        ArchiveCompressionLevel.entries.forEach { level ->
                            DropdownMenuItem(
                                text = { Text(level.label) },
                                onClick = {
                                    selectedLevel = level
                                    levelDropdownExpanded = false
                                }
                            )
                        }
                    }
                }

                // Optional Encryption Password
                if (selectedFormat.supportsEncryption) {
                    // Shown only for formats with supportsEncryption. Hiding it does not clear the
                    // typed password, but confirm sends it only for such a format.
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = { Text("Password (Opsional)") },
                        singleLine = true,
                        visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                        trailingIcon = {
                            IconButton(onClick = { showPassword = !showPassword }) {
                                // The icon shows the action rather than the state: while the text
                                // is visible, it offers visibilityOff to hide it again.
                                Icon(
                                    imageVector = if (showPassword) AppIcons.visibilityOff else AppIcons.visibility,
                                    contentDescription = "Show/Hide Password"
                                )
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("archive_password_input")
                    )

                    // The checkbox appears only with a non-empty password, but encryptFilenames
                    // keeps its value if the password is later cleared or the format changed. That
                    // is why confirm sends it ANDed with both.
                    if (selectedFormat.supportsEncryptFilenames && password.isNotEmpty()) {
                        // Checkbox and label sit in one row, but only the checkbox itself toggles
                        // encryptFilenames; the text is not clickable.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Checkbox(
                                checked = encryptFilenames,
                                onCheckedChange = { encryptFilenames = it },
                                modifier = Modifier.testTag("encrypt_filenames_checkbox")
                            )
                            Text(
                                text = "Enkripsi nama file",
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }

                    // Only zip offers a choice of encryption; 7z always uses AES-256.
                    if (selectedFormat == ArchiveFormat.ZIP && password.isNotEmpty()) {
                        // One radio row per ArchiveEncryptionMethod. Tapping the row or the
                        // RadioButton sets the same value, so either way selects that method.
                        ArchiveEncryptionMethod.entries.forEach { method ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { encryptionMethod = method }
                                    .testTag("encryption_method_${method.name}"),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                RadioButton(selected = encryptionMethod == method, onClick = { encryptionMethod = method })
                                Text(text = method.label, style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                    }
                }

                // Split volumes
                if (selectedFormat.supportsSplitVolumes) {
                    // Hidden for formats without split support. splitVolume is not reset when it
                    // hides, which is why confirm substitutes NONE.
                    ExposedDropdownMenuBox(
                        expanded = splitDropdownExpanded,
                        onExpandedChange = { splitDropdownExpanded = !splitDropdownExpanded }
                    ) {
                        OutlinedTextField(
                            value = splitVolume.label,
                            onValueChange = {},
                            readOnly = true,
                            enabled = false,
                            label = { Text("Pecah Volume") },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = splitDropdownExpanded) },
                            modifier = Modifier
                                .menuAnchor(type = MenuAnchorType.PrimaryNotEditable, enabled = true)
                                .fillMaxWidth()
                                .testTag("split_volume_spinner")
                        )
                        ExposedDropdownMenu(
                            expanded = splitDropdownExpanded,
                            onDismissRequest = { splitDropdownExpanded = false }
                        ) {
                            // Every SplitVolumeSize is offered. The test tags use the enum name,
                            // so renaming an entry changes its tag.
                            SplitVolumeSize.entries.forEach { size ->
                                DropdownMenuItem(
                                    text = { Text(size.label) },
                                    onClick = {
                                        splitVolume = size
                                        splitDropdownExpanded = false
                                    },
                                    modifier = Modifier.testTag("split_option_${size.name}")
                                )
                            }
                        }
                    }
                }

                // Shown for every format, with no dependency on encryption or split settings.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Checkbox(
                        checked = deleteSourceAfterCompress,
                        onCheckedChange = { deleteSourceAfterCompress = it },
                        modifier = Modifier.testTag("delete_source_checkbox")
                    )
                    Text(
                        text = "Hapus file sumber setelah kompres",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                // The whole row toggles the advanced section. Its text shows the current method
                // even while collapsed, including the one set automatically by a format change.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { showAdvancedOptions = !showAdvancedOptions }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        text = "Metode: ${selectedMethod.label}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // The arrow points up while the section is open and down while it is closed,
                    // following showAdvancedOptions.
                    Icon(
                        imageVector = if (showAdvancedOptions) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                // Collapsing the section only hides the dropdown; selectedMethod keeps its value
                // and is still sent.
                AnimatedVisibility(visible = showAdvancedOptions) {
                    ExposedDropdownMenuBox(
                        expanded = methodDropdownExpanded,
                        onExpandedChange = { methodDropdownExpanded = !methodDropdownExpanded }
                    ) {
                        OutlinedTextField(
                            value = selectedMethod.label,
                            onValueChange = {},
                            readOnly = true,
                            enabled = false,
                            label = { Text("Metode Kompresi Detail") },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = methodDropdownExpanded) },
                            modifier = Modifier
                                .menuAnchor(type = MenuAnchorType.PrimaryNotEditable, enabled = true)
                                .fillMaxWidth()
                                .testTag("compression_method_spinner")
                        )
                        ExposedDropdownMenu(
                            expanded = methodDropdownExpanded,
                            onDismissRequest = { methodDropdownExpanded = false }
                        ) {
                            // Offers only the methods valid for the current format, taken from
                            // availableMethods.
                            availableMethods.forEach { method ->
                                DropdownMenuItem(
                                    text = { Text(method.label) },
                                    onClick = {
                                        selectedMethod = method
                                        methodDropdownExpanded = false
                                    }
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    onConfirm(
                        CreateArchiveConfig(
                            archiveName = archiveName.trim().ifEmpty { "archive" },
                            destinationDir = currentDirectoryPath,
                            format = selectedFormat,
                            level = selectedLevel,
                            method = selectedMethod,
                            encryptArchive = selectedFormat.supportsEncryption && password.isNotEmpty(),
                            encryptFilenames = selectedFormat.supportsEncryptFilenames && encryptFilenames && password.isNotEmpty(),
                            password = if (selectedFormat.supportsEncryption) password else "",
                            encryptionMethod = encryptionMethod,
                            splitVolume = if (selectedFormat.supportsSplitVolumes) splitVolume else SplitVolumeSize.NONE,
                            deleteSourceAfterCompress = deleteSourceAfterCompress
                        )
                    )
                },
                modifier = Modifier.testTag("confirm_create_archive_button")
            ) {
                // On press, the config is built from the current state. The name is trimmed, with
                // archive as the fallback. encryptArchive is true only for a format with
                // supportsEncryption and a non-empty password. The password is blanked and the
                // split size forced to NONE for formats without that support. Example: name " docs
                // ", password abc, box ticked, format supporting encryption but not filename
                // encryption. This gives archiveName docs, encryptArchive true, encryptFilenames
                // false and password abc.
                Text("Kompres")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.testTag("cancel_create_archive_button")
            ) {
                // Cancel only calls onDismiss; onConfirm is not called and nothing from the dialog
                // is sent.
                Text("Batal")
            }
        }
    )
}
