/*
 * Gives each Material icon that the screens use a short name on one object, so a screen refers to
 * AppIcons.folder or AppIcons.close instead of importing the icon itself. Each property is set
 * once, when the object is first used, and then always returns that same ImageVector. Every icon
 * comes from the library's Filled set; the one exception comes from AutoMirrored.Filled.
 */
package com.example

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DiscFull
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.FolderZip
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material.icons.filled.SubdirectoryArrowLeft
import androidx.compose.material.icons.filled.Unarchive
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The Material icons the screens use, under one name each.
 */
object AppIcons {
    val folder: ImageVector = Icons.Filled.Folder
    val folderZip: ImageVector = Icons.Filled.FolderZip
    val folderOpen: ImageVector = Icons.Filled.FolderOpen
    val archive: ImageVector = Icons.Filled.Archive
    val unarchive: ImageVector = Icons.Filled.Unarchive
    val discFull: ImageVector = Icons.Filled.DiscFull
    val image: ImageVector = Icons.Filled.Image
    /**
     * The property name differs from the library icon it holds: fileDoc is the Description icon.
     */
    val fileDoc: ImageVector = Icons.Filled.Description
    val code: ImageVector = Icons.Filled.Code
    val close: ImageVector = Icons.Filled.Close
    val verified: ImageVector = Icons.Filled.Verified
    val selectAll: ImageVector = Icons.Filled.SelectAll
    /**
     * The icon holds the library name unchanged, even though its callers may use it for something
     * other than an arrow.
     */
    val subdirectoryArrowLeft: ImageVector = Icons.Filled.SubdirectoryArrowLeft
    val info: ImageVector = Icons.Filled.Info
    val visibility: ImageVector = Icons.Filled.Visibility
    val visibilityOff: ImageVector = Icons.Filled.VisibilityOff
    /**
     * This icon is the only one taken from the AutoMirrored set, so Compose flips it in
     * right-to-left layouts; the Filled icons above are drawn the same in either direction.
     */
    val openInNew: ImageVector = Icons.AutoMirrored.Filled.OpenInNew
    val contentCopy: ImageVector = Icons.Filled.ContentCopy
    val contentCut: ImageVector = Icons.Filled.ContentCut
}
