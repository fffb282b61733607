/*
 * Reads a local file whole and passes its bytes, name and MD5 checksum to the PC's access stub
 * through uploadFileToGM, to be placed under a served path.
 */
package com.calsatro.d20.pc.transport;

import com.calsatro.d20.pc.PC;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.calsatro.common.FileLibrary;

import java.io.File;
import java.io.IOException;

public class FileUploader {
   private final PC pc;

   public FileUploader(PC pc) {
      this.pc = pc;
   }

   /**
    * The stub receives only the file's base name, so any local directories are dropped. The
    * overwriteExisting flag is passed through unchanged.
    */
   public void uploadFile(File fileToUpload, String servedPath, boolean overwriteExisting) throws IOException, TransportException {
      String md5 = FileLibrary.md5File(fileToUpload);
      byte[] bytes = FileLibrary.getBytesFromSmallFile(fileToUpload);
      String filename = fileToUpload.getName();

      this.pc.accessStub().uploadFileToGM(servedPath, filename, bytes, md5, overwriteExisting);
   }
}
