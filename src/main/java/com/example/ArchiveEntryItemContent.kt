/*
 * Draws one row of an archive folder listing for the node at a given index. It reads the row's
 * selected state from the caller's set of paths and sorts the entry into a file-type category by
 * its name and directory flag. It then styles the card with the selected or the unselected
 * gradient brushes. The card handles long press and tap, while the icon has its own click handler
 * for toggling selection. The caller owns the selection set, the folder prefix state and the
 * action-target state, and this function only hands them to the click handlers.
 */
package com.example

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.AmberTertiary
import com.example.ui.theme.CardBlueGradientBrush
import com.example.ui.theme.CardBorderGradientBrush
import com.example.ui.theme.JetBrainsMonoFontFamily
import com.example.ui.theme.SelectedCardBlueGradientBrush
import com.example.ui.theme.SelectedCardBorderGradientBrush

/**
 * The opt-in covers combinedClickable, which supplies the long-press handler on the card below.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ArchiveEntryItemContent(
    items: List<ArchiveFolderViewNode>,
    selectedEntryPaths: Set<String>,
    onToggleSelectEntry: (String) -> Unit,
    currentFolderPrefix: MutableState<String>,
    actionTargetEntry: MutableState<ArchiveEntryItem?>,
    index: Int,
) {
    // Index must lie within items; an index outside the list throws IndexOutOfBoundsException
    // before anything is drawn.
    val node = items[index]
    val entry = node.entry
    // Selection is keyed by the full path, so two entries with the same name in different folders
    // are selected separately.
    val isSelected = selectedEntryPaths.contains(entry.path)
    // The category depends only on the name and directory flag, and it is recomputed on every
    // recomposition because it is not remembered.
    val category = FileTypeClassifier.classifyByName(entry.name, entry.isDirectory)

    val rowShape = RoundedCornerShape(14.dp)
    // Clipping before the background keeps the gradient inside the rounded 14dp shape, and the
    // border later uses the same shape so its outline matches.
    val baseModifier =
        Modifier
            .fillMaxWidth()
            .clip(rowShape)
            .background(if (isSelected) SelectedCardBlueGradientBrush else CardBlueGradientBrush)
    // A selected row gets a 1.5dp border with the selected brush, and an unselected row gets 1dp
    // with the plain brush.
    val borderedModifier =
        baseModifier.border(
            width = if (isSelected) 1.5.dp else 1.dp,
            brush = if (isSelected) SelectedCardBorderGradientBrush else CardBorderGradientBrush,
            shape = rowShape,
        )

    // A long press always toggles selection. A plain tap goes to EntryClickAction, which also
    // gets the folder and action-target state.
    val itemClickableModifier =
        borderedModifier.combinedClickable(
            onLongClick =
                remember(onToggleSelectEntry, entry) {
                    // Remembering the handler keyed on the callback and entry reuses the same
                    // object across recompositions until one of them changes.
                    EntrySelectToggle(onToggleSelectEntry, entry)
                },
            onClick =
                remember(selectedEntryPaths, onToggleSelectEntry, entry, currentFolderPrefix) {
                    // The selection set is a key, so a new handler is built whenever the selection
                    // changes and the tap sees the current set.
                    EntryClickAction(
                        selectedEntryPaths = selectedEntryPaths,
                        onToggleSelectEntry = onToggleSelectEntry,
                        entry = entry,
                        currentFolderPrefix = currentFolderPrefix,
                        actionTargetEntry = actionTargetEntry,
                    )
                },
        ).testTag("archive_entry_${entry.name}")

    Box(modifier = itemClickableModifier) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon's own clickable receives taps on the icon before the card does, so those
            // taps go to EntryToggleAction and not to the card's tap handler; long press on the
            // icon is not handled by this clickable.
            ZArchiverFileIcon(
                category = category,
                extension = entry.extension,
                size = 40.dp,
                modifier =
                    Modifier.clickable(
                        onClick =
                            remember(onToggleSelectEntry, entry) {
                                EntryToggleAction(onToggleSelectEntry, entry)
                            },
                    ),
            )

            Spacer(modifier = Modifier.width(12.dp))

            // Weight 1f gives the text column all the width left after the 40dp icon and 12dp
            // spacer, so the row never grows past the card.
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Weighting the name lets the encrypted badge keep its width, and a long name
                    // is cut to one line with an ellipsis.
                    Text(
                        text = entry.name,
                        style =
                            MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        modifier = Modifier.weight(1f),
                    )
                    // The amber lock badge appears only for entries flagged as encrypted, and
                    // nothing takes its place otherwise.
                    if (entry.isEncrypted) {
                        Box(
                            modifier =
                                Modifier
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(AmberTertiary.copy(alpha = 0.2f))
                                    .padding(horizontal = 5.dp, vertical = 1.dp),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    imageVector = Icons.Default.Lock,
                                    contentDescription = "Encrypted",
                                    modifier = Modifier.size(11.dp),
                                    tint = AmberTertiary,
                                )
                                Spacer(modifier = Modifier.width(3.dp))
                                Text(
                                    text = "ENC",
                                    color = AmberTertiary,
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = JetBrainsMonoFontFamily,
                                )
                            }
                        }
                    }
                }
                Spacer(modifier = Modifier.height(2.dp))
                // A folder with directChildCount 3 reads "Folder • 3 items". A file shows
                // formatBytes of its uncompressed size and formatTimestamp of its last-modified
                // time, joined by the same bullet.
                val subtitle =
                    if (entry.isDirectory) {
                        "Folder • ${node.directChildCount} items"
                    } else {
                        "${formatBytes(entry.uncompressedSize)} • ${formatTimestamp(entry.lastModified)}"
                    }
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
