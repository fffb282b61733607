/*
 * A modal dialog collects a specifier and a content folder, and on Create runs a background task
 * that registers the product and uploads the folder. The task checks both inputs and validates the
 * folder's category layout. It then registers placeholder metadata with the creator services,
 * packs the folder into a temporary archive, and uploads it with an HTTP PUT. If an archive was
 * produced, it confirms the upload with the archive's SHA-256. The caller reads the outcome
 * through isCanceled and getCreatedSpecifier after the window closes.
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.control.event.ProgressAdapter;
import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.util.GlavBall;
import com.calsatro.common.util.Stoppable;
import com.calsatro.common.util.net.CommunicationException;
import com.calsatro.common.util.net.HTTPHeader;
import com.calsatro.common.util.net.HTTPRequest;
import com.calsatro.d20.D20;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.FileChooserFactory;
import com.calsatro.d20.common.live.market.ContentMarketplaceWRP;
import com.calsatro.d20.common.live.market.MarketLAF;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.exceptions.ProductExistsException;
import com.calsatro.d20server.communications.interfaces.DLCCreatorServices;
import com.calsatro.d20server.communications.messages.DLCContentUploadKey;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.lf.MinPause;
import com.calsatro.lf.win.MGWindowReadyPanel;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

public final class CreateNewProductWRP extends MGWindowReadyPanel {

   /**
    * Starts true and is cleared only at the end of CommitLogic.work. That end is reached once
    * registration succeeded, even if packing, upload or validation then failed, because those
    * errors are only shown. Closing the window any other way reads as cancelled.
    */
   private boolean canceled = true;
   private final MyProductsArea myProductsArea;
   private final DLCCreatorServices services;
   private final JTextField specifierField, folderField;
   private final BlockerView blocker;
   private String createdSpecifier;
   /**
    * The only names allowed for entries at the top level of the Content Folder, matched exactly
    * and case-sensitively. The error messages also list them.
    */
   private static final String[] CATEGORIES = {"CTR", "FLR", "ITEM", "creature", "maps", "handout", "ManuallySpecified"};

   CreateNewProductWRP(final DLCCreatorServices services, final String specifier, final MyProductsArea myProductsArea) {
      this.services = services;
      this.myProductsArea = myProductsArea;

      this.createdSpecifier = null;

      final int FIELD_WIDTH = 16;
      // Prefilled with the specifier passed by the caller.
      this.specifierField = D20LF.T.field(specifier, FIELD_WIDTH, 50);
      this.specifierField.setToolTipText("A unique identifier for this Content.  Use / to create a folder structure");

      this.folderField = D20LF.T.field("", FIELD_WIDTH);
      this.folderField.setToolTipText("The path to the folder with the files and directories to be packaged for this Content");

      final JComponent pane = PanelFactory.newClearPanel(new BorderLayout(0, 4));
      final JComponent center = D20LF.Pnl.labeled(new String[]{"Specifier", "Content Folder"}, new JComponent[]{this.specifierField, buildFolderPanel()});
      pane.add(center);

      class CommitAction extends AbstractAction {

         CommitAction() {
            super("Create");
         }

         @Override
         public void actionPerformed(final ActionEvent e) {
            // The CommitLogic constructor starts its own worker thread, so each press launches one
            // creation attempt.
            new CommitLogic();
         }
      }
      final AbstractAction commitAction = new CommitAction();

      final Component southAlt = PanelFactory.newFloatingPanelH(LAF.Button.common(commitAction));
      pane.add(southAlt, BorderLayout.SOUTH);

      pane.setBorder(D20LF.Brdr.padded(40, 8, 40, 8));

      // Pressing Enter in either field fires the same commit action as the Create button.
      this.specifierField.addActionListener(commitAction);
      this.folderField.addActionListener(commitAction);

      // The blocker wraps the whole pane. The task uses it as the parent of its dialogs, the
      // target of its progress messages and the holder of the component to focus after a failed
      // check.
      this.blocker = MarketLAF.Area.blocker(pane);

      setLayout(new BorderLayout());
      add(this.blocker, BorderLayout.CENTER);

      setModal(true);
   }

   boolean isCanceled() {
      return this.canceled;
   }

   private JComponent buildFolderPanel() {
      final JComponent pnl = LAF.Area.clear(2, 0);
      pnl.add(this.folderField, BorderLayout.CENTER);
      pnl.add(LAF.Button.common(new PathAction()), BorderLayout.EAST);
      return pnl;
   }

   /**
    * Null until an attempt reaches the end of CommitLogic.work. Each new attempt resets it to null
    * first.
    */
   String getCreatedSpecifier() {
      return this.createdSpecifier;
   }

   @Override
   public String getTitle() {
      return "Create New Product";
   }

   private class PathAction extends AbstractAction {

      PathAction() {
         super("Path");
         putValue(Action.SHORT_DESCRIPTION, "Opens a file chooser to browse to the Content Folder");
      }

      @Override
      public void actionPerformed(final ActionEvent e) {
         try {
            // Cancelling the chooser throws UserCancelledException, which is swallowed, so the
            // field keeps its old text.
            File folder = FileChooserFactory.showBasicOpenDirectoryChooser(CreateNewProductWRP.this.blocker, null);
            CreateNewProductWRP.this.folderField.setText(folder.getAbsolutePath());
         } catch(UserCancelledException uce) {}
      }
   }

   /**
    * Trims the text and turns backslashes into forward slashes, so either separator builds
    * folders. Only the characters left after removing the slashes are checked; a '\0' result means
    * none was illegal. For example, " a\b " returns "a/b". Empty text passes and returns "", which
    * the caller rejects.
    */
   public static String resolveFileSpecifier(JTextComponent tf) throws UserVisibleException {
       String result = tf.getText().trim();
       result = result.replace("\\", "/");
       char badChar = FileLibrary.hasIllegalFileCharacter(result.replace("/", ""));
       if (badChar!='\0')
           throw new UserVisibleException("Specifier not allowed to have the character '"+badChar+"'");
       return result;
   }
   private String getSpecifierText() throws UserVisibleException {
      return resolveFileSpecifier(this.specifierField);
   }

   /**
    * Only swaps separators: no trimming and no character check, unlike resolveFileSpecifier.
    */
   static String resolveFilePath(String text) {
      return text.replace("\\", "/");
   }

   private String getFolderPath() {
      return resolveFilePath(this.folderField.getText().trim());
   }

   private class CommitLogic extends BlockerControl {

      private CommitLogic() {
         super(CommitLogic.class.getName(), "Creating...", CreateNewProductWRP.this.blocker, false);
         startThread();
      }

      @Override
      protected void work() {
         // conclude is called only on the path that closes the window, just before disposeWindow.
         MinPause pause = new MinPause(2000);

         // Cleared so that an attempt that fails early leaves no specifier from an earlier try.
         createdSpecifier=null;
         try {
            String specifier = getSpecifierText();
            // The checks run in order: empty specifier, empty folder path, a path naming a file, a
            // missing directory, then the layout. Each failure throws a UserVisibleException that
            // is shown by the handler at the end of work.
            if ( specifier.isEmpty() ){
               CreateNewProductWRP.this.blocker.setComponentRequestingFocus(CreateNewProductWRP.this.specifierField);
               throw new UserVisibleException("Please choose a File Specifier");
            }


            String folderPath = getFolderPath().trim();
            if ( folderPath.isEmpty() ){
               CreateNewProductWRP.this.blocker.setComponentRequestingFocus(CreateNewProductWRP.this.folderField);
               throw new UserVisibleException("Please choose a Content Folder");
            }

            File folder = new File(folderPath);

            if ( folder.isFile() ){
               CreateNewProductWRP.this.blocker.setComponentRequestingFocus(CreateNewProductWRP.this.folderField);
               throw new UserVisibleException("Please choose a folder not a file");
            }
            
            if ( ! folder.isDirectory() ){
               CreateNewProductWRP.this.blocker.setComponentRequestingFocus(CreateNewProductWRP.this.folderField);
               throw new UserVisibleException("Could not find folder: "+folder.getAbsolutePath());
            }

            // A layout failure requests focus on the field directly rather than through the
            // blocker, then rethrows the exception for the shared handler.
            try{ validateFolder(folder); } catch(UserVisibleException uve) {
               CreateNewProductWRP.this.folderField.requestFocus();
               throw uve;
            }
            
            // Placeholder metadata: "Unnamed", "Uncategorized", zero hours, empty notes and
            // history, and bio "Anonymous". The company id comes from myProductsArea and the
            // required version is the running D20.VERSION.
            final String UNNAMED = "Unnamed";
            final String UNCATEGORIZED = "Uncategorized";
            int hours = 0;
            String notes = "";
            String bioText = "Anonymous";
            final String HISTORY = "";
            int companyKey = myProductsArea._company.getId();
            String requiredVersion = D20.VERSION;
            ProductMetaData prod = new ProductMetaData(
                  specifier, UNNAMED, UNCATEGORIZED, hours, notes, bioText, HISTORY, HISTORY, companyKey, requiredVersion);

            final DLCCreatorServices manager = CreateNewProductWRP.this.services;
            // Registers the product and returns the key that carries the upload URL. A taken
            // specifier throws ProductExistsException, which the handler at the end of work turns
            // into an "edit it instead" message.
            DLCContentUploadKey key = manager.requestDLCFileUpload(prod, false);

            // The cancel button signals this Stoppable. Packing and the HTTP request both receive
            // it, and stopping surfaces here as DeathSignaledException.
            Stoppable canceled = new Stoppable();
            CreateNewProductWRP.this.blocker.setCancelButton(LAF.Button.stopperCancel(canceled));
            File zipFile;
            // Packing and upload failures are shown but not rethrown, so the window still closes
            // with the specifier recorded. A null zipFile only skips the hash validation.
            try{
               zipFile = uploadFolder(key, prod, folder, CreateNewProductWRP.this.blocker, canceled);
            } catch(Stoppable.DeathSignaledException dse){
               D20LF.Dlg.showInfo(CreateNewProductWRP.this.blocker, "Upload canceled, though the Product may have been created.");
               zipFile = null;
            } catch (Exception exd) {
               zipFile = null;
               D20LF.Dlg.showError(CreateNewProductWRP.this.blocker, "Failure during upload", exd);
            } finally {
               // Runs on success, cancellation or failure, so the cancel button never outlives the
               // upload.
               CreateNewProductWRP.this.blocker.removeCancelButton();
            }
            
            if ( null != zipFile){
               try{
                  // Hashes the same archive that was uploaded and sends it with the specifier for
                  // server-side validation. A failure here is only shown.
                  String sha256 = FileLibrary.sha256File(zipFile);
                  CreateNewProductWRP.this.services.validateDLCFileUpload(specifier, sha256);
               } catch(Exception ex){
                  D20LF.Dlg.showError(CreateNewProductWRP.this.blocker, "Failed to validate uploaded file", ex);
               }
            }
            pause.conclude();
            
            CreateNewProductWRP.this.createdSpecifier = prod.getFileSpecifier();
            CreateNewProductWRP.this.canceled = false;
            disposeWindow();
         } catch(ProductExistsException pee){
            D20LF.Dlg.showError(CreateNewProductWRP.this.blocker, "There is already Content using this Specifier.  Please edit it instead.");
         } catch(UserVisibleException uve){
            D20LF.Dlg.showError(CreateNewProductWRP.this.blocker, uve);
         } catch(Exception exd){
            D20LF.Dlg.showError(CreateNewProductWRP.this.blocker, "Failed to create Content", exd);
         }
      }
   }

   /**
    * Accepts a folder only if it is non-empty, every top-level entry is a directory named exactly
    * as in CATEGORIES, and each of those directories lists some content. For example, maps/a.png
    * passes, while a top-level readme.txt or a directory named "Maps" is rejected.
    */
   static void validateFolder(File folder) throws UserVisibleException {
      // Plain files first, then the subdirectories, each sorted; an unreadable folder lists none.
      List<File> list = FileLibrary.getDirectoryContent(folder, false, null);
      list.addAll(FileLibrary.getDirectorySubdirectories(folder));
      if ( list.isEmpty() )
         throw new UserVisibleException(
               "Content Folder must not be empty.\n\n" +
               "Please choose a parent directory that contains at least one file in at least one of the following Category subdirectories:\n" +
                     ObjectLibrary.formatArray(CATEGORIES, "\n"));

      // A set of the category names for exact, case-sensitive lookups.
      Set<String> validDirNames = new HashSet<>();
      for (String category : CATEGORIES)
         validDirNames.add(category);
      for (File file : list) {
         if (!file.isDirectory())
            throw new UserVisibleException("Only valid directories are allowed at the top level of the Content Folder. Please remove: " + file.getAbsolutePath() + '.');
         String dirName = file.getName();
         if (!validDirNames.contains(dirName))
            throw new UserVisibleException("'" + dirName + "' is not a valid Category.\n\nPlease remove it or rename to one of:\n" + ObjectLibrary.formatArray(CATEGORIES, "\n") + '.');

         // A category directory for which this listing returns nothing is rejected.
         List<File> content = FileLibrary.getDirectoryContent(file, true, null);
         if (content.isEmpty())
            throw new UserVisibleException("Category '" + dirName + "' is not allowed to be empty.");
      }
   }

   /**
    * Packs the folder into a temporary archive, reporting progress through the listener, then PUTs
    * it to the key's upload URL. It returns the archive so the caller can hash it. Cancellation
    * through the Stoppable and non-success responses propagate as exceptions.
    */
   public static File uploadFolder(DLCContentUploadKey key, ProductMetaData prod, File folder, final ProgressListener blocker, final Stoppable canceled) throws Exception {
      final String uploadURL = key.getUploadURL();

      // The temporary file is removed only when the JVM exits, not after the upload, so the caller
      // can still hash it.
      File zipFile = File.createTempFile("dlc2up", "mg");
      zipFile.deleteOnExit();
      class ListenerPack extends ProgressAdapter {

         @Override
         public void updateProgress(float completeRatio) {
            blocker.updateMessage(ContentMarketplaceWRP.progressMessage("Packing", completeRatio));
         }
      }
      GlavBall.packDirToFile(folder, zipFile, canceled, new ListenerPack());
            
      blocker.updateMessage("Packing complete.");

      // The archive's MD5 is sent as a Content-MD5 header alongside the body.
      String packageMD5 = FileLibrary.md5File(zipFile);
      final String CONTENT_MD5 = "Content-MD5";
      List<HTTPHeader> headers = Collections.singletonList(new HTTPHeader(CONTENT_MD5, packageMD5));
      HTTPRequest request = HTTPRequest.newPutRequest(uploadURL, zipFile, headers);

      class ListenerUpload extends ProgressAdapter {
         @Override
         public void updateProgress(float completeRatio){
            blocker.updateMessage(ContentMarketplaceWRP.progressMessage("Uploading", completeRatio));
         }
      }
      request.setProgressListener(new ListenerUpload());
      // 8 * 3600 * 1000 = 28,800,000 ms, which fits in an int.
      request.setTimeoutMillis(8 * 3600 * 1000); // 8 hours
      request.setStopper(canceled);

      LoggingManager.info(CreateNewProductWRP.class, "Uploading product for fileSpec: " + prod.getFileSpecifier() + ", to URL: " + uploadURL);
      // A non-success status sets a failure message and throws CommunicationException. In
      // CommitLogic that reaches the generic "Failure during upload" handler.
      if ( ! request.invoke().hasSuccessfulCode() ){
         blocker.updateMessage("Upload failed.");
         String msg = "Failed uploading product for fileSpec: " + prod.getFileSpecifier() + ", to URL: " + uploadURL;
         throw new CommunicationException(msg);
      }
      blocker.updateMessage("Upload complete.");
      return zipFile;
   }


}
