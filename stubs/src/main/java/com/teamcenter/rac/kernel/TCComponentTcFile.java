package com.teamcenter.rac.kernel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import standin.Rec;

/** Stand-in for the rich client (see README): a TcFile object of the stand-in store. */
public class TCComponentTcFile extends TCComponent {
	TCComponentTcFile(Rec r) {
		super(r);
	}

	/** Copies the stored file into dir. */
	public File getFile(String dir) throws TCException {
		File f = new File(dir, st().text(rec, "original_file_name"));
		try {
			Files.copy(Paths.get(st().text(rec, "file_path")), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new TCException("Cannot export " + this + ": " + e);
		}
		return f;
	}
}
