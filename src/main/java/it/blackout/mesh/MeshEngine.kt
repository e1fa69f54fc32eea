package it.blackout.mesh

private const val STORE_VERSION = 9
