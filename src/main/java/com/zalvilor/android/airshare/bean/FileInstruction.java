/*
 * Pairs a FileInfo with an action code, SEND, RECEIVE or CANCEL, and renders both as JSON.
 */
package com.zalvilor.android.airshare.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FileInstruction implements Serializable {
    static final long serialVersionUID = 1;
    private static final String fileInfoKey = "FILE_INFO";
    private static final String instructionKey = "INSTRUCTION";
    public static final int ACTION_SEND = 0;
    public static final int ACTION_RECEIVE = 1;

    public static final int ACTION_CANCEL = 2;
    public final FileInfo fileInfo;
    public final int instruction;

    public FileInstruction(FileInfo fileInfo, int instruction) {
        this.fileInfo = fileInfo;
        this.instruction = instruction;
    }

    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        String infoFileString = fileInfo.toString();
        try {
            // Parsing the FileInfo string back into a JSONObject nests it as an object, giving
            // {"FILE_INFO":{...},"INSTRUCTION":0} rather than a quoted string; a parse failure is
            // only logged.
            object.put(fileInfoKey, new JSONObject(infoFileString));
            object.put(instructionKey, instruction);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }
}
