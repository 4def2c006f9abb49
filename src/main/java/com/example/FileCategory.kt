/*
 * Lists the kinds of file the app tells apart, and each kind carries a short label string for its
 * badge.
 */
package com.example

/**
 * Each constant's badgeLabel is fixed text of at most four characters.
 */
enum class FileCategory(val badgeLabel: String) {
    FOLDER("DIR"),
    ARCHIVE_ZIP("ZIP"),
    ARCHIVE_7Z("7Z"),
    ARCHIVE_RAR("RAR"),
    ARCHIVE_TAR("TAR"),
    ARCHIVE_GZ("GZ"),
    ARCHIVE_BZ2("BZ2"),
    ARCHIVE_XZ("XZ"),
    ARCHIVE_ZST("ZST"),
    ARCHIVE_ISO("ISO"),
    ARCHIVE_OTHER("ARC"),
    APK("APK"),
    IMAGE("IMG"),
    VIDEO("VID"),
    AUDIO("AUD"),
    PDF("PDF"),
    DOCUMENT("DOC"),
    SPREADSHEET("XLS"),
    PRESENTATION("PPT"),
    CODE("SRC"),
    TEXT("TXT"),
    JSON_XML("CFG"),
    DATABASE("DB"),
    EXECUTABLE("BIN"),
    FONT("TTF"),
    CERTIFICATE("KEY"),
    EBOOK("PUB"),
    MODEL_3D("3D"),
    TORRENT("P2P"),
    LOG("LOG"),
    /**
     * This label is the digit text 001, not a number.
     */
    SPLIT_PART("001"),
    UNKNOWN("FILE")
}
