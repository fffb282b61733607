/*
 * Shows file choosers and returns the chosen files, remembering the last directory per path key in
 * the app's path memory. show picks the native Windows dialog when running on Windows with the
 * nativeFileChooser preference on, and the Swing JFileChooser otherwise; both routes end in
 * recordPath on approval and throw UserCancelledException on cancel. For saves, show then makes
 * sure each file ends in the requested extension. The basic helpers pass a null app, so nothing is
 * remembered for them.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.common.systemextensions.ExtensionFactory;
import com.calsatro.common.util.FileFilterForExtension;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.lf.windows.HasChoosableFilter;
import com.calsatro.lf.windows.WindowsFileDialog;
import com.calsatro.lf.windows.WindowsOpenFileDialog;
import com.calsatro.lf.windows.WindowsSaveFileDialog;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Component;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

import javax.swing.JFileChooser;

public class FileChooserFactory {
   /**
    * path is the memory key, not a directory; actualPath is the directory last stored under it. A
    * non-null suggName gets the extension appended, so "notes" with "txt" starts the dialog at
    * "notes.txt".
    */
   public static File[] show( AbstractApp app, Component c, String suggName, String extension, String path, String appText, boolean open, boolean allowMulti, final FileFilterForExtension filter ) throws UserCancelledException {
      File[] files;
      String actualPath = app.accessPathMemory().getPath( path );
      if( null != suggName )
         suggName += '.' + extension;
      if( ExtensionFactory.isWindows() && app.accessPreferences().accessBoolean( "nativeFileChooser" ) ) {
         files = FileChooserFactory.showNativeChooser( app, c, path, appText, open, actualPath, suggName, allowMulti, filter );
      } else {
         files = FileChooserFactory.showSwingChooser( app, c, path, appText, open, actualPath, suggName, allowMulti, filter );
      }
      // Runs only for saves with an extension; opened files keep their names. The loop walks the
      // array from the end and replaces entries in place.
      if( !open && null != extension ) {
         for( int a = files.length; a-- > 0; )
            files[a] = FileChooserFactory.withExtension( files[a], extension );
      }
      return files;
   }

   public static File showBasicOpenChooser( Component parent, final FileFilterForExtension filter ) throws UserCancelledException {
      // Always single-selection, so index 0 is the only chosen file.
      return FileChooserFactory.showSwingChooser( null, parent, null, "Open", true, null, null, false, filter )[0];
   }

   public static File showBasicOpenDirectoryChooser( Component parent, FileFilterForExtension filter ) throws UserCancelledException {
      return FileChooserFactory.showBasicOpenDirectoryChooser( null, parent, null, filter );
   }

   public static File showBasicOpenDirectoryChooser( AbstractApp app, Component parent, String path, FileFilterForExtension filter ) throws UserCancelledException {
      return FileChooserFactory.showSwingChooser( app, parent, path, "Choose Directory", true, null != app ? app.accessPathMemory().getPath( path ) : null, null, false, filter, JFileChooser.DIRECTORIES_ONLY )[0];
   }

   private static File[] showSwingChooser( AbstractApp app, Component c, String path, String appText, boolean open, String actualPath, String suggName, boolean allowMulti, final FileFilterForExtension filter ) throws UserCancelledException {
      return FileChooserFactory.showSwingChooser( app, c, path, appText, open, actualPath, suggName, allowMulti, filter, JFileChooser.FILES_ONLY );
   }

   private static File[] showSwingChooser( AbstractApp app, Component c, String path, String appText, boolean open, String actualPath, String suggName, boolean allowMulti, final FileFilterForExtension filter, int selectionMode ) throws UserCancelledException {
      JFileChooser chooser = actualPath != null ? new JFileChooser( actualPath ) : new JFileChooser();
      if( suggName != null )
         chooser.setSelectedFile( new File( actualPath, suggName ) );
      if( appText != null )
         chooser.setApproveButtonText( appText );
      if( open && allowMulti )
         chooser.setMultiSelectionEnabled( true );
      if( null != filter )
         chooser.setFileFilter( filter );
      chooser.setFileSelectionMode( selectionMode );
      File[] files;
      if( (open ? chooser.showOpenDialog( c ) : chooser.showSaveDialog( c )) == JFileChooser.APPROVE_OPTION ) {
         // Without multi-selection the single choice is wrapped in a one-element array, so callers
         // always get an array.
         files = open && allowMulti ? chooser.getSelectedFiles() : new File[]{chooser.getSelectedFile()};
         boolean selectionApproved = true;
         // Only saves ask about overwriting, and only the first file is checked since a save
         // returns one file.
         if( !open && files[0].exists() )
            selectionApproved = D20LF.Dlg.showConfirmation( c, files[0].getName() + " already exists.  Do you want to replace it?" );
         // Declining the overwrite reopens the dialog with the same arguments through the
         // files-only overload, repeating until the user approves or cancels.
         if( selectionApproved )
            return FileChooserFactory.recordPath( app, path, files, selectionMode == JFileChooser.DIRECTORIES_ONLY );
         else
            return FileChooserFactory.showSwingChooser( app, c, path, appText, open, actualPath, suggName, allowMulti, filter );
      } else
         throw new UserCancelledException( "File Chooser Cancelled" );
   }

   private static File[] showNativeChooser( AbstractApp app, Component c, String path, String appText, boolean open, String actualPath, String suggName, boolean allowMulti, final FileFilterForExtension filter ) throws UserCancelledException {
      // The native dialog takes a single starting file, so the directory and suggested name are
      // joined into one path.
      if( null != actualPath && null != suggName )
         actualPath += File.separator + suggName;
      WindowsFileDialog dialog = null;
      try {
         File truePath = actualPath != null ? new File( actualPath ) : null;
         dialog = open ? new WindowsOpenFileDialog( truePath ) : new WindowsSaveFileDialog( truePath );
         if( open && allowMulti )
            ((WindowsOpenFileDialog)dialog).setMultiSelectionEnabled( true );
         if( null != filter ) {
            ((HasChoosableFilter)dialog).addChoosableFileFilter( filter );
            ((HasChoosableFilter)dialog).addChoosableFileFilter( new FileFilterForExtension( "*.*", "All" ) );
         }
      } catch( Exception exception ) {
         // A failure while building the dialog is logged and reported to the user; dialog stays
         // null, so the call ends in UserCancelledException rather than switching to Swing.
         LoggingManager.severe( WindowsFileDialog.class, "Failed to initialize Native File Chooser", exception );
         D20LF.Dlg.showError( c, "Failed to initialize Native File Chooser.\nPlease disable this option via: \n    Options -> General -> Native File Chooser" );
      }
      if( null != dialog && dialog.showDialogBlocking( c, appText ) ) {
         // Opens read the multi-file list even when allowMulti is false; saves wrap the single
         // choice.
         return FileChooserFactory.recordPath( app, path, open ? ((WindowsOpenFileDialog)dialog).getSelectedFiles() : new File[]{dialog.getSelectedFile()}, false );
      }
      throw new UserCancelledException( "File Chooser Cancelled" );
   }

   private static File[] recordPath( AbstractApp app, String path, File[] files, boolean isDirectory ) {
      if( null != app ) {
         try {
            // Directory mode stores the chosen directory itself, otherwise the first file's
            // parent. Errors here, such as a file with no parent, are logged and ignored so the
            // selection is still returned.
            File dir = isDirectory ? files[0] : files[0].getParentFile();
            app.accessPathMemory().setPath( path, dir.getPath() );
         } catch( Exception e ) {
            LoggingManager.warn( FileChooserFactory.class, "Failed to record path for: " + path + " path: " + files[0], e );
         }
      } else
         LoggingManager.info( FileChooserFactory.class, "Fnot recording path because app==null" );

      return files;
   }

   private static File withExtension( File file, String extension ) {
      String filePath = file.getPath();
      // All dots and surrounding whitespace are removed before comparing, and the match ignores
      // case: with extension ".txt", "report" becomes "report.txt" while "Report.TXT" is returned
      // as is.
      String cleanExt = extension.replace( ".", "" ).trim();
      if( filePath.toLowerCase().endsWith( "." + cleanExt.toLowerCase() ) )
         return file;
      String extPath = filePath + "." + cleanExt;
      return new File( extPath );
   }

   /**
    * Adapts a FileFilter to the FilenameFilter interface by rebuilding the File from the directory
    * and name.
    */
   private static class FilenameFilterWrapper implements FilenameFilter {
      private final FileFilter filter;

      public FilenameFilterWrapper( FileFilter fileFilter ) {
         this.filter = fileFilter;
      }

      public boolean accept( File dir, String name ) {
         return this.filter.accept( new File( dir, name ) );
      }
   }
}
