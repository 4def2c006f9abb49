/*
 * Exception for encrypted archives that need a password, with a default message.
 */
package com.example

class ArchivePasswordRequiredException(message: String = "Password required for encrypted archive") : Exception(message)
