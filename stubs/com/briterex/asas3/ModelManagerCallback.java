/*
 * STAND-IN for the speech engine's model manager callback (part of the maker's engine, which
 * cannot be had here).
 */
package com.briterex.asas3;

public interface ModelManagerCallback {
    void ModelFileUpdateResult(ModelManager.ModelManagerResultCode resCode);
}
