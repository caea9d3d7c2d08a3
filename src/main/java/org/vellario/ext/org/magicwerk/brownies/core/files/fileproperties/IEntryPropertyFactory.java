package org.vellario.ext.org.magicwerk.brownies.core.files.fileproperties;

/**
 * Factory which computes properties of file system entries, registered by property name with a
 * {@link org.vellario.ext.org.magicwerk.brownies.core.files.fileinfo.FsSessionInfo}.
 */
public interface IEntryPropertyFactory {
}
