package com.valrotra.OmarAbdullah;

/**
 * Audio277077 keeps one and drops it when the cache service disconnects; nothing in the app
 * builds one yet, so it has no members.
 */
public class MetadataLoader {
}
