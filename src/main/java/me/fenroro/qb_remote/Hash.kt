package me.fenroro.qb_remote

import java.security.MessageDigest

// Hex SHA-256 digest of the string
fun String.hash(): String? =
    MessageDigest.getInstance("SHA-256").digest(toByteArray()).joinToString("") { "%02x".format(it) }
