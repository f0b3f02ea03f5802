package com.vmware.vcops.platform.common.controller;

import java.io.File;
import java.util.Collection;

/**
 * Uploads files through the upload plugin instances.
 */
public interface FileUploaderInterface {

    void upload(Collection<String> pluginInstanceIds, String relativePath, File... filesToUpload);
}
