/*
 * Archive volume sizes offered for splitting; NONE carries zero bytes.
 */
package com.example

enum class SplitVolumeSize(val label: String, val bytes: Long) {
    NONE("Do not split", 0),
    VOL_5M("5 MB (Quick Test)", 5 * 1024 * 1024),
    VOL_100M("100 MB", 100 * 1024 * 1024),
    VOL_500M("500 MB", 500 * 1024 * 1024),
    VOL_1G("1 GB", 1024 * 1024 * 1024),
    /**
     * The L suffix is needed because 2 * 1024 * 1024 * 1024 is 2147483648, past Int's maximum of
     * 2147483647, so Int arithmetic would overflow; VOL_1G at 1073741824 still fits in an Int.
     */
    VOL_2G("2 GB (FAT32 safe)", 2 * 1024 * 1024 * 1024L)
}
