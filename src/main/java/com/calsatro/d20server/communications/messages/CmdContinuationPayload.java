package com.calsatro.d20server.communications.messages;

import com.calsatro.common.FileLibrary;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A continuation that carries files the command produced (such as reports), by name.
 */
public class CmdContinuationPayload extends CmdContinuation {
	private static final long serialVersionUID = 1L;

	private LinkedHashMap<String, byte[]> payloads;

	public CmdContinuationPayload(String id, LinkedHashMap<String, byte[]> payloads) {
		super(id, null);
		this.payloads = payloads;
	}

	/**
	 * Writes the files into the temporary folder, over files of the same name.
	 *
	 * @return the files written
	 */
	public List<File> resolveResponsePayloads() throws IOException {
		File folder = new File(System.getProperty("java.io.tmpdir"));
		List<File> files = new ArrayList<File>(payloads.size());
		for (Map.Entry<String, byte[]> payload : payloads.entrySet()) {
			File file = new File(folder, new File(payload.getKey()).getName());
			FileLibrary.writeDataToFile(payload.getValue(), file);
			files.add(file);
		}
		return files;
	}
}
