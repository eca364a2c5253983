/*
 * STAND-IN for the speech engine's model manager (part of the maker's engine, which cannot be
 * had here). It keeps the app's data directory and reports whether the model files are there;
 * it downloads nothing.
 */
package com.briterex.asas3;

import android.content.Context;

import java.io.File;
import java.util.HashMap;

public class ModelManager {
    public enum ModelFileType {
        ACOUSTIC_MODEL(1, "asas3-acoustic.model"),
        DICTIONARY(2, "asas3-dictionary.txt");

        private final int value;
        final String fileName;

        ModelFileType(int value, String fileName) {
            this.value = value;
            this.fileName = fileName;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ModelManagerResultCode {
        MODEL_FILES_READY,
        MODEL_FILES_MISSING
    }

    private static ModelManager _instance;
    private String mAppDataDirectory = "";

    public static synchronized ModelManager GetInstance() {
        if (_instance == null) {
            _instance = new ModelManager();
        }
        return _instance;
    }

    public void InitModel(Context context) {
        mAppDataDirectory = context.getFilesDir().getPath();
    }

    public String GetAppDataDirectory() {
        return mAppDataDirectory;
    }

    public ModelFileType[] GetModelFileTypes() {
        return ModelFileType.values();
    }

    public HashMap<ModelFileType, String> GetModelFilePaths() {
        HashMap<ModelFileType, String> paths = new HashMap<>();
        for (ModelFileType type : ModelFileType.values()) {
            paths.put(type, mAppDataDirectory + "/" + type.fileName);
        }
        return paths;
    }

    public void UpdateModel(Context context, ModelManagerCallback callback) {
        InitModel(context);
        ModelManagerResultCode code = ModelManagerResultCode.MODEL_FILES_READY;
        for (String path : GetModelFilePaths().values()) {
            if (!new File(path).isFile()) {
                code = ModelManagerResultCode.MODEL_FILES_MISSING;
            }
        }
        callback.ModelFileUpdateResult(code);
    }
}
