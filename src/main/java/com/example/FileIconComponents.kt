/*
 * Turns a file category and extension into a visual style, then draws that style as a rounded,
 * tinted icon tile. getFileVisualStyle picks a colour, an icon and an optional short badge text
 * for each category. ZArchiverFileIcon calls it on every composition and uses the colour for the
 * gradient fill, the border, the glyph tint and the badge background. No state is kept between
 * calls, so the tile depends only on its parameters.
 */
package com.example

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.Archive7zBlack
import com.example.ui.theme.ArchiveIsoGray
import com.example.ui.theme.ArchiveRarPurple
import com.example.ui.theme.ArchiveTarOrange
import com.example.ui.theme.ArchiveZipBlue
import com.example.ui.theme.CyanSecondary
import com.example.ui.theme.EmeraldPrimary
import com.example.ui.theme.FileApkGreen
import com.example.ui.theme.FileAudioViolet
import com.example.ui.theme.FileCodeCyan
import com.example.ui.theme.FileDefaultSlate
import com.example.ui.theme.FileDocIndigo
import com.example.ui.theme.FileImagePink
import com.example.ui.theme.FilePdfRed
import com.example.ui.theme.FileVideoRose
import com.example.ui.theme.FolderYellow
import com.example.ui.theme.JetBrainsMonoFontFamily

import java.util.Locale

/**
 * Builds a fallback badge from the extension before choosing a branch. "jpeg" becomes "JPEG" and
 * "webmanifest" is cut to "WEBM". An empty extension falls back to category.badgeLabel. Branches
 * with a fixed badge ignore the extension entirely, so a PDF always shows "PDF" whatever its
 * extension.
 */
fun getFileVisualStyle(category: FileCategory, extension: String = ""): FileVisualStyle {
    // Locale.ROOT keeps case mapping independent of the device language, so an extension
    // containing "i" does not become a dotted or dotless capital under locales such as Turkish.
    val extUpper = extension.uppercase(Locale.ROOT)
    // Keep badge compact (at most 4 letters) so it fits under the icon.
    val autoBadge = extUpper.take(4).ifEmpty { category.badgeLabel }

    // As an expression over the enum with no else branch, this when must name every FileCategory,
    // so adding a category fails to compile until it gets a branch here.
    return when (category) {
        // A null badge makes ZArchiverFileIcon skip the badge box and leave the glyph centred.
        FileCategory.FOLDER -> FileVisualStyle(FolderYellow, AppIcons.folder, null)
        FileCategory.ARCHIVE_ZIP -> FileVisualStyle(ArchiveZipBlue, AppIcons.folderZip, "ZIP")
        FileCategory.ARCHIVE_7Z -> FileVisualStyle(Archive7zBlack, AppIcons.folderZip, "7Z")
        FileCategory.ARCHIVE_RAR -> FileVisualStyle(ArchiveRarPurple, AppIcons.folderZip, "RAR")
        FileCategory.ARCHIVE_TAR -> FileVisualStyle(ArchiveTarOrange, AppIcons.archive, "TAR")
        FileCategory.ARCHIVE_GZ -> FileVisualStyle(ArchiveTarOrange, AppIcons.archive, "TGZ")
        FileCategory.ARCHIVE_BZ2 -> FileVisualStyle(ArchiveTarOrange, AppIcons.archive, "BZ2")
        FileCategory.ARCHIVE_XZ -> FileVisualStyle(ArchiveTarOrange, AppIcons.archive, "XZ")
        FileCategory.ARCHIVE_ZST -> FileVisualStyle(ArchiveTarOrange, AppIcons.archive, "ZST")
        FileCategory.ARCHIVE_ISO -> FileVisualStyle(ArchiveIsoGray, AppIcons.discFull, "ISO")
        // Archives without a dedicated branch show their own extension, such as "CAB", on the
        // shared archive icon.
        FileCategory.ARCHIVE_OTHER -> FileVisualStyle(ArchiveTarOrange, AppIcons.archive, autoBadge)
        FileCategory.SPLIT_PART -> FileVisualStyle(ArchiveZipBlue, AppIcons.archive, autoBadge)
        FileCategory.APK -> FileVisualStyle(FileApkGreen, AppIcons.archive, "APK")
        FileCategory.IMAGE -> FileVisualStyle(FileImagePink, AppIcons.image, autoBadge)
        // Video and audio share the play glyph and differ only in colour and badge.
        FileCategory.VIDEO -> FileVisualStyle(FileVideoRose, Icons.Default.PlayArrow, autoBadge)
        FileCategory.AUDIO -> FileVisualStyle(FileAudioViolet, Icons.Default.PlayArrow, autoBadge)
        FileCategory.PDF -> FileVisualStyle(FilePdfRed, AppIcons.fileDoc, "PDF")
        FileCategory.DOCUMENT -> FileVisualStyle(FileDocIndigo, AppIcons.fileDoc, autoBadge)
        FileCategory.SPREADSHEET -> FileVisualStyle(EmeraldPrimary, AppIcons.fileDoc, autoBadge)
        FileCategory.PRESENTATION -> FileVisualStyle(ArchiveTarOrange, AppIcons.fileDoc, autoBadge)
        FileCategory.CODE -> FileVisualStyle(FileCodeCyan, AppIcons.code, autoBadge)
        FileCategory.TEXT -> FileVisualStyle(FileDefaultSlate, AppIcons.fileDoc, "TXT")
        FileCategory.JSON_XML -> FileVisualStyle(CyanSecondary, AppIcons.code, autoBadge)
        FileCategory.DATABASE -> FileVisualStyle(ArchiveRarPurple, AppIcons.fileDoc, "DB")
        FileCategory.EXECUTABLE -> FileVisualStyle(ArchiveIsoGray, AppIcons.code, autoBadge)
        FileCategory.FONT -> FileVisualStyle(FileDocIndigo, AppIcons.fileDoc, "TTF")
        FileCategory.CERTIFICATE -> FileVisualStyle(FolderYellow, Icons.Default.Lock, "KEY")
        FileCategory.EBOOK -> FileVisualStyle(EmeraldPrimary, AppIcons.fileDoc, "PUB")
        FileCategory.MODEL_3D -> FileVisualStyle(FileImagePink, AppIcons.discFull, "3D")
        FileCategory.TORRENT -> FileVisualStyle(FileApkGreen, AppIcons.archive, "P2P")
        FileCategory.LOG -> FileVisualStyle(FileDefaultSlate, AppIcons.fileDoc, "LOG")
        // An empty badge or the literal "FILE" becomes null, so unknown files get no badge.
        // Extension "" with badgeLabel "FILE" gives null, while extension "bin" gives "BIN".
        FileCategory.UNKNOWN -> FileVisualStyle(
            FileDefaultSlate,
            AppIcons.fileDoc,
            autoBadge.takeIf { it.isNotEmpty() && it != "FILE" }
        )
    }
}

/**
 * The modifier passed in comes first in the chain, so a caller's padding or click handling applies
 * outside the fixed size and clip.
 */
@Composable
fun ZArchiverFileIcon(
    category: FileCategory,
    extension: String = "",
    size: Dp = 42.dp,
    modifier: Modifier = Modifier
) {
    // The style is recomputed on every recomposition. It is a plain when lookup, so this costs
    // little.
    val style = getFileVisualStyle(category, extension)
    // The same shape is used for clip and border, so the border follows the clipped corners
    // exactly.
    val shape = RoundedCornerShape(12.dp)

    // The fill fades from 28% to 10% of the style colour, top to bottom, and the 1dp border fades
    // from 65% to 22%. The glyph is 0.56 of the tile size, about 23.5dp at the default 42dp, and
    // is tinted with the full colour.
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        style.color.copy(alpha = 0.28f),
                        style.color.copy(alpha = 0.10f)
                    )
                )
            )
            .border(
                width = 1.dp,
                brush = Brush.verticalGradient(
                    colors = listOf(
                        style.color.copy(alpha = 0.65f),
                        style.color.copy(alpha = 0.22f)
                    )
                ),
                shape = shape
            ),
        contentAlignment = Alignment.Center
    ) {
        // Smaller glyph leaves room for a tiny badge without overlap.
        Icon(
            imageVector = style.icon,
            contentDescription = category.name,
            modifier = Modifier
                .size(size * 0.56f)
                .offset(y = if (style.badge != null) (-3).dp else 0.dp),
            tint = style.color
        )

        // This null check also smart-casts style.badge, so Text below receives it as a non-null
        // String.
        if (style.badge != null) {
            // A smaller corner radius than the 12dp tile suits the small height of the badge.
            val badgeShape = RoundedCornerShape(4.dp)
            // The badge is pinned 2dp above the bottom edge, over the lower part of the tile,
            // while the glyph is lifted 3dp to make room for it. Its nearly opaque colour fill
            // keeps the dark text readable on every category colour.
            Box(
                contentAlignment = Alignment.TopStart,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 2.dp)
                    .clip(badgeShape)
                    .background(style.color.copy(alpha = 0.92f))
                    .padding(horizontal = 4.dp, vertical = 0.5.dp)
            ) {
                // Tight line height keeps the badge compact.
                Text(
                    text = style.badge,
                    color = Color(0xFF06101E),
                    fontSize = 8.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = JetBrainsMonoFontFamily,
                    lineHeight = 9.sp
                )
            }
        }
    }
}
